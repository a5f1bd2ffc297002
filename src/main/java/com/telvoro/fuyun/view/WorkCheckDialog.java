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

public class WorkCheckDialog {
    private WorkListener listener;
    private String url;
    private String html;
    private AlertDialog loadingDialog;
    private ImageView spinner;
    private TextView statusText;

    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();

    private Context context;

    public WorkCheckDialog(Context context) {
        this.context = context;
    }

    public void start(String url, WorkListener listener) {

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

        requestPage();
    }

    public void requestPage() {
        try {
            Request.Builder builder = new Request.Builder().url(url);
            // The fixed headers accept any content type and present the request as coming from
            // Safari on an iPhone.
            builder.addHeader("Accept", "*/*");
            builder.addHeader("Accept-Encoding", "zh-CN,zh;q=0.8");
            builder.addHeader("Connection", "keep-alive");
            builder.addHeader("User-Agent", "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_2 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8H7 Safari/6533.18.5");
            Request request = builder.build();
            enqueueRequest(request, 1);
        } catch (Exception e) {
            // A URL the builder rejects ends with a toast only; the listener is not called.
            loadingDialog.dismiss();
            Toast.makeText(context, "URL链接错误！请检查是否包含了中文", Toast.LENGTH_SHORT).show();
        }
    }

    public void enqueueRequest(Request request, final int what) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // no page: the null body takes the not-found branch, never the accepted one
                html = null;
                handler.sendEmptyMessage(what);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                html = response.body().string();

                handler.sendEmptyMessage(what);
            }
        });
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // This test has to come first because isImageWork calls contains on html
                    // without a null check, and a failed request leaves html null.
                    if (isNotFound(html)) {
                        loadingDialog.dismiss();
                        listener.onError("没有解析到作品信息，请检查作品链接是否正确");
                    } else if (isImageWork(html)) {
                        loadingDialog.dismiss();
                        listener.onError("不支持图集作品的互评和双击，请使用视频作品。");
                    } else {
                        loadingDialog.dismiss();
                        // Success carries no data: the title and the share id are both null.
                        listener.onResult(null, null);
                    }
                    break;
            }
            // Returning false makes the Handler go on to its own handleMessage, which is not
            // overridden here and so does nothing.
            return false;
        }
    });

    /**
     * 检测作品是否存在
     */
    public boolean isNotFound(String html) {
        if (html == null) return true;
        return html.contains("作品不存在");
    }

    /**
     * 检测作品是不是图集
     */
    public boolean isImageWork(String html) {

        // Any "type":"image prefix counts, so "type":"images" matches as well.
        return html.contains("\"type\":\"image");
    }

    public interface WorkListener {
        void onResult(String title, String shareId);

        void onError(String error);
    }
}
