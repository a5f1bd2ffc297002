/*
 * Loads a paged list of messages titled "@我的消息" from the server and lets the user open, report or
 * copy each one. initList sets up the list, its item menus and pull-to-refresh, then queues a
 * delete request and the first page load. loadList, requestDeleteAite and reportPost each build a
 * signed GET URL and pass it to sendRequest, which runs it on OkHttp and posts the reply to
 * messageHandler tagged with its request type. On the UI thread the handler parses list replies
 * into the adapter and report replies into a toast. Paging and refresh share pageOffset: load-more
 * adds 15, and refresh resets it to zero after emptying the adapter.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.adapter.MessageAdapter;
import com.telvoro.fuyun.jsonData.aite_Data;
import com.telvoro.fuyun.jsonData.msgData;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.Footer_ListView;
import com.telvoro.fuyun.view.MessageDialog;
import com.telvoro.fuyun.view.SelectListDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class Window_bbs_aite extends Activity implements View.OnClickListener, Footer_ListView.OnLoadMoreListener {
    private TextView titleView, statusBarView;
    private ImageView backButton, settingButton;
    private Footer_ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private MessageAdapter adapter;
    /**
     * All three request kinds share one client, and Proxy.NO_PROXY makes it bypass any system
     * proxy.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    /**
     * Supplies the secret that is hashed into each signature but never sent: the bbs key for list
     * and report, the user API key for delete.
     */
    private funNa keyStore = new funNa();
    private Gson jsonParser = new Gson();
    /**
     * Body of the message being handled. Each request passes its own body in Message.obj, so
     * the delete and list replies that arrive together are not mixed up.
     */
    private String responseBody;
    /**
     * Each request method rebuilds this from scratch and hands it to sendRequest at once, so it
     * only ever holds the last URL built.
     */
    private String requestUrl;
    /**
     * Sent as the "end" parameter; starts at 0, grows by 15 on each load-more, and goes back to 0
     * on refresh.
     */
    private int pageOffset = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        // Every view is looked up before initList runs, because initList uses all of them.
        super.onCreate(bundle);
        setContentView(R.layout.a1);
        statusBarView = (TextView) findViewById(R.id.kj);
        titleView = (TextView) findViewById(R.id.ak);
        backButton = (ImageView) findViewById(R.id.c8);
        settingButton = (ImageView) findViewById(R.id.hx);
        listView = (Footer_ListView) findViewById(R.id.ee);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.hz);
        CommonUtils.applyStatusBarStyle(this, statusBarView, this.getString(R.string.b8), this.getString(R.string.b7));
        // A page start is recorded only here, so returning to this activity after onPause records
        // an end without a new start.
        MiStatInterface.recordPageStart(this, "@我的消息");
        initList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    public void initList() {
        titleView.setText("@我的消息");
        backButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        settingButton.setImageResource(R.drawable.gq);
        adapter = new MessageAdapter(this);
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.ce);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<String> itemList = new ArrayList<>();
                Intent intent = new Intent();
                // Type "1" items get a three-choice menu; any other type opens the post detail
                // screen at once.
                if (adapter.getType(position).equals("1")) {
                    itemList.add("查看原帖");
                    itemList.add("举报");
                    itemList.add("复制评论内容");
                    new SelectListDialog(Window_bbs_aite.this).setListener(new SelectListDialog.ItemChooseListener() {
                        @Override
                        public void onItemChosen(AlertDialog alert, int itemIndex) {
                            switch (itemIndex) {
                                case 0:
                                    alert.dismiss();
                                    intent.setClass(Window_bbs_aite.this, Window_bbs_tie_detailed.class);
                                    // The detail screen gets its "tid" from getSubtitle, while
                                    // reporting uses getTopic for the same position.
                                    intent.putExtra("tid", adapter.getSubtitle(position));
                                    startActivity(intent);
                                    break;
                                case 1:
                                    alert.dismiss();
                                    MessageDialog messageDialog = new MessageDialog(Window_bbs_aite.this);
                                    messageDialog.setTitle("违规举报");
                                    messageDialog.setNegativeText("取消");
                                    messageDialog.setGravity(Gravity.TOP | Gravity.LEFT);
                                    messageDialog.setMessage("回复内容涉及以下可举报:\n1.违反法律\n2.宣传广告\n3.语言攻击\n4.诈骗\n5.刷屏\n恶意举报将封号处理");
                                    messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onPositiveClick(Button btn, AlertDialog alert) {
                                            // When not logged in, nothing happens and the report
                                            // dialog stays open.
                                            if (AppConfig.isLoggedIn) {
                                                alert.dismiss();
                                                Toast.makeText(Window_bbs_aite.this, "举报中...", Toast.LENGTH_SHORT).show();
                                                reportPost(adapter.getTopic(position));
                                            }
                                        }

                                        @Override
                                        public void onNegativeClick(Button btn, AlertDialog alert) {
                                            alert.dismiss();
                                        }
                                    });
                                    break;
                                case 2:
                                    alert.dismiss();
                                    CommonUtils.copyToClipboard(Window_bbs_aite.this, adapter.getText(position));
                                    Toast.makeText(Window_bbs_aite.this, "内容已复制", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }).showList(itemList, true, true);
                } else {
                    intent.setClass(Window_bbs_aite.this, Window_bbs_tie_detailed.class);
                    intent.putExtra("tid", adapter.getSubtitle(position));
                    startActivity(intent);
                }
            }
        });
        refreshLayout.setColorSchemeResources(R.color.ez);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The offset is reset and the adapter cleared before loading, because addItems
                // only appends; otherwise page one would be added after the old rows.
                pageOffset = 0;
                adapter.clear();
                loadList();
            }
        });
        // Both requests are queued one after the other without waiting, so their replies can reach
        // the handler in either order.
        requestDeleteAite();
        loadList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.c8:
                finish();
                break;
            case R.id.hx:
                Intent intent = new Intent();
                intent.setClass(this, Window_push_setting.class);
                startActivity(intent);
                break;
        }
    }

    public void loadList() {
        String openKey, offsetStr, timeStr;
        String token = AppConfig.loginToken;
        offsetStr = Integer.toString(pageOffset);
        timeStr = Long.toString(CommonUtils.currentTimeSeconds());
        // The 32-character random value is sent as "auth" and also hashed, so two requests made in
        // the same second still get different signatures.
        String authKey = CommonUtils.randomCode(false, 32);
        // The hash input is the action name, then the token, offset and time sent in the query,
        // then the random value, then the secret key. For example, on the third page this is
        // md5("getContext" + token + "30" + time + auth + key).
        openKey = CommonUtils.md5("getContext" + token + offsetStr + timeStr + authKey + keyStore.getbbsKey(this));
        requestUrl = AppConfig.apiBaseUrl + "/bbs/aite_listapi.php";
        requestUrl = requestUrl + "?id=" + "getContext";
        requestUrl = requestUrl + "&token=" + token;
        requestUrl = requestUrl + "&end=" + offsetStr;
        requestUrl = requestUrl + "&code=" + timeStr;
        requestUrl = requestUrl + "&auth=" + authKey;
        requestUrl = requestUrl + "&open=" + openKey;
        sendRequest(new Request.Builder()
                .url(requestUrl).build(), 1);
    }

    /**
     * Uses the same signing scheme as loadList, but with no offset, the user API key and the
     * userapi.php endpoint.
     */
    public void requestDeleteAite() {
        String openKey, timeStr;
        String token = AppConfig.loginToken;
        timeStr = Long.toString(CommonUtils.currentTimeSeconds());
        String authKey = CommonUtils.randomCode(false, 32);
        openKey = CommonUtils.md5("deleteAite" + token + timeStr + authKey + keyStore.getUserAPIKey(this));
        requestUrl = AppConfig.apiBaseUrl + "/userapi.php";
        requestUrl = requestUrl + "?id=deleteAite";
        requestUrl = requestUrl + "&token=" + token;
        requestUrl = requestUrl + "&code=" + timeStr;
        requestUrl = requestUrl + "&auth=" + authKey;
        requestUrl = requestUrl + "&open=" + openKey;
        sendRequest(new Request.Builder()
                .url(requestUrl).build(), 2);
    }

    public void reportPost(String topicId) {
        String openKey, timeStr;
        String token = AppConfig.loginToken;
        timeStr = Long.toString(CommonUtils.currentTimeSeconds());
        String authKey = CommonUtils.randomCode(false, 32);
        // The topic id and a literal "2" go between the action name and the token; the same "2" is
        // sent as the cation parameter.
        openKey = CommonUtils.md5("report" + topicId + "2" + token + timeStr + authKey + keyStore.getbbsKey(this));


        requestUrl = AppConfig.apiBaseUrl + "/bbs/jubao_api.php";
        requestUrl = requestUrl + "?id=report";
        requestUrl = requestUrl + "&sid=" + topicId;
        requestUrl = requestUrl + "&cation=2";
        requestUrl = requestUrl + "&token=" + token;
        requestUrl = requestUrl + "&code=" + timeStr;
        requestUrl = requestUrl + "&auth=" + authKey;
        requestUrl = requestUrl + "&open=" + openKey;

        sendRequest(new Request.Builder()
                .url(requestUrl).build(), 3);
    }

    public void sendRequest(Request request, final int type) {
        // enqueue runs the call on an OkHttp worker thread, so this method returns at once and the
        // result only comes back through messageHandler.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure text stands in for the body, so the parser rejects it as a bad reply.
                messageHandler.sendMessage(messageHandler.obtainMessage(type, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on the OkHttp worker thread. The body goes in message.obj, and
                // the request type is passed as message.what so the UI thread can pick the parser:
                // 1 is the list, 2 is delete, 3 is report.
                String body = response.body().string();
                messageHandler.sendMessage(messageHandler.obtainMessage(type, body));
            }
        });
    }

    /**
     * The Handler is created on the UI thread with this activity, so the parsing and dialogs below
     * run there, where touching views is allowed.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Overwritten by every message, whatever its type, before the switch picks a branch.
            responseBody = (String) message.obj;
            switch (message.what) {
                case 1:
                    // The footer spinner and refresh indicator are stopped before parsing, so they
                    // end on every outcome, including errors.
                    listView.finishLoading();
                    refreshLayout.setRefreshing(false);
                    aite_Data data = null;
                    try {
                        data = jsonParser.fromJson(responseBody, aite_Data.class);
                        // Gson gives null for an empty body; that case ends quietly with no dialog
                        // and no new rows.
                        if (data == null) {
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("JSON", responseBody);
                        MessageDialog messageDialog = new MessageDialog(Window_bbs_aite.this);
                        messageDialog.setNegativeText(null);
                        messageDialog.setMessage("网络好像不太通畅，请下拉刷新重试");
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button btn, AlertDialog alert) {
                                alert.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button btn, AlertDialog alert) {
                                alert.dismiss();
                            }
                        });
                        break;
                    }
                    // When the server sets msg to false, its nr text is shown in a dialog and no
                    // rows are added.
                    if (!data.msg) {
                        MessageDialog messageDialog = new MessageDialog(Window_bbs_aite.this);
                        messageDialog.setNegativeText(null);
                        messageDialog.setMessage(data.nr);
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button btn, AlertDialog alert) {
                                alert.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button btn, AlertDialog alert) {
                                alert.dismiss();
                            }
                        });
                        break;
                    }
                    addItems(data);
                    break;
                case 3:
                    msgData data3 = null;
                    try {
                        data3 = jsonParser.fromJson(responseBody, msgData.class);
                        // A null reply or a missing nr is thrown on purpose, so it shares the
                        // catch block's failure toast instead of showing an empty toast.
                        if (data3 == null || data3.nr == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        Toast.makeText(Window_bbs_aite.this, "举报失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Toast.makeText(Window_bbs_aite.this, data3.nr, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage after this callback.
            return false;
        }
    });

    /**
     * Appends each entry to the adapter in server order, passing nine fields per entry; a null
     * data list adds nothing, and existing rows are never removed here.
     */
    public void addItems(aite_Data input) {
        if (input.data != null) {
            for (int i = 0; i < input.data.size(); i++) {
                adapter.addMessage(input.data.get(i).type, input.data.get(i).userid, input.data.get(i).username,
                        input.data.get(i).usertxUrl, input.data.get(i).text, input.data.get(i).tid,
                        input.data.get(i).hid, input.data.get(i).time,
                        input.data.get(i).title);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Each load-more asks for the next block of 15, so the first two calls send end=15 and
        // then end=30; the new rows are appended after the ones already shown.
        pageOffset += 15;
        loadList();
    }
}
