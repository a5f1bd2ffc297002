/*
 * Lets the user report a target to the server by choosing one of five reasons; the last one needs
 * a typed reason of at least two characters. The constructor prepares the HTTP client and a
 * Handler bound to the calling thread's looper. show() builds the form, submit() validates it,
 * sendReport() builds a signed GET request and sendRequest() runs it on a worker thread. The reply
 * is stored in the shared response field and parsed by the Handler on the looper thread, which
 * either closes the dialog and calls ReportListener.onReported with the target id or restores the
 * submit button for another try.
 */
package com.telvoro.fuyun.view;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.R;
import com.telvoro.fuyun.jsonData.msgData;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;

public class ViolationReportDialog implements CompoundButton.OnCheckedChangeListener {
    private AlertDialog dialog;
    private OkHttpClient httpClient;
    private Gson gson;
    private Handler handler;
    private CheckBox ruleOneBox;
    private CheckBox ruleTwoBox;
    private CheckBox ruleThreeBox;
    private CheckBox ruleFourBox;
    private CheckBox otherReasonBox;
    private EditText reasonInput;
    private Button submitButton;
    private String targetId;
    private String sessionId;
    /**
     * Holds the label of the checked rule box, or the typed text once submit() accepts it;
     * onCheckedChanged keeps it in step with the boxes.
     */
    private String reason;
    private Context context;
    private funNa funNaUtil;
    private String requestUrl;
    /**
     * Written by the OkHttp callback thread just before it posts a message, then read by the
     * Handler; it carries either the response body or an exception description.
     */
    private String response;
    private ReportListener listener;

    public interface ReportListener {
        void onReported(String id);
    }

