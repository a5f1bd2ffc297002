/*
 * Lets a user reset a password with an SMS code: one tap asks the server to text a code to the
 * typed phone number, and another submits the phone number, new password and code. Both requests
 * are signed as an MD5 over an action name, the parameters, a seconds timestamp, a 32-character
 * random string and the key from funNa, and are sent asynchronously through one OkHttp client. The
 * callback stores the reply text in a shared field and posts a message whose what value (1 for
 * code, 2 for submit) tells the main-thread handler how to parse and present it.
 */
package com.telvoro.fuyun;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.jsonData.GetYZM;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.net.Proxy;

public class Window_Gaimi extends Activity implements View.OnClickListener {

    private TextView statusBarView;
    private TextView titleText;
    private TextView sendCodeButton;
    private ImageView backButton;
    private ImageView submitButton;
    private EditText phoneInput;
    private EditText passwordInput;
    private EditText codeInput;

    /**
     * Proxy.NO_PROXY makes every call connect directly, ignoring any proxy configured on the
     * device.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    /**
     * Written on the OkHttp callback thread and read by messageHandler once the message arrives;
     * it holds only the most recent reply.
     */
    private String responseBody;
    /**
     * Rebuilt from scratch by requestCode and submit before each send.
     */
    private String requestUrl;
    private funNa userApiHelper = new funNa();
    private Gson jsonParser = new Gson();
    private LoadingDialog loadingDialog = new LoadingDialog();
    /**
     * Stays null until the first confirmed code send; onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Created during activity construction, so it runs on the main thread and may touch views;
     * message.what picks which reply branch to run.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Every outcome, good or bad, closes the spinner that was shown before the request.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // Any what value other than 1 or 2 does nothing beyond dismissing the spinner.
            switch (message.what) {
                case 1:
                    GetYZM result1;
                    try {
                        result1 = jsonParser.fromJson(responseBody, GetYZM.class);
                        // Gson returns null for an empty body, and a reply without msg would throw
                        // at the equals check below; raising an exception sends both cases to the
                        // same network-error dialog as unparsable text.
                        if (result1 == null || result1.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        MessageDialog errorDialog = new MessageDialog(Window_Gaimi.this);
                        errorDialog.setNegativeText(null);
                        errorDialog.setMessage("网络好像不太通畅，获取验证码失败，请重试一次");
                        errorDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        // Returning here skips the countdown, so the send button stays usable for
                        // an immediate retry.
                        return;
                    }
                    // Success is signalled by the literal string "true" in msg, while nr carries
                    // the text to show in either case.
                    if (result1.msg.equals("true")) {
                        Toast.makeText(Window_Gaimi.this, result1.nr, Toast.LENGTH_SHORT).show();
                        // Only a confirmed send locks the button; a refusal leaves it tappable.
                        startCountdown();
                    } else {
                        MessageDialog resultDialog = new MessageDialog(Window_Gaimi.this);
                        resultDialog.setNegativeText(null);
                        resultDialog.setMessage(result1.nr);
                        resultDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                    }
                    break;

                case 2:
                    GetYZM result2;
                    try {
                        result2 = jsonParser.fromJson(responseBody, GetYZM.class);
                        if (result2 == null || result2.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        MessageDialog errorDialog = new MessageDialog(Window_Gaimi.this);
                        errorDialog.setNegativeText(null);
                        errorDialog.setMessage("网络好像不太通畅，修改密码失败，请重试一次");
                        errorDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }
                    // Either outcome shows the server's nr text, and confirming the dialog closes
                    // this screen in both branches.
                    if (result2.msg.equals("true")) {
                        MessageDialog resultDialog2 = new MessageDialog(Window_Gaimi.this);
                        resultDialog2.setNegativeText(null);
                        resultDialog2.setMessage(result2.nr);
                        resultDialog2.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                finish();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        MessageDialog resultDialog3 = new MessageDialog(Window_Gaimi.this);
                        resultDialog3.setNegativeText(null);
                        resultDialog3.setMessage(result2.nr);
                        resultDialog3.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                finish();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a8);

        // These ids must exist in R.layout.a8, otherwise findViewById returns null and the
        // listener setup below throws.
        statusBarView = (TextView) findViewById(R.id.kj);
        backButton = (ImageView) findViewById(R.id.c8);
        submitButton = (ImageView) findViewById(R.id.hx);
        titleText = (TextView) findViewById(R.id.ak);
        sendCodeButton = (TextView) findViewById(R.id.cp);
        phoneInput = (EditText) findViewById(R.id.fz);
        passwordInput = (EditText) findViewById(R.id.fy);
        codeInput = (EditText) findViewById(R.id.ka);

        backButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        titleText.setText("修改用户密码");
        // R.string.b7 is also the text colour restored on the send button when the countdown ends.
        CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8), getString(R.string.b7));
        // Paired with recordPageEnd in onPause for page statistics.
        MiStatInterface.recordPageStart(this, "修改用户密码");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onClick(View view) {
        // The cases match the views registered in onCreate: c8 goes back, cp requests a code, hx
        // submits.
        switch (view.getId()) {
            case R.id.c8:
                finish();
                return;
            case R.id.cp:
                requestCode();
                return;
            case R.id.hx:
                submit();
                return;
            default:
                return;
        }
    }

    public void submit() {
        // Only the length is checked: a 10-character entry is refused, while 11 or more characters
        // pass.
        if (phoneInput.getText().length() < 11) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepts 6 to 16 characters inclusive; only the count is checked here, not the
        // characters.
        if (passwordInput.getText().length() < 6 || passwordInput.getText().length() > 16) {
            Toast.makeText(this, "请设置正确的密码(6-16位字母或数字)", Toast.LENGTH_LONG).show();
            return;
        }
        if (codeInput.getText().length() < 4) {
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_LONG).show();
            return;
        }
        String phone = phoneInput.getText().toString();
        // The password is MD5-hashed on the device, so the plain text never leaves it.
        String password = CommonUtils.md5(passwordInput.getText().toString());
        String verificationCode = codeInput.getText().toString();
        String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        String nonce = CommonUtils.randomCode(false, 32);
        // The signed string repeats the URL values (action, phone, type, code, timestamp, nonce)
        // and adds the hashed password and the key, which the URL does not carry.
        String signature = CommonUtils.md5("modify_passwd" + phone + password + "sms" + verificationCode + timestamp + nonce + userApiHelper.getUserAPIKey(this));
        // The spinner is dismissed by messageHandler whatever the outcome.
        loadingDialog.show(this, false, false);
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        // The timestamp travels as code, the random string as auth and the signature as open.
        requestUrl = (requestUrl + "?id=modify_passwd") + "&phone=" + phone;
        requestUrl = requestUrl + "&type=sms";
        requestUrl = (requestUrl + "&smscode=" + verificationCode) + "&code=" + timestamp;
        requestUrl = (requestUrl + "&auth=" + nonce) + "&open=" + signature;
        // The new password goes in the form body, out of the URL that proxies and servers log.
        sendRequest(new Request.Builder().url(requestUrl).post(new FormBody.Builder().add("newpasswd", password).build()).build(), 2);
    }

    /**
     * Only the phone length is checked before asking for a code; the signed string is the action
     * name, phone, timestamp, random string and key.
     */
    public void requestCode() {
        if (phoneInput.getText().length() < 11) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        String phone = phoneInput.getText().toString();
        String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        String nonce = CommonUtils.randomCode(false, 32);
        String signature = CommonUtils.md5("getModifyPasswdCode" + phone + timestamp + nonce + userApiHelper.getUserAPIKey(this));
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        requestUrl = (requestUrl + "?id=getModifyPasswdCode") + "&phone=" + phone;
        requestUrl = (requestUrl + "&code=" + timestamp) + "&auth=" + nonce;
        requestUrl = requestUrl + "&open=" + signature;
        loadingDialog.show(this, false, false);
        // A plain GET; message type 1 routes the reply to the code-request branch.
        sendRequest(new Request.Builder().url(requestUrl).build(), 1);
    }

