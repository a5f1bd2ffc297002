/*
 * Shows the user's system messages in a pull-to-refresh list with load-more paging, and on opening
 * it also sends a deleteServiceMessage request. setupViews binds the list, then calls
 * fetchMessages and deleteMessages back to back. Both build MD5-signed URLs and go through
 * sendRequest, which posts the body or error text to the handler as the message object. The
 * handler parses only code 1 replies, turning them into rows through showMessages; the delete call
 * posts code 2, which no case matches. A refresh resets the offset and clears the rows, and each
 * load-more steps the offset up by 15.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telvoro.fuyun.adapter.RichTextListAdapter;
import com.telvoro.fuyun.jsonData.service_message_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.Footer_ListView;
import com.telvoro.fuyun.view.MessageDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.net.Proxy;

/**
 * 系统消息视图
 */
public class Window_service_message extends Activity implements View.OnClickListener, Footer_ListView.OnLoadMoreListener {
    /**
     * Built with Proxy.NO_PROXY, so requests bypass any system proxy.
     */
    private OkHttpClient httpClient = new OkHttpClient()
            .newBuilder()
            .proxy(Proxy.NO_PROXY) // 或者不再使用代理
            .build();
    private funNa utils = new funNa();
    private Gson gson = new Gson();

    /**
     * Shared by both request builders. Each one reassigns it in full before sending, so it only
     * holds the last URL built.
     */
    private String requestUrl;

    /**
     * Paging offset sent as end; a refresh sets it back to 0, and onLoadMore raises it by 15.
     */
    private int offset = 0;

    private RichTextListAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    private Footer_ListView listView;
    private TextView statusBarView, titleText;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.am);

        statusBarView = (TextView) findViewById(R.id.kj);
        titleText = (TextView) findViewById(R.id.ak);
        backButton = (ImageView) findViewById(R.id.c8);
        listView = (Footer_ListView) findViewById(R.id.ee);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.hz);

        CommonUtils.applyStatusBarStyle(this,
                statusBarView, getString(R.string.b8), getString(R.string.b7));

        MiStatInterface.recordPageStart(this, "系统消息");

        setupViews();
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

    public void setupViews() {
        titleText.setText("系统消息");
        backButton.setOnClickListener(this);

        adapter = new RichTextListAdapter(this);
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.ce);

        swipeRefresh.setColorSchemeResources(R.color.ez);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                adapter.clear();
                fetchMessages();
            }
        });
        // The two calls are enqueued one after the other and run independently, so their replies
        // can reach the handler in either order.
        fetchMessages();
        deleteMessages();
    }

    public void fetchMessages() {
        final String token = AppConfig.loginToken;
        final String des = Integer.toString(offset);
        final String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        final String auth = CommonUtils.randomCode(false, 32);
        // The hash input is action name, token, offset, timestamp, auth and the getUserAPIKey
        // value, matching the query values below apart from the key.
        final String open = CommonUtils.md5("getServiceMessage" + token + des + timestamp + auth + utils.getUserAPIKey(Window_service_message.this));

        requestUrl = AppConfig.apiBaseUrl + "/userapi.php";
        requestUrl += "?id=getServiceMessage";
        requestUrl += "&token=" + token;
        requestUrl += "&end=" + des;
        requestUrl += "&code=" + timestamp;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;

        sendRequest(new Request.Builder()
                .url(requestUrl)
                .build(), 1);
    }

    public void deleteMessages() {
        final String token = AppConfig.loginToken;
        final String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        final String auth = CommonUtils.randomCode(false, 32);
        // Unlike the fetch, this signature and its query carry no end offset. Only the action
        // name, token, timestamp, auth and key are hashed.
        final String open = CommonUtils.md5("deleteServiceMessage" + token + timestamp + auth + utils.getUserAPIKey(Window_service_message.this));

        requestUrl = AppConfig.apiBaseUrl + "/userapi.php";
        requestUrl += "?id=deleteServiceMessage";
        requestUrl += "&token=" + token;
        requestUrl += "&code=" + timestamp;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;

        sendRequest(new Request.Builder()
                .url(requestUrl)
                .build(), 2);
    }

    /**
     * Puts the text in the message object rather than a shared field, so the fetch and delete
     * replies each arrive with their own body.
     */
    public void sendRequest(Request request, final int what) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure stands in for the body, which the parser rejects as unreadable.
                handler.obtainMessage(what, e.toString()).sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string on the callback thread, before posting, so the
                // handler only deals with a ready string.
                handler.obtainMessage(what, response.body().string()).sendToTarget();
            }
        });
    }

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only code 1 has a case, so a code 2 reply from deleteMessages falls through and the
            // method returns false.
            switch (msg.what) {
                case 1:
                    // The spinners stop only for list replies, not for the delete reply.
                    listView.finishLoading();
                    swipeRefresh.setRefreshing(false);
                    service_message_Data jData;
                    try {
                        jData = gson.fromJson((String) msg.obj, service_message_Data.class);
                        // A null parse, which comes from an empty body, breaks out silently with
                        // no rows and no dialog.
                        if (jData == null) {
                            break;
                        }
                    } catch (Exception e) {
                        MessageDialog dialog = new MessageDialog(Window_service_message.this);
                        dialog.setNegativeText(null);
                        dialog.setMessage("网络好像不太通畅，请下拉刷新重试");
                        // Both buttons only dismiss the dialog, so the window stays open and a
                        // pull-to-refresh can retry.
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
                    // Reached only with a non-null jData. No msg field is checked here, unlike the
                    // other windows.
                    showMessages(jData);
                    break;
            }
            return false;
        }
    });

    public void showMessages(service_message_Data data) {
        if (data.data != null) {
            for (int i = 0; i < data.data.size(); i++) {
                // Each item is added as title, text, then time.
                adapter.addItem(data.data.get(i).title,
                        data.data.get(i).text,
                        data.data.get(i).time);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Steps forward one page of 15 before fetching the next page.
        offset += 15;
        fetchMessages();
    }
}
