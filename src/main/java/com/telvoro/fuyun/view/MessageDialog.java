/*
 * Builds a one-shot confirmation AlertDialog from values collected by the setters: a title, an
 * optional icon, a plain or styled message and two buttons. The setters only store values, and
 * show() reads them all once while filling the layout, so they must be called before it and later
 * changes have no effect. Button taps go to a DialogButtonListener together with the dialog, and
 * the dialog does not dismiss itself, so the listener decides whether to close it.
 */
package com.telvoro.fuyun.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.R;

public class MessageDialog {
    private Context context;
    private TextView titleView;
    private TextView messageView;
    private Button negativeButton;
    private String title = "提示";
    private String negativeText = "取消";
    private String positiveText = "确定";
    /**
     * 0 means no icon, and show() then hides the icon view.
     */
    private int iconRes = 0;
    private String message;
    private Spanned spannedMessage;
    private ImageView iconView;
    /**
     * 0 shows message and 1 shows spannedMessage; whichever of setMessage or setSpannedMessage ran
     * last decides.
     */
    private int messageMode = 0;
    private int gravity = Gravity.CENTER;
    private AlertDialog dialog;
    private Button positiveButton;
    DialogButtonListener listener;

    public interface DialogButtonListener {
        void onPositiveClick(Button positiveButton, AlertDialog dialog);

        void onNegativeClick(Button negativeButton, AlertDialog dialog);
    }

    public MessageDialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSpannedMessage(Spanned message) {
        spannedMessage = message;
        messageMode = 1;
    }

    public void setMessage(String message) {
        this.message = message;
        messageMode = 0;
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setNegativeText(String text) {
        this.negativeText = text;
    }

    public void setPositiveText(String text) {
        this.positiveText = text;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void show(boolean isCanceledOnTouchOutside, boolean isCancelable, DialogButtonListener listener) {
        this.listener = listener;
        // The context is cast to Activity, so it must be one; a finishing Activity can no longer
        // host a window, so show() returns without building anything.
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        dialog.setCancelable(isCancelable);
        // The content view is set after show(), replacing the alert's default layout; the lookups
        // below depend on it.
        dialog.show();
        dialog.getWindow().setContentView(R.layout.d1);

        titleView = (TextView) dialog.getWindow().findViewById(R.id.iy);
        iconView = (ImageView) dialog.getWindow().findViewById(R.id.d2);
        messageView = (TextView) dialog.getWindow().findViewById(R.id.i1);
        negativeButton = (Button) dialog.getWindow().findViewById(R.id.aw);
        positiveButton = (Button) dialog.getWindow().findViewById(R.id.be);

        // Passing null to setTitle, or to setNegativeText, removes that element instead of showing
        // empty text.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        if (messageMode == 0) {
            messageView.setText(message);
        } else {
            messageView.setText(spannedMessage);
        }

        if (iconRes == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        }

        if (negativeText == null) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeText);
            negativeButton.setVisibility(View.VISIBLE);
        }

        if (positiveButton != null) {
            positiveButton.setText(positiveText);
        }

        messageView.setGravity(gravity);
        // Makes link spans in a Spanned message respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // Clicks reach only the listener passed to the latest show(), since it is read from the
        // field at tap time.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick(negativeButton, dialog);
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPositiveClick(positiveButton, dialog);
            }
        });
    }
}
