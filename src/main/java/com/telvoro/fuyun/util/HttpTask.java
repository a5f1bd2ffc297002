package com.telvoro.fuyun.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** One form POST; the callback runs on the UI thread. */
public class HttpTask {

    public interface Callback {
        void onSuccess(String body);

        void onFailure(String error);
    }

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .build();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private HashMap<String, String> params = new HashMap<>();
    private Callback callback;

    public HttpTask setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpTask setParams(HashMap<String, String> params) {
        this.params = params;
        return this;
    }

    public HttpTask setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        // Values are sent as given (callers encode what needs it).
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.addEncoded(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(body);
                    }
                });
            }
        });
    }
}
