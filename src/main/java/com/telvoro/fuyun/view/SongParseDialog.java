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

public class SongParseDialog {
    private Context context;
    /**
     * Requests bypass any system proxy.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();

    private AlertDialog loadingDialog;
    private ImageView spinner;
    private TextView statusText;
    private ShareListener listener;
    private String url;
    private String html;

    public SongParseDialog(Context context) {
        this.context = context;
    }

    public void start(String url, ShareListener listener) {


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

    /**
     * The no-argument constructor binds the Handler to the looper of the thread that creates this
     * object, so the object must be created on a thread with a looper, normally the main one, for
     * the dialog and listener calls below to run there.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String title = extractTitle(html);
                    String shareId = extractShareId(html);

                    // This test must come before the title test: for a page with content="《》" the
                    // title pattern still matches and returns an empty string, which would
                    // otherwise be reported as a found song.
                    if (html.contains("《》")) {
                        loadingDialog.dismiss();
                        listener.onError("作品不存在，请输入正确的全民K歌作品链接");
                    } else if (title != null) {
                        loadingDialog.dismiss();
                        listener.onResult(title, shareId);

                    } else if (html.contains("个人主页")) {
                        loadingDialog.dismiss();
                        listener.onError("请勿输入主页链接，请输入正确的全民K歌作品链接");
                    } else {
                        loadingDialog.dismiss();
                        listener.onError("查询作品失败");
                    }
                    break;

            }
        }
    };

    public interface ShareListener {
        void onResult(String title, String shareId);

        void onError(String error);
    }

    public void requestPage() {
        try {
            Request request = new Request.Builder().url(url).build();

            enqueueRequest(request, 1);
        } catch (Exception e) {
            loadingDialog.dismiss();
            Toast.makeText(context, "URL链接错误！请检查是否包含了中文", Toast.LENGTH_SHORT).show();
        }
    }

    public void enqueueRequest(Request request, final int what) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // the exception text takes the place of the page, which then yields no title: 查询作品失败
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

    /**
     * 提取歌名
     */
    public String extractTitle(String text) {
        // The .*? parts do not cross line breaks, so the 《 must sit on the same line as content=",
        // and the first match in the page wins.
        Pattern pattern = Pattern.compile("content=\".*?《(.*?)》");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * 提取分享id
     */
    public String extractShareId(String text) {
        // For text containing "shareid":"abc123" the result is abc123; it is null when absent, and
        // onResult can then receive a title with a null id.
        Pattern pattern = Pattern.compile("shareid\":\"(.*?)\"");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }
}
