/*
 * Shows a paged list of the newest forum posts, with pull-to-refresh and load-more at the list
 * footer. loadPosts signs and sends a GET with ishot=new and p_type=1, built from offset and
 * pageSize. enqueueRequest keeps the reply in responseBody and posts message 1 to handler. The
 * handler parses it into Postlist_data and shows a dialog, the empty view, or the rows through
 * showPosts. offset, pullRefreshing and hasData carry state across requests: a refresh restarts at
 * 0 and replaces rows, while a load-more advances and appends.
 */
package com.telvoro.fuyun.ui;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.AlertDialog;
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
import com.telvoro.fuyun.community.json.Postlist_data;
import com.telvoro.fuyun.post.adapter.TieListAdapter;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.Footer_ListView;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;

public class NewPostListFragment extends Fragment implements Footer_ListView.OnLoadMoreListener {
    private OkHttpClient httpClient;
    private String requestUrl;
    private funNa keyProvider;
    private Gson jsonParser;
    private Footer_ListView listView;
    private TieListAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout emptyView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Index of the first post requested, sent as start; set to 0 by pull refresh and raised by
     * pageSize per load-more, so after one load-more it is 30.
     */
    private int offset = 0;
    /**
     * Sent as end, so the server reads it as a count. onLoadMore steps offset by it.
     */
    private int pageSize = 30;
    /**
     * Set once a page adds rows and never reset; while true, empty pages do not bring back the
     * empty view.
     */
    private boolean hasData = false;
    /**
     * Decides whether the adapter is cleared before new rows are added: true after a pull refresh,
     * false after a load-more.
     */
    private boolean pullRefreshing = false;

    /**
     * Filled on the OkHttp worker thread and consumed by the handler; holds the reply body or the
     * exception text.
     */
    private String responseBody;

    /**
     * Fragments need a public no-argument constructor for framework recreation; Proxy.NO_PROXY
     * makes requests ignore any system proxy.
     */
    public NewPostListFragment() {
        httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
        keyProvider = new funNa();
        jsonParser = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_post_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here, after onCreateView has created them.
        listView = (Footer_ListView) getView().findViewById(R.id.post_list_view);
        progressBar = (ProgressBar) getView().findViewById(R.id.post_list_progress);
        emptyView = (LinearLayout) getView().findViewById(R.id.post_list_empty);
        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.post_list_refresh);

        adapter = new TieListAdapter(getActivity(), listView);
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.list_footer_loading);
        refreshLayout.setColorSchemeResources(R.color.refresh_color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                pullRefreshing = true;
                loadPosts();
            }
        });

        // The initial load uses offset 0 with pullRefreshing false, so it appends to the empty
        // adapter.
        loadPosts();
    }

    public void loadPosts() {
        String boardId = AppConfig.boardId;
        String offsetStr = Integer.toString(offset);
        String countStr = Integer.toString(pageSize);
        String epoch = Long.toString(CommonUtils.currentTimeSeconds());
        String rand = CommonUtils.randomCode(false, 32);
        // Signature over the request parameters and the forum key
        String fp = CommonUtils.md5("postlist" + boardId + "new1" + offsetStr + countStr + epoch + rand + keyProvider.getbbsKey(getActivity()));

        // Rebuilt on every call; offset 60 gives start=60&end=30.
        requestUrl = AppConfig.apiBaseUrl + "/bbs/tie_list.php";
        requestUrl += "?id=postlist";
        requestUrl += "&ishot=new";
        requestUrl += "&t_type=" + boardId;
        requestUrl += "&p_type=1";
        requestUrl += "&start=" + offsetStr;
        requestUrl += "&end=" + countStr;
        requestUrl += "&code=" + epoch;
        requestUrl += "&auth=" + rand;
        requestUrl += "&open=" + fp;

        // The handler only acts on type 1.
        enqueueRequest(new Request.Builder().url(requestUrl).build(), 1);
    }

    /**
     * The callback runs on an OkHttp worker thread. The body is read there and the UI work is
     * posted to the handler. On failure the error text is posted as the body, which the parser rejects.
     */
    public void enqueueRequest(Request request, final int type) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responseBody = e.toString();
                handler.sendEmptyMessage(type);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Called for any HTTP status, so an error page body also reaches the parser.
                responseBody = response.body().string();
                handler.sendEmptyMessage(type);
            }
        });
    }

    /**
     * Created without a Looper, so it binds to the looper of the constructing thread, and the UI
     * updates run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Stops the footer loading view before any branch, so it never stays spinning.
                    listView.finishLoading();
                    Postlist_data parseResult = null;

                    try {
                        parseResult = jsonParser.fromJson(responseBody, Postlist_data.class);
                        // An empty body makes Gson return null; that result, or one without msg,
                        // is handled as a parse failure.
                        if (parseResult == null || parseResult.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception ex) {
                        refreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        MessageDialog errDialog = new MessageDialog(getActivity());
                        errDialog.setNegativeText(null);
                        errDialog.setMessage("网络好像不太通畅，请下拉刷新重试");
                        errDialog.show(false, false, new MessageDialog.DialogButtonListener() {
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

                    // msg other than "true" means the server refused the request, and nr supplies
                    // the message text.
                    if (!parseResult.msg.equals("true")) {
                        progressBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        listView.setVisibility(View.VISIBLE);

                        MessageDialog errDialog = new MessageDialog(getActivity());
                        errDialog.setNegativeText(null);
                        errDialog.setMessage(parseResult.nr);
                        errDialog.show(false, false, new MessageDialog.DialogButtonListener() {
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

                    // A missing data array keeps the existing rows once hasData is set; before
                    // that it shows the empty view, and a refresh clears the adapter.
                    if (parseResult.data == null) {
                        progressBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        if (!hasData) {
                            emptyView.setVisibility(View.VISIBLE);

                            if (pullRefreshing) {
                                adapter.clearItems();
                            }
                        }
                    } else {
                        // Clearing first makes a refresh replace the rows rather than append
                        // duplicates.
                        if (pullRefreshing) {
                            adapter.clearItems();
                        }

                        showPosts(parseResult);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Appends every returned post to the adapter in order; when rows arrived it shows the list and
     * sets hasData, and otherwise it shows the empty view only if no page ever had rows.
     */
    public void showPosts(Postlist_data dataObj) {
        refreshLayout.setRefreshing(false);

        for (int i = 0; i < dataObj.data.size(); i++) {
            adapter.addItem(dataObj.data.get(i).tid,
                    dataObj.data.get(i).title,
                    dataObj.data.get(i).text,
                    dataObj.data.get(i).usertxUrl,
                    dataObj.data.get(i).username,
                    dataObj.data.get(i).t_lll,
                    dataObj.data.get(i).t_pll,
                    dataObj.data.get(i).time,
                    dataObj.data.get(i).images);
        }

        if (dataObj.data.size() > 0) {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            hasData = true;
        } else {
            progressBar.setVisibility(View.GONE);
            if (!hasData) emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore() {
        // With pageSize 30, offset moves from 30 to 60.
        offset += pageSize;
        // A further page is appended, the list is not cleared
        pullRefreshing = false;
        loadPosts();
    }
}