    /**
     * Must be constructed on a thread with a Looper, usually the main thread, because new
     * Handler(callback) binds to the current thread's looper and the UI updates below run there.
     */
    public ViolationReportDialog() {
        httpClient = new OkHttpClient().newBuilder()
                .proxy(Proxy.NO_PROXY)
                .build();
        funNaUtil = new funNa();
        gson = new Gson();
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Only what == 1 is handled, which is the code sendReport passes to sendRequest.
                switch (message.what) {
                    case 1: {
                        msgData data;
                        try {
                            data = gson.fromJson(response, msgData.class);
                            // A null parse result or a missing msg takes the same failure path as
                            // malformed JSON, so the button is re-enabled either way.
                            if (data == null || data.msg == null) throw new JsonSyntaxException("empty reply");
                        } catch (Exception e) {
                            Log.e("JSON", response);
                            Toast.makeText(context, "网络好像不太通畅，请稍后再重试", Toast.LENGTH_SHORT).show();
                            submitButton.setEnabled(true);
                            submitButton.setText("我确定违规，开始处理");
                            break;
                        }

                        // The server signals success with the string "true" in msg and puts the
                        // text to display in nr.
                        if (data.msg.equals("true")) {
                            Toast.makeText(context, data.nr, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            // The listener is told only after the dialog is gone, and it receives
                            // the id captured in show().
                            listener.onReported(targetId);
                        } else {
                            Toast.makeText(context, data.nr, Toast.LENGTH_SHORT).show();
                            submitButton.setEnabled(true);
                            submitButton.setText("我确定违规，开始处理");
                            break;
                        }
                    }
                }
                return false;
            }
        });
    }

    public void show(Context context, String targetId, String sessionId, ReportListener listener) {
        this.listener = listener;
        this.context = context;
        this.targetId = targetId;
        this.sessionId = sessionId;
        dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setContentView(R.layout.c0);

        ruleOneBox = (CheckBox) dialog.getWindow().findViewById(R.id.b3);
        ruleTwoBox = (CheckBox) dialog.getWindow().findViewById(R.id.b4);
        ruleThreeBox = (CheckBox) dialog.getWindow().findViewById(R.id.b5);
        ruleFourBox = (CheckBox) dialog.getWindow().findViewById(R.id.b6);
        otherReasonBox = (CheckBox) dialog.getWindow().findViewById(R.id.b7);
        reasonInput = (EditText) dialog.getWindow().findViewById(R.id.c1);
        submitButton = (Button) dialog.getWindow().findViewById(R.id.at);

        // lets the soft keyboard open for the reason input inside the dialog
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // The typed-reason field starts hidden and appears only while the last box is checked.
        reasonInput.setVisibility(View.GONE);
        bindCheckListeners();

        submitButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

    }

    public void bindCheckListeners() {
        ruleOneBox.setOnCheckedChangeListener(this);
        ruleTwoBox.setOnCheckedChangeListener(this);
        ruleThreeBox.setOnCheckedChangeListener(this);
        ruleFourBox.setOnCheckedChangeListener(this);
        otherReasonBox.setOnCheckedChangeListener(this);
    }

    public void submit() {
        // Checks run in order: a form with no box checked is rejected first, then the other-reason
        // box with fewer than two typed characters. For example, "a" fails and "ab" passes.
        if (!ruleOneBox.isChecked() && !ruleTwoBox.isChecked() && !ruleThreeBox.isChecked() && !ruleFourBox.isChecked() && !otherReasonBox.isChecked()) {
            Toast.makeText(context, "请选择违规理由", Toast.LENGTH_SHORT).show();
        } else if (otherReasonBox.isChecked() && reasonInput.getText().toString().length() < 2) {
            Toast.makeText(context, "请输入违规的理由(最少2个字)", Toast.LENGTH_SHORT).show();
        } else {
            if (otherReasonBox.isChecked() && reasonInput.getText().toString().length() >= 2) {
                reason = reasonInput.getText().toString();
            }

            // Disabling the button blocks repeat submissions until the Handler re-enables it on a
            // failed reply.
            submitButton.setEnabled(false);
            submitButton.setText("正在提交...");

            sendReport(reason);
        }
    }

    public void sendReport(String reason) {
        String id = targetId;
        String t = AppConfig.loginToken;
        // code is the current time in seconds and auth a fresh random string, so the signed string
        // differs on every request.
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        String k = funNaUtil.getasdKey(context);

        // request signature over all parameters plus the native key
        String open = CommonUtils.md5(id + sessionId + reason + t + code + auth + k);

        // reason is URL-encoded in the query but hashed unencoded; the other parameters are
        // appended as they are.
        requestUrl = AppConfig.apiBaseUrl + "/bbs/admin_api.php";
        requestUrl += "?id=" + id;
        requestUrl += "&sid=" + sessionId;
        requestUrl += "&type=" + URLEncoder.encode(reason);
        requestUrl += "&token=" + t;
        requestUrl += "&code=" + code;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;

        sendRequest(new Request.Builder().url(requestUrl).build(), 1);
    }


    public void sendRequest(Request request, final int what) {
        // enqueue runs the call on OkHttp's worker threads, so the callbacks only store text and
        // hand off to the Handler instead of touching views.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // the exception text takes the place of the body, which the parser rejects
                ViolationReportDialog.this.response = String.valueOf(e);
                handler.sendEmptyMessage(what);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full here, off the looper thread, before the message is
                // posted.
                ViolationReportDialog.this.response = response.body().string();
                handler.sendEmptyMessage(what);
            }
        });
    }

    // Only one reason can be checked at a time; the last box asks for a typed reason.
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Unchecking the other boxes calls this method again with isChecked false. That does
        // nothing for the rule boxes and hides the input for the last box, so reason always comes
        // from the label of the box the user checked.
        switch (v.getId()) {
            case R.id.b3: {
                if (isChecked) {
                    ruleTwoBox.setChecked(false);
                    ruleThreeBox.setChecked(false);
                    ruleFourBox.setChecked(false);
                    otherReasonBox.setChecked(false);
                    reasonInput.setVisibility(View.GONE);
                    reason = v.getText().toString();
                }

                break;
            }
            case R.id.b4: {
                if (isChecked) {
                    ruleOneBox.setChecked(false);
                    ruleThreeBox.setChecked(false);
                    ruleFourBox.setChecked(false);
                    otherReasonBox.setChecked(false);
                    reasonInput.setVisibility(View.GONE);
                    reason = v.getText().toString();
                }

                break;
            }
            case R.id.b5: {
                if (isChecked) {
                    ruleTwoBox.setChecked(false);
                    ruleOneBox.setChecked(false);
                    ruleFourBox.setChecked(false);
                    otherReasonBox.setChecked(false);
                    reasonInput.setVisibility(View.GONE);
                    reason = v.getText().toString();
                }

                break;
            }
            case R.id.b6: {
                if (isChecked) {
                    ruleTwoBox.setChecked(false);
                    ruleThreeBox.setChecked(false);
                    ruleOneBox.setChecked(false);
                    otherReasonBox.setChecked(false);
                    reasonInput.setVisibility(View.GONE);
                    reason = v.getText().toString();
                }

                break;
            }
            case R.id.b7: {
                if (isChecked) {
                    ruleTwoBox.setChecked(false);
                    ruleThreeBox.setChecked(false);
                    ruleFourBox.setChecked(false);
                    ruleOneBox.setChecked(false);
                    reasonInput.setVisibility(View.VISIBLE);
                    // Cleared so a stale rule label is not sent; submit() fills it from the input
                    // once the text passes the length check.
                    reason = "";
                } else {
                    reasonInput.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
