/*
 * Turns a typed name into a signature picture fetched from the server, shows it and can save it as
 * a PNG in external storage. The action button's label drives its behaviour: while it reads
 * "开始设计签名" a tap requests a picture, after a picture arrives it reads "保存签名" and a tap saves, and
 * any edit to the name resets it. The OkHttp callback decodes the reply into signatureBitmap and
 * posts message 1, and the main-thread handler shows the picture or a failure toast.
 */
package com.telvoro.fuyun;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.LoadingDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;

public class Window_autograph extends Activity implements View.OnClickListener {

    private ImageView signatureView;
    private EditText nameInput;
    private Button actionButton;
    private TextView titleView;
    private TextView statusBarView;
    private ImageView backButton;
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    /**
     * Named after the MD5 of the PNG bytes, so identical pictures map to the same file and saving
     * twice overwrites it.
     */
    private String savedPath;
    private funNa userApiHelper = new funNa();
    private Gson jsonParser = new Gson();
    private String requestUrl;
    private LoadingDialog loadingDialog = new LoadingDialog();
    /**
     * Fixed colour sent with every request and included in the signed string.
     */
    private String fontColor = "#212121";
    /**
     * Written by the network callback and read on the main thread by the handler and onClick; null
     * means no usable picture.
     */
    private Bitmap signatureBitmap = null;
    private Handler messageHandler;
    /**
     * Any edit sets the label back, so the next tap fetches a picture for the changed name instead
     * of saving the old one.
     */
    class NameTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            actionButton.setText("开始设计签名");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2);
        // Returning false lets a plain Handler's own handleMessage run afterwards, which does
        // nothing.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                switch (msg.what) {
                    case 1:
                        // Null covers both a failed call and bytes that BitmapFactory could not
                        // decode.
                        if (signatureBitmap == null) {
                            Toast.makeText(getApplicationContext(), "获取签名失败，请重试或者到社区反馈问题", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                signatureView.setImageBitmap(signatureBitmap);
                                actionButton.setText("保存签名");
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "获取签名失败，请重试或者到社区反馈问题", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
                return false;
            }
        });
        signatureView = (ImageView) findViewById(R.id.d2);
        nameInput = (EditText) findViewById(R.id.c1);
        actionButton = (Button) findViewById(R.id.at);
        titleView = (TextView) findViewById(R.id.ak);
        statusBarView = (TextView) findViewById(R.id.kj);
        backButton = (ImageView) findViewById(R.id.c8);
        backButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        titleView.setText("艺术签名");
        CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8), getString(R.string.b7));
        MiStatInterface.recordPageStart(this, "艺术签名");
        nameInput.addTextChangedListener(new NameTextWatcher());
    }
    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.at:
                // The label text, not a separate flag, decides between fetching and saving.
                if (actionButton.getText().toString().equals("开始设计签名")) {
                    requestSignature();
                    return;
                } else if (signatureBitmap == null) {
                    Toast.makeText(this, "没有得到签名，无法保存", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    saveSignature(toPngBytes(signatureBitmap));
                    return;
                }
            case R.id.c8:
                finish();
                return;
            default:
                return;
        }
    }
    public void saveSignature(byte[] bytes) {
        savedPath = CommonUtils.getExternalStoragePath() + "/1浮云助手/" + CommonUtils.md5Bytes(bytes) + ".png";
        // The directory is only made when the file is absent; an existing file implies the
        // directory exists.
        if (!new File(savedPath).exists()) {
            CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath() + "/1浮云助手/");
        }
        try {
            FileOutputStream fos = new FileOutputStream(savedPath);
            fos.write(bytes);
            fos.close();
            Toast.makeText(this, "签名图片保存成功", Toast.LENGTH_SHORT).show();
            // Asks the media scanner to index the new file so gallery apps list it.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(savedPath))));
        } catch (Exception e) {
            Toast.makeText(this, "签名图片保存失败！", Toast.LENGTH_SHORT).show();
        }
    }
    public void requestSignature() {
        String name = nameInput.getText().toString();
        // Accepts 1 to 4 characters; an empty name is refused.
        if (name.length() < 1 || name.length() > 4) {
            Toast.makeText(getApplicationContext(), "请输入正确的姓名（2-4个字）", Toast.LENGTH_SHORT).show();
            return;
        }
        String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        String nonce = CommonUtils.randomCode(false, 32);
        // The signature is computed over the raw name and colour, while the URL below carries
        // their encoded forms.
        String signature = CommonUtils.md5("get_auto" + name + fontColor + timestamp + nonce + userApiHelper.getUserAPIKey(this));
        requestUrl = AppConfig.apiBaseUrl + "autograph.php";
        // Encoding is needed because the name can hold non-ASCII text and the colour starts with
        // "#", which would otherwise end the query string.
        requestUrl = (requestUrl + "?id=get_auto") + "&name=" + URLEncoder.encode(name);
        requestUrl = (requestUrl + "&color=" + URLEncoder.encode(fontColor)) + "&code=" + timestamp;
        requestUrl = (requestUrl + "&auth=" + nonce) + "&open=" + signature;
        loadingDialog.show(this, false, true);
        sendRequest(new Request.Builder().url(requestUrl).build(), 1);
    }
    public void sendRequest(Request request, final int responseCode) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException iOException) {
                // No picture: the handler shows its failure toast.
                signatureBitmap = null;
                messageHandler.sendEmptyMessage(responseCode);
            }
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // bytes() reads the body whatever the HTTP status; a body that is not an image
                // decodes to null and the handler reports failure.
                signatureBitmap = decodeBitmap(response.body().bytes());
                messageHandler.sendEmptyMessage(responseCode);
            }
        });
    }
    public Bitmap decodeBitmap(byte[] imageData) {
        // An empty body returns null without calling the decoder, the same result the decoder
        // gives for data it cannot read.
        if (imageData.length != 0) {
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        return null;
    }

    public byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
