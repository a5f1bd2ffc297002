/*
 * Shows two push notification switches, loads their state from the server and sends a new setting
 * each time a switch is flipped. onCreate attaches the switch listeners through initSwitches,
 * shows a loading dialog and calls loadPushData. Both loadPushData and savePushSetting build a
 * signed GET URL to userapi.php and pass it to enqueueRequest. enqueueRequest runs the request on
 * OkHttp, stores the reply text in responseBody and posts a message code to handler. Only code 1,
 * the load reply, is handled, so save replies, code 2, change nothing on screen.
 */
package com.telvoro.fuyun;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.jsonData.push_setting_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.io.IOException;
import java.net.Proxy;

public class Window_push_setting extends Activity implements View.OnClickListener {
    /**
     * Built with Proxy.NO_PROXY, so requests go direct and ignore any system proxy setting.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    /**
     * Written on OkHttp's callback thread just before a message is posted, then read by the
     * handler on the UI thread; it holds either the reply body or the failure text.
     */
    private String responseBody;
    /**
     * Each request builder starts this over from apiBaseUrl, so it only holds the most recent URL.
     */
    private String requestUrl;

    /**
     * Its getUserAPIKey result ends every hash input below but is never put in a URL itself.
     */
    private funNa apiKeyHelper = new funNa();
    private Gson gson = new Gson();
    /**
     * Shown in onCreate and dismissed only when a code-1 message arrives, so saves neither show
     * nor hide it.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();

    private TextView statusBarView;
    private ImageView backButton;
    private TextView titleText;
    private ShSwitchView zanSwitch;
    private ShSwitchView msgSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ah);
        statusBarView = (TextView) findViewById(R.id.kj);
        titleText = (TextView) findViewById(R.id.ak);
        backButton = (ImageView) findViewById(R.id.c8);
        zanSwitch = (ShSwitchView) findViewById(R.id.kd);
        msgSwitch = (ShSwitchView) findViewById(R.id.f2);
        CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8), getString(R.string.b7));
        initSwitches();
        loadingDialog.show(this, false, true);
        loadPushData();
    }

    public void initSwitches() {
        titleText.setText("推送通知设置");
        backButton.setOnClickListener(this);
        zanSwitch.setTintColor(Color.parseColor(getString(R.string.b7)));
        msgSwitch.setTintColor(Color.parseColor(getString(R.string.b7)));
        zanSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    // Type "1" is the zan switch and type "2" the msg switch; value is "1" for on
                    // and "0" for off.
                    savePushSetting("1", "1");
                } else {
                    savePushSetting("1", "0");
                }
            }
        });
        msgSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    savePushSetting("2", "1");
                } else {
                    savePushSetting("2", "0");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.c8:
                finish();
                break;
        }
    }

    public void loadPushData() {
        String token = AppConfig.loginToken;
        // code is the current time in seconds and auth a fresh 32-character random string, so the
        // hash differs on every request even for the same action.
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        // The "open" parameter signs the request together with the user's API key.
        String open = CommonUtils.md5("get_push_data" + token + code + auth + apiKeyHelper.getUserAPIKey(this));
        requestUrl = AppConfig.apiBaseUrl + "/userapi.php";
        requestUrl += "?id=get_push_data";
        requestUrl += "&token=" + token;
        requestUrl += "&code=" + code;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;
        enqueueRequest(new Request.Builder().url(requestUrl).build(), 1);
    }

    public void savePushSetting(String type, String value) {
        String token = AppConfig.loginToken;
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        // type and value go between the token and code in the hash input, in the same order as in
        // the URL; for example, switching msg off hashes "set_push_data" + token + "2" + "0" +
        // code + auth + key.
        String open = CommonUtils.md5("set_push_data" + token + type + value + code + auth + apiKeyHelper.getUserAPIKey(this));
        requestUrl = AppConfig.apiBaseUrl + "/userapi.php";
        requestUrl += "?id=set_push_data";
        requestUrl += "&token=" + token;
        requestUrl += "&type=" + type;
        requestUrl += "&value=" + value;
        requestUrl += "&code=" + code;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;
        // Code 2 has no case in the handler.
        enqueueRequest(new Request.Builder().url(requestUrl).build(), 2);
    }

    /**
     * On IOException the failure is posted as a load reply, whether it was a load or a save: the
     * handler shows its network dialog, which closes the screen with the switches unsaved.
     */
    public void enqueueRequest(Request request, final int what) {
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // The failure stands in for the body, which the parser rejects as unreadable.
                responseBody = e.toString();
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // Any HTTP status arrives here, so an error page body reaches the handler as if it
                // were a normal reply.
                responseBody = response.body().string();
                handler.sendEmptyMessage(what);
            }
        });
    }

    /**
     * Created during activity construction on the main thread, so it uses the main looper and the
     * switch and dialog updates run on the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    push_setting_Data data;
                    try {
                        data = gson.fromJson(responseBody, push_setting_Data.class);
                        // Gson returns null for an empty body; throwing here routes that case into
                        // the same error dialog as a parse failure.
                        if (data == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        MessageDialog messageDialog = new MessageDialog(Window_push_setting.this);
                        messageDialog.setNegativeText(null);
                        messageDialog.setMessage("网络好像不太通畅，获取数据失败，请稍后再试一次");
                        // Both button callbacks dismiss the dialog and finish the activity, so a
                        // failed load always leaves the screen.
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button mPositiveButton, AlertDialog mDialog) {
                                mDialog.dismiss();
                                finish();
                            }

                            @Override
                            public void onNegativeClick(Button mNegativeButton, AlertDialog mDialog) {
                                mDialog.dismiss();
                                finish();
                            }
                        });
                        break;
                    }
                    // When msg is false, the switches keep whatever state they already had.
                    if (data.msg) {
                        // Only the exact string "1" turns a switch on; any other value turns it
                        // off.
                        if (data.zan_push.equals("1")) {
                            zanSwitch.setOn(true);
                        } else {
                            zanSwitch.setOn(false);
                        }
                        if (data.msg_push.equals("1")) {
                            msgSwitch.setOn(true);
                        } else {
                            msgSwitch.setOn(false);
                        }
                    }
                    break;
            }
            return false;
        }
    });
}
