package com.telvoro.fuyun.view;

import android.content.Context;
import android.content.Intent;

import com.telvoro.fuyun.Window_suspension;

/** Shows one help picture full screen in Window_suspension; a tap or Back closes it. */
public class FaqImageDialog {

    private Context context;

    public FaqImageDialog(Context context) {
        this.context = context;
    }

    public void show(int imageRes) {
        context.startActivity(new Intent(context, Window_suspension.class).putExtra("images", imageRes));
    }
}
