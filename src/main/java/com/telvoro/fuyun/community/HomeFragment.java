/*
 * Shows the community home screen: a list of board categories fetched with a signed GET request
 * and rendered through MessageAdapter. onActivityCreated sets up the list and its click routing,
 * then calls loadHome. sendRequest runs the call on OkHttp's background thread, stores the reply
 * text in responseBody, and posts a message to the main-thread handler. The message's what value
 * tells the handler which path to take: 1 for the first load, which builds the rows with
 * populateCategories, and 2 for a reload, which only refreshes their counts with updateHotCounts.
 * The handler reads the reply from the shared responseBody field, not from the message itself.
 * Returning from an activity with request code 16532 triggers that reload.
 */
package com.telvoro.fuyun.community;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.R;
import com.telvoro.fuyun.Window_bbs_aite;
import com.telvoro.fuyun.Window_bbs_postlist;
import com.telvoro.fuyun.Window_login;
import com.telvoro.fuyun.community.adapter.MessageAdapter;
import com.telvoro.fuyun.community.json.Home_data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;

public class HomeFragment extends Fragment {

    private String url;
    /**
     * Built with Proxy.NO_PROXY, so every request from this fragment goes direct and ignores any
     * system proxy setting.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    /**
     * Written on the OkHttp callback thread and read by the handler on the main thread. It holds
     * the last reply body, or an exception's text if the call failed.
     */
    private String responseBody;
    /**
     * Supplies the bbs key that ends every signature input. It takes the activity as an argument,
     * so signing is only done while the fragment is attached.
     */
    private funNa nativeKeys = new funNa();
    private ListView listView;
    private Gson gson = new Gson();
    private MessageAdapter messageAdapter;
    private ProgressBar loadingBar;
    /**
     * Icons for the first six categories, in the order the server returns them. populateCategories
     * uses R.drawable.g8 for index 6 and beyond.
     */
    private int[] iconIds = {
            R.drawable.gs,
            R.drawable.gt,
            R.mipmap.a,
            R.drawable.gv,
            R.drawable.gr,
            R.drawable.gu,
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.bj, container, false);
    }

    /**
     * Only request code 16532 is acted on, and any result code is accepted. It calls reloadHome,
     * which updates counts on the existing rows instead of adding rows again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 16532:
                reloadHome();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up here because getView() returns the view inflated in
        // onCreateView, which has already run by this point.
        listView = (ListView) getView().findViewById(R.id.ee);
        loadingBar = (ProgressBar) getView().findViewById(R.id.g8);
        messageAdapter = new MessageAdapter(getActivity(), listView);
        listView.setAdapter(messageAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent();
                // Positions 0 and 1 have fixed behaviour whatever the server sent at those
                // indexes. Every other position opens a board's post list.
                switch (position) {
                    case 0:
                        // A logged-out user is sent to login. The break inside the if keeps the
                        // code from falling through to Window_bbs_aite.
                        if (!AppConfig.isLoggedIn) {
                            intent.setClass(getActivity(), Window_login.class);
                            getActivity().startActivity(intent);
                            break;
                        }
                        intent.setClass(getActivity(), Window_bbs_aite.class);
                        startActivity(intent);
                        // Sets row 0's count to "0" locally once its screen is opened. The
                        // server's number only comes back with the next reloadHome.
                        messageAdapter.setCount(position, "0");
                        break;
                    case 1:
                        // Row 1 only shows a notice that the task hall is being upgraded; it opens
                        // nothing.
                        MessageDialog dialog = new MessageDialog(getActivity());
                        dialog.setTitle(null);
                        dialog.setMessage("任务大厅正在升级中，敬请期待");
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }
                        });
                        break;
                    default:
                        // Title and link travel through AppConfig fields, not intent extras. The
                        // post list fragments read boardId back when starting a new post.
                        AppConfig.boardTitle = MessageAdapter.getTitle(position);
                        AppConfig.boardId = MessageAdapter.getLink(position);
                        intent.setClass(getActivity(), Window_bbs_postlist.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        loadHome();
    }

    /**
     * Builds the signed home-data query and sends it with message code 1, so the reply goes to
     * populateCategories. The signature input is the action id, token, timestamp, random code and
     * bbs key, in that order. For example, token "t1", time "100" and code "r" give
     * md5("get_homeDatat1100r" + key). The server receives the same pieces as the token, code,
     * auth and open parameters.
     */
    public void loadHome() {
        String token = AppConfig.loginToken;
        // Seconds, not milliseconds. The same string is both signed and sent as the code
        // parameter, so they always match.
        String timeStamp = Long.toString(CommonUtils.currentTimeSeconds());
        String randomCode = CommonUtils.randomCode(false, 32);
        // Signature over the query values and the bbs key
        String proof = CommonUtils.md5("get_homeData" + token + timeStamp + randomCode + nativeKeys.getbbsKey(getActivity()));

        url = AppConfig.apiBaseUrl + "/bbs/home_api.php";
        url += "?id=get_homeData";
        url += "&token=" + token;
        url += "&code=" + timeStamp;
        url += "&auth=" + randomCode;
        url += "&open=" + proof;

        Request request = new Request.Builder().url(url).build();
        sendRequest(request, 1);
    }

    /**
     * Same signed request as loadHome. It sends message code 2, so the handler only refreshes
     * counts on rows already in the adapter and shows no dialog if the reply is bad.
     */
    public void reloadHome() {
        String token = AppConfig.loginToken;
        String timeStamp = Long.toString(CommonUtils.currentTimeSeconds());
        String randomCode = CommonUtils.randomCode(false, 32);
        String proof = CommonUtils.md5("get_homeData" + token + timeStamp + randomCode + nativeKeys.getbbsKey(getActivity()));

        url = AppConfig.apiBaseUrl + "/bbs/home_api.php";
        url += "?id=get_homeData";
        url += "&token=" + token;
        url += "&code=" + timeStamp;
        url += "&auth=" + randomCode;
        url += "&open=" + proof;

        Request request = new Request.Builder().url(url).build();
        sendRequest(request, 2);
    }

    /**
     * requestCode becomes message.what, which is how one callback serves both loadHome and
     * reloadHome. Both outcomes go through the handler because the views may only be touched on
     * the main thread.
     */
    public void sendRequest(Request request, final int requestCode) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                // The failure text stands in for the body, so the parser rejects it as a bad reply.
                responseBody = error.toString();
                handler.sendEmptyMessage(requestCode);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body. Any HTTP status, including error pages, is passed
                // on as body text, and the JSON check decides what happens next.
                responseBody = response.body().string();
                handler.sendEmptyMessage(requestCode);
            }
        });
    }

    /**
     * The handler is created on the thread that constructs the fragment. Returning false lets
     * Handler's own handleMessage run too, which does nothing by default.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    Home_data data;
                    try {
                        // Gson returns null for empty input. Treating a null object or a missing
                        // msg as a syntax error sends every unusable reply into the same catch.
                        data = gson.fromJson(responseBody, Home_data.class);
                        if (data == null || data.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception je) {
                        MessageDialog dialog = new MessageDialog(getActivity());
                        dialog.setTitle(null);
                        Log.e("JSON", responseBody);
                        // The positive button also finishes the host activity. The negative button
                        // only closes the dialog, and the loading bar stays visible.
                        dialog.setMessage("网络好像不太通畅，获取首页数据失败，请退出软件重试");
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog alertDialog) {
                                alertDialog.dismiss();
                                getActivity().finish();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }
                        });
                        break;
                    }
                    // Any msg other than "true" is ignored without a message, so the loading bar
                    // keeps showing.
                    if (data.msg.equals("true"))
                        populateCategories(data);
                    break;
                case 2:
                    Home_data data1;
                    try {
                        data1 = gson.fromJson(responseBody, Home_data.class);
                        if (data1 == null || data1.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception je) {
                        // A bad reply to a reload is dropped; the rows keep their earlier counts.
                        break;
                    }
                    if (data1.msg.equals("true"))
                        updateHotCounts(data1);
                    break;
            }
            return false;
        }
    });

    /**
     * Matches rows by index: server entry i updates adapter row i. With 8 entries and 6 rows, rows
     * 0–5 are updated and entries 6–7 are skipped. This only lines up if the server keeps the
     * order it used for the first load.
     */
    public void updateHotCounts(Home_data mData) {
        if (mData != null && mData.data != null) {
            for (int i = 0; i < mData.data.size(); i++) {
                if (i < messageAdapter.getCount())
                    messageAdapter.setCount(i, mData.data.get(i).hot_num);
            }
        }
    }

    /**
     * Appends rows without clearing the adapter. Only the first load calls this; reloads go
     * through updateHotCounts, so rows are not added twice.
     */
    public void populateCategories(Home_data mData) {
        if (mData != null && mData.data != null) {
            for (int i = 0; i < mData.data.size(); i++) {
                // With 8 categories, indexes 0–5 get iconIds[0..5] and indexes 6 and 7 get
                // R.drawable.g8.
                if (i < iconIds.length)
                    messageAdapter.addMessage(
                            iconIds[i],
                            mData.data.get(i).title,
                            mData.data.get(i).msg,
                            mData.data.get(i).hot_num,
                            mData.data.get(i).post_id
                    );
                else
                    messageAdapter.addMessage(
                            R.drawable.g8,
                            mData.data.get(i).title,
                            mData.data.get(i).msg,
                            mData.data.get(i).hot_num,
                            mData.data.get(i).post_id
                    );
            }
            // At least two categories are needed to show the list. With one entry, that row is
            // added but stays hidden behind the loading bar while the failure dialog shows.
            if (mData.data.size() > 1) {
                loadingBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                MessageDialog dialog = new MessageDialog(getActivity());
                dialog.setTitle(null);
                dialog.setMessage("获取首页数据失败，请退出软件重试");
                dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onPositiveClick(Button button, AlertDialog alertDialog) {
                        alertDialog.dismiss();
                        getActivity().finish();
                    }

                    @Override
                    public void onNegativeClick(Button button, AlertDialog alertDialog) {
                        alertDialog.dismiss();
                    }
                });
            }
        } else {
            // Reached when the reply said "true" but had no data list. It shows the same dialog as
            // a parse failure, without clearing the title.
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setMessage("网络好像不太通畅，获取首页数据失败，请退出软件重试");
            dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                @Override
                public void onPositiveClick(Button button, AlertDialog alertDialog) {
                    alertDialog.dismiss();
                    getActivity().finish();
                }

                @Override
                public void onNegativeClick(Button button, AlertDialog alertDialog) {
                    alertDialog.dismiss();
                }
            });
        }
    }
}
