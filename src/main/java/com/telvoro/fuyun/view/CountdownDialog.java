/*
 * Shows a dialog that the user cannot dismiss by back or outside touch and that counts down from a
 * given number of seconds. It refreshes a one-decimal readout every 100 ms and tells a
 * CountdownListener whether the count ran out or the user pressed the cancel button. A single
 * start call builds the dialog, looks up its views, starts the CountDownTimer and attaches the
 * button handler. The timer and the button share the dialog, timer and listener fields, and both
 * the finish path and the cancel path dismiss the dialog.
 */
package com.telvoro.fuyun.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvoro.fuyun.R;

import java.text.DecimalFormat;

public class CountdownDialog {
    private Context context;
    private CountdownListener listener;

    private AlertDialog dialog;

    private TextView countdownText, messageText;
    private Button cancelButton;

    private CountDownTimer timer;

    /**
     * The pattern "0.0" keeps one decimal, so 2.7 shows as "2.7" and a tick with 1234 ms left
     * shows "1.2".
     */
    private DecimalFormat formatter = new DecimalFormat("0.0");

    public CountdownDialog(Context context) {
        this.context = context;
    }

    public void start(double seconds, String text, CountdownListener listener) {
        this.listener = listener;

        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // The layout is placed on the window after show, and the three view lookups below depend
        // on it already being in place.
        dialog.getWindow().setContentView(R.layout.cg);

        countdownText = (TextView) dialog.getWindow().findViewById(R.id.io);
        cancelButton = (Button) dialog.getWindow().findViewById(R.id.as);
        messageText = (TextView) dialog.getWindow().findViewById(R.id.i1);

        messageText.setText(text);
        countdownText.setText(formatter.format(seconds));

        // The multiply comes before the cast, so 2.7 runs for 2700 ms as the text first shows.
        timer = new CountDownTimer((long) (seconds * 1000), 100) {
            @Override
            public void onTick(long l) {
                countdownText.setText(formatter.format(l / 1000.0));
            }

            @Override
            public void onFinish() {
                // The listener hears about completion before the dialog closes.
                CountdownDialog.this.listener.onFinish();
                dialog.dismiss();
            }
        };

        timer.start();
        cancelButton.setText("取消本次任务");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told first, then the timer is stopped so that onFinish does not
                // follow.
                CountdownDialog.this.listener.onCancel();
                timer.cancel();
                dialog.dismiss();
            }
        });
    }

    public interface CountdownListener {
        void onFinish();

        void onCancel();
    }
}
