package com.telvoro.fuyun.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.telvoro.fuyun.R;

public class InputDialog extends Dialog {
    private Context context;
    private EditText inputField;
    private Button confirmButton;
    private View contentView;
    private Dialog dialog;

    /**
     * Read when the button is clicked, so it is the listener given to the latest showInput call.
     */
    InputListener listener;

    public InputDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void showInput(InputListener listener) {
        this.listener = listener;

        dialog = new Dialog(context, R.style.b);
        contentView = LayoutInflater.from(context).inflate(
                R.layout.cu, null);
        inputField = (EditText) contentView.findViewById(R.id.c1);
        confirmButton = (Button) contentView.findViewById(R.id.as);
        dialog.setContentView(contentView);

        Window creenWindow = dialog.getWindow();
        creenWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = creenWindow.getAttributes();
        // The width is set to the screen width in pixels, for example 1080 on a display 1080
        // pixels wide, so the panel runs edge to edge.
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        creenWindow.setAttributes(lp);

        dialog.show();


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InputDialog.this.listener != null) {
                    // Empty text is ignored and the dialog stays open; when no listener is set, a
                    // click does nothing at all.
                    if (inputField.getText().toString().length() > 0) {
                        InputDialog.this.listener.onInput(inputField.getText().toString());
                        dialog.dismiss();
                    }
                }
            }
        });

        // Show the soft keyboard shortly after the dialog appears
        inputField.postDelayed(new Runnable() {
            public void run() {
                // The field is made focusable and given focus before the keyboard is requested, so
                // the keyboard opens for this field.
                inputField.setFocusable(true);
                inputField.setFocusableInTouchMode(true);
                inputField.requestFocus();
                InputMethodManager inputManager =
                        (InputMethodManager) inputField.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(inputField, 0);

            }

        }, 100);
    }


    public interface InputListener {
        void onInput(String text);
    }

}
