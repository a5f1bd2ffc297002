package com.telvoro.fuyun.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/** Shows one help picture in a dialog; a tap or Back closes it. */
public class FaqImageDialog {

    private Context context;

    public FaqImageDialog(Context context) {
        this.context = context;
    }

    public void show(int imageRes) {
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setImageResource(imageRes);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(image).create();
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
