package com.telvoro.fuyun.view;

import android.app.AlertDialog;
import android.content.Context;

import com.telvoro.fuyun.R;

public class LoadingDialog {
    private AlertDialog loadingDialog;
    private WhorlView whorlView;

    public void show(Context context, boolean canceledOnTouchOutside, boolean cancelable) {
        loadingDialog = new AlertDialog.Builder(context).create();
        loadingDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
        loadingDialog.getWindow().setContentView(R.layout.cf);
        whorlView = (WhorlView) loadingDialog.getWindow().findViewById(R.id.k6);
        whorlView.start();
    }

    public void dismiss() {
        // Calling dismiss before any show does nothing; the view's animation is stopped before the
        // dialog closes.
        if (loadingDialog != null) {
            whorlView.stop();
            loadingDialog.dismiss();
        }
    }
}