    /**
     * OkHttp calls back on a background thread, so results go through messageHandler instead of
     * touching views here; messageType comes back as message.what.
     */
    public void sendRequest(Request request, final int messageType) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException iOException) {
                // The failure stands in for the body, which the parser rejects as unreadable.
                responseBody = iOException.toString();
                // The message carries no data; the handler reads responseBody.
                messageHandler.sendEmptyMessage(messageType);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // string() reads the body whatever the HTTP status, so error pages reach the
                // parser too.
                responseBody = response.body().string();
                messageHandler.sendEmptyMessage(messageType);
            }
        });
    }

    /**
     * Ticks every 1000 ms for 60000 ms; integer division truncates, so 59 999 ms left shows as
     * "59S".
     */
    public void startCountdown() {
        // Disabled before the timer starts so no second code can be requested while it runs.
        sendCodeButton.setEnabled(false);
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeButton.setTextColor(Color.parseColor("#555555"));
                sendCodeButton.setBackgroundColor(Color.parseColor("#C2C2C2"));
                sendCodeButton.setText((millisUntilFinished / 1000) + "S");
            }

            @Override
            public void onFinish() {
                // Restores the enabled state, colour, background and original label once the
                // minute is up.
                sendCodeButton.setEnabled(true);
                sendCodeButton.setTextColor(Color.parseColor(getString(R.string.b7)));
                sendCodeButton.setBackgroundResource(R.drawable.by);
                sendCodeButton.setText("获取验证码");
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching the button of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        System.gc();
    }
}
