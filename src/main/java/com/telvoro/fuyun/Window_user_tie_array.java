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
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telvoro.fuyun.community.json.Postlist_data;
import com.telvoro.fuyun.post.adapter.TieListAdapter;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.Footer_ListView;
import com.telvoro.fuyun.view.MessageDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.net.Proxy;

/**
 * 我的帖子
 */
public class Window_user_tie_array extends Activity implements View.OnClickListener, Footer_ListView.OnLoadMoreListener {
    private OkHttpClient httpClient = new OkHttpClient()
            .newBuilder()
            .proxy(Proxy.NO_PROXY)
            .build();
    private funNa utils = new funNa();
    private Gson gson = new Gson();

    private String requestUrl;

    /** Sent as start: 0 on open and refresh, +30 per load-more. */
    private int offset = 0;
    /** Sent as end (the page size). */
    private int pageSize = 30;
    /** The next page replaces the rows instead of being appended. */
    private boolean pullRefreshing = false;

    private TieListAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    private Footer_ListView listView;
    private TextView statusBarView, titleText, emptyText;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_user_tie_array);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.hz);
        listView = (Footer_ListView) findViewById(R.id.ee);
        titleText = (TextView) findViewById(R.id.ak);
        statusBarView = (TextView) findViewById(R.id.kj);
        emptyText = (TextView) findViewById(R.id.tie_empty);
        backButton = (ImageView) findViewById(R.id.c8);

        titleText.setText("我的帖子");
        backButton.setOnClickListener(this);

        CommonUtils.applyStatusBarStyle(this,
                statusBarView, getString(R.string.b8), getString(R.string.b7));

        MiStatInterface.recordPageStart(this, "我的帖子");

        // The adapter opens Window_bbs_tie_detailed itself when a row is tapped.
        adapter = new TieListAdapter(this, listView);
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.ce);
        swipeRefresh.setColorSchemeResources(R.color.ez);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                pullRefreshing = true;
                fetchPosts();
            }
        });
        fetchPosts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.c8:
                finish();
                break;
        }
    }

    public void fetchPosts() {
        final String token = AppConfig.loginToken;
        final String start = Integer.toString(offset);
        final String end = Integer.toString(pageSize);
        final String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        final String auth = CommonUtils.randomCode(false, 32);
        final String open = CommonUtils.md5("user_postlist" + token + start + end + timestamp + auth + utils.getbbsKey(this));

        requestUrl = AppConfig.apiBaseUrl + "bbs/tie_list.php";
        requestUrl += "?id=user_postlist";
        requestUrl += "&token=" + token;
        requestUrl += "&start=" + start;
        requestUrl += "&end=" + end;
        requestUrl += "&code=" + timestamp;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;

        sendRequest(new Request.Builder()
                .url(requestUrl)
                .build(), 1);
    }

    public void sendRequest(Request request, final int what) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.obtainMessage(what, response.body().string()).sendToTarget();
            }
        });
    }

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            swipeRefresh.setRefreshing(false);
            listView.finishLoading();

            Postlist_data jData = null;
            switch (msg.what) {
                case 0:
                    showMessage("网络好像不太通畅，请下拉刷新重试");
                    break;
                case 1:
                    try {
                        jData = gson.fromJson((String) msg.obj, Postlist_data.class);
                    } catch (Exception e) {
                        jData = null;
                    }
                    if (jData == null) {
                        showMessage("网络好像不太通畅，请下拉刷新重试");
                    } else if (!"true".equals(jData.msg)) {
                        showMessage(jData.nr);
                    } else {
                        showPosts(jData);
                    }
                    break;
            }
            return false;
        }
    });

    /** A refresh replaces the rows, load-more appends to them. */
    public void showPosts(Postlist_data data) {
        if (pullRefreshing) {
            adapter.clearItems();
            pullRefreshing = false;
        }
        if (data.data != null) {
            for (int i = 0; i < data.data.size(); i++) {
                adapter.addItem(data.data.get(i).tid,
                        data.data.get(i).title,
                        data.data.get(i).text,
                        data.data.get(i).usertxUrl,
                        data.data.get(i).username,
                        data.data.get(i).t_lll,
                        data.data.get(i).t_pll,
                        data.data.get(i).time,
                        data.data.get(i).images);
            }
        }
        emptyText.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void showMessage(String text) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setNegativeText(null);
        dialog.setMessage(text);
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

    @Override
    public void onLoadMore() {
        offset += pageSize;
        pullRefreshing = false;
        fetchPosts();
    }
}
