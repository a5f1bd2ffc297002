/*
 * Shows a spinning WhorlView with a text label in an AlertDialog until dismiss() is called; show()
 * must run before setMessage(), because only show() looks up the views that setMessage() writes
 * to.
 */
package com.telvoro.fuyun.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.telvoro.fuyun.R;

public class LoadingDialog2 {
    private AlertDialog dialog;
    private WhorlView loadingView;
    private TextView messageView;
    private String message = "请稍等...";

    public LoadingDialog2 show(Context context, boolean isCanceledOnTouchOutside, boolean isCancelable) {
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        dialog.setCancelable(isCancelable);
        dialog.show();
        // The layout is set after show(), which replaces the alert's default content; the view
        // lookups below only work once it is in place.
        dialog.getWindow().setContentView(R.layout.ch);

        loadingView = (WhorlView) dialog.getWindow().findViewById(R.id.k6);
        messageView = (TextView) dialog.getWindow().findViewById(R.id.iy);
        messageView.setText(message);
        loadingView.start();
        return this;
    }

    public void setMessage(String message) {
        this.message = message;
        messageView.setText(this.message);
    }

    public void dismiss() {
        if (dialog != null) {
            loadingView.stop();
            dialog.dismiss();
        }
    }
}
