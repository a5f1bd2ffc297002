/*
 * Changes the user's nickname. The input is prefilled from AppConfig.shareText, and the confirm
 * button validates it and sends a signed u_setuserData request of type nc. A loading dialog covers
 * the wait, and the handler dismisses it before reading the reply. On success the new name is
 * written back to AppConfig.shareText and the window closes. On a refusal or an unreadable reply,
 * a dialog explains the problem and the user stays on the screen to retry.
 */
package com.telvoro.fuyun;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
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
import com.telvoro.fuyun.jsonData.setUserData;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;

/**
 * 用于更换昵称的窗体
 */
public class Window_setName extends Activity implements View.OnClickListener {
    /**
     * Built with Proxy.NO_PROXY, so the request bypasses any system proxy.
     */
    private OkHttpClient httpClient = new OkHttpClient()
            .newBuilder()
            .proxy(Proxy.NO_PROXY) // 或者不再使用代理
            .build();
    private funNa utils = new funNa();
    private Gson gson = new Gson();

    /**
     * Set on OkHttp's callback thread with the body or error text, then read by the handler after
     * the message is posted.
     */
    private String responseBody;
    private String requestUrl;

    /**
     * A single instance, shown by submitName and dismissed by the handler.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();

    private EditText nameInput;
    private TextView statusBarView, titleText;

    private ImageView backButton, confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.an);

        statusBarView = (TextView) findViewById(R.id.kj);
        backButton = (ImageView) findViewById(R.id.c8);
        confirmButton = (ImageView) findViewById(R.id.hx);
        titleText = (TextView) findViewById(R.id.ak);
        nameInput = (EditText) findViewById(R.id.f4);

        CommonUtils.applyStatusBarStyle(this,
                statusBarView, getString(R.string.b8), getString(R.string.b7));

        MiStatInterface.recordPageStart(this, "修改用户昵称");

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        titleText.setText("修改用户昵称");

        // Prefills the input with the value that a successful change writes back.
        nameInput.setText(AppConfig.shareText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.c8:
                finish();
                break;
            case R.id.hx:
                submitName();
                break;
        }
    }

    public void submitName() {
        final String userId = AppConfig.userId;
        final String token = AppConfig.loginToken;
        // Newlines are removed before the length check and before signing, so "ab\ncd" counts as 4
        // characters and is sent as "abcd".
        final String name = nameInput.getText().toString().replace("\n", "");

        // Accepts 1 to 12 UTF-16 chars after newline removal. An empty or longer name only gets a
        // toast, and no request is sent.
        if (name.length() < 1 || name.length() > 12) {
            Toast.makeText(this, "请输入正确的昵称(1-12个字符)", Toast.LENGTH_SHORT).show();
        } else {
            final String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
            final String auth = CommonUtils.randomCode(false, 32);
            // The hash takes the raw name, while the str parameter below carries URLEncoder's form
            // of it. For example, a name containing a space is hashed with the space but sent with
            // "+" in its place.
            final String open = CommonUtils.md5("u_setuserData" + userId + token + "nc" + name + timestamp + auth + utils.getUserAPIKey(Window_setName.this));

            requestUrl = AppConfig.apiBaseUrl + "userapi.php";
            requestUrl += "?id=u_setuserData";
            requestUrl += "&userid=" + userId;
            requestUrl += "&token=" + token;
            requestUrl += "&type=nc";
            requestUrl += "&str=" + URLEncoder.encode(name);
            requestUrl += "&code=" + timestamp;
            requestUrl += "&auth=" + auth;
            requestUrl += "&open=" + open;

            // Shown before the request is queued, so it is already up when the handler dismisses
            // it.
            loadingDialog.show(this, false, false);

            sendRequest(new Request.Builder()
                    .url(requestUrl)
                    .build(), 1);
        }
    }

    public void sendRequest(Request request, final int what) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure stands in for the body, which the parser rejects as unreadable.
                responseBody = e.toString();
                handler.sendEmptyMessage(what);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseBody = response.body().string();
                handler.sendEmptyMessage(what);
            }
        });
    }

    /**
     * The no-argument constructor binds to the current thread's looper, which is the main thread
     * during activity construction.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before any parsing, so it goes away on failure as well as on success.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // A placeholder that the parse below replaces. On any parse failure the catch breaks
            // out before it is read.
            setUserData jData = new setUserData();
            switch (msg.what) {
                case 1:
                    try {
                        jData = gson.fromJson(responseBody, setUserData.class);
                        // An empty body parses to null, and that case and a missing msg are both
                        // sent to the same catch as malformed JSON or onFailure's error text.
                        if (jData == null || jData.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        MessageDialog dialog = new MessageDialog(Window_setName.this);
                        dialog.setNegativeText(null);
                        dialog.setMessage("网络好像不太通畅，修改昵称失败，请稍后重试一次");
                        // Both buttons only dismiss the dialog, leaving the input in place so the
                        // user can submit again.
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    }
                    if (jData.msg.equals("true")) {
                        // Writes the input back to AppConfig.shareText, the field onCreate
                        // prefills from, with newlines removed just as in submitName.
                        AppConfig.shareText = nameInput.getText().toString().replace("\n", "");
                        // Shows the server's nr text as a toast, then closes the window.
                        Toast.makeText(Window_setName.this, jData.nr, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Any msg other than "true" is a refusal. Its nr text is shown, and the
                        // window stays open for another try.
                        MessageDialog dialog = new MessageDialog(Window_setName.this);
                        dialog.setNegativeText(null);
                        dialog.setMessage(jData.nr);
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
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
            }
        }
    };
}
