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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoro.fuyun.R;

import java.io.IOException;
import java.net.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UidFetchDialog {
    private Context context;
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();

    private AlertDialog loadingDialog;
    private ImageView spinner;
    private TextView statusText;

    private UidListener listener;
    private String url;
    private String html;

    public UidFetchDialog(Context context) {
        this.context = context;
    }

    public void start(String url, UidListener listener) {

        loadingDialog = new AlertDialog.Builder(context).create();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        loadingDialog.getWindow().setContentView(R.layout.c6);

        spinner = (ImageView) loadingDialog.getWindow().findViewById(R.id.d2);
        statusText = (TextView) loadingDialog.getWindow().findViewById(R.id.i1);

        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.q);
        spinner.startAnimation(rotateAnimation);
        statusText.setText("正在解析..");

        this.listener = listener;
        this.url = url;

        requestUrl();
    }

    /**
     * The no-argument constructor ties the Handler to the creating thread's looper, so dismissals
     * and listener calls happen on that thread rather than on OkHttp's.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String uid = extractUid(html);
                    // A found uid wins even if the page also contains the not-found phrase; only
                    // pages without a uid reach the two error branches.
                    if (uid != null) {
                        loadingDialog.dismiss();
                        listener.onSuccess(uid);
                    } else if(html.contains("介个视频跟隔壁老王跑了")){
                        loadingDialog.dismiss();
                        listener.onError("作品不存在，请输入正确的抖音链接");
                    }else {
                        loadingDialog.dismiss();
                        listener.onError("获取抖音ID失败，请检查网络是否通畅");
                    }
                    break;
            }
        }
    };

    public interface UidListener {
        void onSuccess(String uid);

        void onError(String error);
    }

    public void requestUrl() {
        try {
            Request request = new Request.Builder().url(url).build();

            enqueueRequest(request, 1);
        } catch (Exception e) {
            // A URL the builder rejects ends here with a toast only; the listener hears nothing.
            loadingDialog.dismiss();
            Toast.makeText(context, "URL链接错误！请检查是否包含了中文", Toast.LENGTH_SHORT).show();
        }
    }

    public void enqueueRequest(Request request, final int what) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // the exception text takes the place of the page, which then yields no uid: a network failure
                html = String.valueOf(e);
                handler.sendEmptyMessage(what);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                html = response.body().string();

                handler.sendEmptyMessage(what);
            }
        });
    }

    public String extractUid(String text) {
        // For text such as {"uid":"12345","nick":...} the result is 12345; the opening brace must
        // come directly before "uid", and the first match is taken.
        Pattern pattern = Pattern.compile("\\{\"uid\":\"(.*?)\"");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }
}
