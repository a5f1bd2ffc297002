/*
 * Lists board type 5 posts, newest first, in pages of 30, with pull-to-refresh, load-more at the
 * list footer, and a button to write a new post. loadPosts signs and sends a GET for the window
 * set by offset and pageSize. sendRequest's callback stores the reply in responseBody and posts
 * message 1 to the main-thread handler, which checks it and passes good pages to showPosts. offset
 * and refreshRequested record what the last request was for: a swipe resets offset to 0 and asks
 * for the adapter to be cleared, while onLoadMore moves offset forward and appends. hasLoaded
 * decides whether an empty reply shows the empty layout.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.R;
import com.telvoro.fuyun.Window_bbs_new;
import com.telvoro.fuyun.community.adapter.ThreadAdapter;
import com.telvoro.fuyun.community.json.Postlist_data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.CircleImageView;
import com.telvoro.fuyun.view.Footer_ListView;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;

public class PostlistTypeFiveFragment extends Fragment implements
        View.OnClickListener,
        Footer_ListView.OnLoadMoreListener {

    private String url;
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    private String responseBody;
    private funNa nativeKeys = new funNa();
    private Footer_ListView listView;
    private Gson gson = new Gson();
    private ThreadAdapter threadAdapter;
    private ProgressBar loadingBar;
    private LinearLayout emptyLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Index of the first post to request: 0, then 30, 60 and so on. It is sent as start.
     */
    private int offset = 0;
    /**
     * Sent as end but never changes, so each request asks for 30 posts starting at offset. For
     * example, the second page is start=30 and end=30.
     */
    private int pageSize = 30;
    private CircleImageView newPostButton;
    /**
     * Set to true by the first non-empty page and never reset here. After that, empty replies
     * leave the list as it is, even after a refresh.
     */
    private boolean hasLoaded = false;
    /**
     * True only after a swipe. It tells the handler to clear the adapter before adding the reply.
     * onLoadMore sets it back to false.
     */
    private boolean refreshRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bk, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (Footer_ListView) getView().findViewById(R.id.ee);
        loadingBar = (ProgressBar) getView().findViewById(R.id.g8);
        emptyLayout = (LinearLayout) getView().findViewById(R.id.fq);
        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.hz);
        newPostButton = (CircleImageView) getView().findViewById(R.id.fj);
        threadAdapter = new ThreadAdapter(getActivity(), listView);
        listView.setAdapter(threadAdapter);
        // Registers onLoadMore for the footer. The handler calls finishLoading on every reply so
        // the footer leaves its loading state even on errors.
        listView.setListener(this);
        listView.setLoadingView(R.layout.ce);
        newPostButton.setOnClickListener(this);

        refreshLayout.setColorSchemeResources(R.color.ez);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets offset before building the request so the first page is fetched. The old
                // rows stay until a valid reply arrives.
                offset = 0;
                refreshRequested = true;
                loadPosts();
            }
        });

        loadPosts();
    }

    /**
     * The signature covers "postlist5", "new", start, end, timestamp, random code and bbs key, in
     * that order. The query sends id and t_type separately, and the empty p_type is not signed. At
     * offset 30 the input begins with "postlist5new3030".
     */
    public void loadPosts() {
        String start = Integer.toString(offset);
        String end = Integer.toString(pageSize);

        String timeStamp = Long.toString(CommonUtils.currentTimeSeconds());
        String randomCode = CommonUtils.randomCode(false, 32);
        // Signature over the query values and the bbs key
        String proof = CommonUtils.md5("postlist5" + "new" + start + end + timeStamp + randomCode + nativeKeys.getbbsKey(getActivity()));

        url = AppConfig.apiBaseUrl + "/bbs/tie_list.php";
        url += "?id=" + "postlist";
        url += "&t_type=" + 5;
        url += "&p_type=";
        url += "&ishot=" + "new";
        url += "&start=" + start;
        url += "&end=" + end;
        url += "&code=" + timeStamp;
        url += "&auth=" + randomCode;
        url += "&open=" + proof;
        Request request = new Request.Builder().url(url).build();
        sendRequest(request, 1);
    }

    /**
     * Uses the no-argument constructor, so it is bound to the looper of the thread that creates
     * the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // Called first so the footer's loading state ends on every path below,
                    // including failures.
                    listView.finishLoading();
                    Postlist_data data;
                    try {
                        data = gson.fromJson(responseBody, Postlist_data.class);
                        if (data == null || data.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception je) {
                        // Stops both spinners and shows the list as it stands, so posts already
                        // loaded stay visible under the retry message.
                        refreshLayout.setRefreshing(false);
                        loadingBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        MessageDialog dialog = new MessageDialog(getActivity());
                        dialog.setTitle(null);
                        dialog.setMessage("网络好像不太通畅，请下拉刷新重试");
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
                    }
                    // The server declined the request. Its own text in nr is shown as the message.
                    if (!data.msg.equals("true")) {
                        loadingBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        listView.setVisibility(View.VISIBLE);
                        MessageDialog dialog = new MessageDialog(getActivity());
                        dialog.setTitle(null);
                        dialog.setMessage(data.nr);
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
                    }
                    // No list in a successful reply. The empty layout appears only if nothing has
                    // ever been shown, and only then does a refresh clear the adapter.
                    if (data.data == null) {
                        loadingBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        if (!hasLoaded) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            if (refreshRequested) {
                                threadAdapter.clear();
                            }
                        }
                        break;
                    }
                    // Clearing waits for a valid reply, so a failed refresh keeps the old list.
                    if (refreshRequested) {
                        threadAdapter.clear();
                    }
                    showPosts(data);
                    break;
            }
        }
    };

    public void sendRequest(Request request, final int requestCode) {
        httpClient.newCall(request).enqueue(new Callback() {
            // A failed call posts its error text as the body, which the parser rejects as a bad reply.
            @Override
            public void onFailure(Call call, IOException error) {
                responseBody = error.toString();
                handler.sendEmptyMessage(requestCode);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseBody = response.body().string();
                handler.sendEmptyMessage(requestCode);
            }
        });
    }

    /**
     * Appends each entry in server order after the current rows. The handler has already checked
     * that results.data is not null.
     */
    public void showPosts(Postlist_data results) {
        refreshLayout.setRefreshing(false);
        for (int i = 0; i < results.data.size(); i++) {
            threadAdapter.addThread(
                    results.data.get(i).tid,
                    results.data.get(i).title,
                    results.data.get(i).text,
                    results.data.get(i).usertxUrl,
                    results.data.get(i).username,
                    results.data.get(i).t_lll,
                    results.data.get(i).t_pll,
                    results.data.get(i).time,
                    results.data.get(i).images
            );
        }
        // An empty page, such as load-more past the last post, leaves the current rows and only
        // hides the loading bar.
        if (results.data.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            hasLoaded = true;
        } else {
            loadingBar.setVisibility(View.GONE);
            if (!hasLoaded) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the new-post button R.id.fj is handled; other views fall to default and nothing
     * happens.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fj:
                Intent intent = new Intent();
                intent.setClass(getActivity(), Window_bbs_new.class);
                // Passes the key that HomeFragment stored in AppConfig.boardId when this category
                // was opened.
                intent.putExtra("lid", AppConfig.boardId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the window forward by one page and appends. For example, offset goes from 0 to 30, and
     * the request sends start=30, end=30.
     */
    @Override
    public void onLoadMore() {
        offset += pageSize;
        refreshRequested = false;
        loadPosts();
    }
}
