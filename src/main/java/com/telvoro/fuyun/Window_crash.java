/*
 * Shows a crash report screen that lets the user preview a saved crash file or upload it, and
 * closes itself only after the server accepts the upload. The file name arrives in the launching
 * Intent. The upload reads the file, Base64-encodes it and posts it as a form field through
 * OkHttp. The asynchronous callback stores the reply text in a shared field and posts message 1 to
 * a main-thread Handler. The Handler parses the reply with Gson into msgData and then either
 * starts a two-second close timer or restores the controls. The back key is not passed on, so the
 * timer's finish() is the only call here that closes the screen.
 */
package com.telvoro.fuyun;

import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.jsonData.msgData;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.Base64Codec;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;

public class Window_crash extends Activity implements View.OnClickListener{
    //主界面组件
    private Button uploadButton, previewButton;
    private TextView statusBarView, errorLabel;
    private RelativeLayout headerLayout;
    private ImageView iconView;
    private ProgressBar progressBar;

    //实例化http客户端并设置不使用代理
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    /**
     * uploadUrl and responseBody are kept across calls. responseBody is written on OkHttp's worker
     * thread and read afterwards by the handler on the main thread.
     */
    private String uploadUrl, responseBody;

    private Gson gson = new Gson();
    /**
     * The crash file name from the launching Intent, used both to read the upload content and to
     * build the preview URL.
     */
    private String crashFileName;
    /**
     * Built once in onCreate and started only after a reply whose msg is "true".
     */
    private CountDownTimer closeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a5);

        //绑定组件
        uploadButton = (Button) findViewById(R.id.at);
        previewButton = (Button) findViewById(R.id.au);
        progressBar = (ProgressBar) findViewById(R.id.g_);
        iconView = (ImageView) findViewById(R.id.d6);
        errorLabel = (TextView) findViewById(R.id.ak);
        headerLayout = (RelativeLayout) findViewById(R.id.j0);
        statusBarView = (TextView) findViewById(R.id.kj);

        //配置组件
        errorLabel.setText("错误");
        CommonUtils.applyStatusBarStyle(this, statusBarView, "#C62828", "#E53935");
        uploadButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        headerLayout.setBackgroundColor(Color.parseColor("#E53935"));
        iconView.setBackgroundResource(R.drawable.f9);

        //获取传递进来的Intent
        Intent intent = getIntent();
        // The extra's key is this class's fully qualified name, so the launcher has to store the
        // file name under exactly this key.
        crashFileName = intent.getStringExtra("com.telvoro.fuyun.Window_crash");

        //初始化倒计时对象
        closeTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                finish();
            }
        };
    }

    //点击事件监听器
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(); 

        switch (v.getId()){
            case R.id.at:
                uploadCrash();
                break;

            case R.id.au:
                intent.setClass(this,Window_web.class);
                AppConfig.webTitle = crashFileName;
                AppConfig.webUrl = "file:///" + CommonUtils.getAppFilesDir() + "files/" + crashFileName;
                startActivity(intent);
                break;
        }

    }

    //按键监听器
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the Activity's default back handling, so the
        // back key never closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) return false;
        return super.onKeyDown(keyCode, event);
    }

    //上传崩溃文本
    public void uploadCrash() {
        // Hiding upload and disabling preview keeps the user from sending a second request or
        // opening the file while one is pending. Either button of the parse-error dialog, or a
        // refusal from the server, restores them.
        uploadButton.setVisibility(View.GONE);
        previewButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        //获取文件内容
        String content = CommonUtils.readAppFile(crashFileName);

        //将崩溃文本内容编码
        String data = Base64Codec.encode(content.getBytes());

        //发送请求并处理响应
        uploadUrl = AppConfig.apiBaseUrl + "crash.php";
        // The request goes to crash.php under the configured API base with a fixed id query
        // parameter. The file text is turned into bytes with getBytes(), which uses the platform
        // default charset (UTF-8 on Android), before Base64 encoding.
        uploadUrl += "?id=uploadCrash";

        FormBody.Builder formBuilder = new FormBody.Builder();
        // The Base64 text travels as the crash_text form field of a POST body.
        formBuilder.add("crash_text", data);
        FormBody formBody = formBuilder.build();

        Request request = new Request.Builder().url(uploadUrl).post(formBody).build();
        // Message type 1 is the only case the handler acts on. Any other type falls to default and
        // is ignored.
        sendRequest(request, 1);
    }

    /**
     * Runs the call on OkHttp's dispatcher thread. On failure, or after the body has been read,
     * the text is stored in responseBody and msgType is posted, so views are only touched later on
     * the main thread.
     */
    public void sendRequest(final Request request, final int msgType) {
        //创建请求调用并加入请求队列，异步处理响应
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // The failure stands in for the body, which the parser rejects as unreadable.
                responseBody = e.toString();
                handler.sendEmptyMessage(msgType);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                //获取json字符串
                responseBody = response.body().string();


                //操作消息至handler
                handler.sendEmptyMessage(msgType);
            }
        });
    }

    //处理Message的handler对象
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    //解析json
                    msgData data;
                    try {
                        data = gson.fromJson(responseBody, msgData.class);
                        // A null result, such as from an empty body, or a missing msg field is
                        // turned into an exception. It then takes the same dialog path as
                        // malformed JSON.
                        if (data == null || data.msg == null) throw new JsonSyntaxException("empty reply");
                    }catch (Exception e){
                        //弹出alertDialog提示解析json错误
                        MessageDialog alertDialog = new MessageDialog(Window_crash.this);
                        alertDialog.setIcon(0);
                        alertDialog.setTitle("发生错误");
                        alertDialog.setMessage("网络好像不太通畅，请重试一次");
                        alertDialog.show(false, false,new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button btn_message, AlertDialog msgDialog) {
                                msgDialog.dismiss();

                                // Either button brings the controls back for a retry.
                                uploadButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);

                                previewButton.setEnabled(true);
                            }

                            @Override
                            public void onNegativeClick(Button btn_message, AlertDialog msgDialog) {
                                onPositiveClick(btn_message, msgDialog);
                            }
                        });

                        // Leaves the switch so the result check below is never reached with an
                        // unparsed reply.
                        break;
                    }

                    // Only msg equal to "true" shows the returned nr text and starts the close
                    // timer. Any other value shows nr and brings the controls back for a retry.
                    if(data.msg.equals("true")){
                        //弹出toast并在倒计时结束后关闭界面
                        Toast.makeText(Window_crash.this, data.nr, Toast.LENGTH_LONG).show();
                        // The progress bar stays visible and the buttons stay hidden until the
                        // timer finishes the screen.
                        closeTimer.start();
                    }else {
                        Toast.makeText(Window_crash.this, data.nr, Toast.LENGTH_LONG).show();
                        uploadButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        previewButton.setEnabled(true);
                        return;
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
