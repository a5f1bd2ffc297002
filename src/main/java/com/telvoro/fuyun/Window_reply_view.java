/*
 * Lists the signed-in user's forum replies in a pull-to-refresh list that loads more from its
 * footer. setupList wires the list and fires the first fetch. fetchReplies builds a signed request
 * from the shared offset, and sendRequest runs it off the main thread and leaves the body in
 * responseBody. The handler then parses that body and either appends rows through showReplies or
 * shows a dialog that closes the window. A refresh resets the offset to 0 and clears the adapter
 * before fetching, and each load-more steps the offset up by 15.
 */
package com.telvoro.fuyun;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.adapter.InfoListAdapter;
import com.telvoro.fuyun.jsonData.reply_view_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.Footer_ListView;
import com.telvoro.fuyun.view.MessageDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.net.Proxy;

/**
 * 论坛回复内容窗体
 */
public class Window_reply_view extends Activity implements View.OnClickListener, Footer_ListView.OnLoadMoreListener {
    /**
     * Built with Proxy.NO_PROXY, so every request from this window goes out directly and ignores
     * any system proxy setting.
     */
    private OkHttpClient httpClient = new OkHttpClient()
            .newBuilder()
            .proxy(Proxy.NO_PROXY) // 或者不再使用代理
            .build();
    private funNa utils = new funNa();
    private Gson gson = new Gson();

    /**
     * Holds the latest reply body or error text. It is written on OkHttp's callback thread and
     * read by the handler on the main thread once the posted message arrives.
     */
    private String responseBody;
    private String requestUrl;

    /**
     * Paging offset, sent as the end parameter. It is 0 for the first page, then 15, 30 and so on
     * as onLoadMore fires, and only a pull-to-refresh sets it back to 0.
     */
    private int offset = 0;

    private InfoListAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    private Footer_ListView listView;
    private TextView statusBarView, titleText;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.al);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.hz);
        listView = (Footer_ListView) findViewById(R.id.ee);
        titleText = (TextView) findViewById(R.id.ak);
        statusBarView = (TextView) findViewById(R.id.kj);
        backButton = (ImageView) findViewById(R.id.c8);

        titleText.setText("我回复的内容");
        backButton.setOnClickListener(this);

        CommonUtils.applyStatusBarStyle(this,
                statusBarView, getString(R.string.b8), getString(R.string.b7));

        // Paired with recordPageEnd in onPause, so each visit is timed from creation to the first
        // pause.
        MiStatInterface.recordPageStart(this, "我回复的内容");

        // Must run after the views above are bound, because it uses swipeRefresh and listView and
        // immediately starts the first fetch.
        setupList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    public void setupList() {
        swipeRefresh.setColorSchemeResources(R.color.ez);
        adapter = new InfoListAdapter(this);
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.ce);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row whose code is null or "0" opens nothing. Any other code is passed as the
                // tid extra to the thread detail window.
                if (adapter.getCodeAt(position) != null && !adapter.getCodeAt(position).equals("0")) {
                    Intent intent = new Intent();
                    intent.setClass(Window_reply_view.this, Window_bbs_tie_detailed.class);
                    intent.putExtra("tid", adapter.getCodeAt(position));
                    startActivity(intent);
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The offset goes back to 0 and the rows are cleared before the fetch, so the
                // first page's reply lands in an empty list instead of after stale rows.
                offset = 0;
                adapter.clear();
                fetchReplies();
            }
        });
        // The initial load, sent with the offset still at 0.
        fetchReplies();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.c8:
                finish();
                break;
        }
    }

    public void fetchReplies() {
        final String token = AppConfig.loginToken;
        final String des = Integer.toString(offset);
        final String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        final String auth = CommonUtils.randomCode(false, 32);
        // The open value is the MD5 of the action name, token, offset, timestamp, random auth and
        // the getbbsKey value, joined in that order. All but the key also appear unhashed in the
        // query below, so changing one parameter means changing both places. For example, offset
        // 15 puts "15" into the hash input and also sends &end=15.
        final String open = CommonUtils.md5("user_reply_array" + token + des + timestamp + auth + utils.getbbsKey(this));

        // Values are appended without URL encoding, so they go out exactly as produced.
        requestUrl = AppConfig.apiBaseUrl + "/bbs/reply_list.php";
        requestUrl += "?id=user_reply_array";
        requestUrl += "&token=" + token;
        requestUrl += "&end=" + des;
        requestUrl += "&code=" + timestamp;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;

        // Code 1 is the only what value this activity posts and the only one the handler parses.
        sendRequest(new Request.Builder()
                .url(requestUrl)
                .build(), 1);
    }

    /**
     * Enqueues the call on OkHttp's thread pool. The body goes into responseBody, and the what
     * code is posted to the main-thread handler, which does all view work. A failed call posts
     * its error text as the body, which the handler rejects as unreadable.
     */
    public void sendRequest(Request request, final int what) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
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
     * Created during activity construction on the main thread, so it is bound to the main looper
     * and all view work in it runs there.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Both spinners stop on every message, success or failure, before any parsing.
            swipeRefresh.setRefreshing(false);
            listView.finishLoading();

            reply_view_Data jData = null;
            switch (msg.what) {
                case 1:
                    try {
                        jData = gson.fromJson(responseBody, reply_view_Data.class);
                        // An empty body parses to null, and that case and a missing msg are both
                        // turned into the same exception as bad JSON. The catch therefore handles
                        // error text from onFailure, empty bodies and malformed replies alike.
                        if (jData == null || jData.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        MessageDialog dialog = new MessageDialog(Window_reply_view.this);
                        dialog.setNegativeText(null);
                        dialog.setMessage("网络好像不太通畅，请稍后再重试");
                        // Either button dismisses the dialog and closes the window, so a failure
                        // on any page, including a load-more, ends this screen.
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                finish();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        // Leaves the switch so jData is never dereferenced after a failed parse.
                        break;
                    }
                    // Any msg other than the exact string "true" counts as a refusal. Its nr text
                    // is shown and the window closes.
                    if (!jData.msg.equals("true")) {
                        MessageDialog dialog = new MessageDialog(Window_reply_view.this);
                        dialog.setNegativeText(null);
                        dialog.setMessage(jData.nr);
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                finish();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                    } else {
                        // Rows are appended rather than replaced, since clearing is done only by
                        // the refresh listener.
                        showReplies(jData);
                    }
                    break;
            }
            return false;
        }
    });

    public void showReplies(reply_view_Data data) {
        // A null list adds no rows and raises no error, so an empty page just stops the spinners.
        if (data.data != null) {
            for (int i = 0; i < data.data.size(); i++) {
                // Each item is added as text, title, tid, then hid, in the order the adapter's
                // addItem takes them.
                adapter.addItem(data.data.get(i).text,
                        data.data.get(i).title,
                        data.data.get(i).tid,
                        data.data.get(i).hid);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Increments before fetching, so successive pages request 0, 15, 30.
        offset += 15;
        fetchReplies();
    }
}
