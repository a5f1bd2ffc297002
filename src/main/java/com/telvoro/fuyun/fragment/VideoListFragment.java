/*
 * Pages through a server-side video list 50 entries at a time into a ListView. requestPage builds
 * a signed GET URL, and enqueueRequest runs it on an OkHttp worker thread, which stores the reply
 * text in the shared responseBody field and posts message 1 to handler. handleMessage parses that
 * text with Gson into dynamic_Data and then appends rows, reports the end of the list or shows an
 * error dialog. The scroll listener asks for the next page when the list settles at its last row,
 * and the loading flag and pageStart are shared between these steps.
 */
package com.telvoro.fuyun.fragment;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.adapter.VideoListAdapter;
import com.telvoro.fuyun.jsonData.dynamic_Data;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;

public class VideoListFragment extends Fragment {
    private ListView listView;
    private OkHttpClient client = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    private VideoListAdapter adapter;
    private com.google.gson.Gson gson = new com.google.gson.Gson();
    private String responseBody, requestUrl;
    private int pageStart, pageSize;
    private boolean loading = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this fragment, so
     * handleMessage can touch views, which the OkHttp callbacks cannot.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // After a network failure this holds the exception text, which fails to parse
                    // and lands in the catch below.
                    Log.e("源码", responseBody);

                    dynamic_Data videoPage;
                    try {
                        // If parsing fails, an error dialog is shown and the loop breaks before
                        // videoPage is used; OK finishes the activity.
                        videoPage = gson.fromJson(responseBody, dynamic_Data.class);
                        // Gson returns null for an empty body. Throwing here sends that case, and
                        // a reply without msg, to the same error dialog.
                        if (videoPage == null || videoPage.msg == null) throw new com.google.gson.JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        MessageDialog dialog = new MessageDialog(getActivity());
                        dialog.setNegativeText(null);

                        dialog.setTitle("发生错误");
                        dialog.setMessage("网络好像不太通畅，获取头像数据失败，请稍后重试一次");
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button btnPositive, AlertDialog alertDialog) {
                                alertDialog.dismiss();
                                VideoListFragment.this.getActivity().finish();
                                System.gc();
                            }

                            @Override
                            public void onNegativeClick(Button btnNegative, AlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }
                        });
                        loading = false;
                        // Takes back the step the scroll listener added: 50 goes back to 0, so the
                        // next scroll asks for 50 again. On the first page it goes from 0 to -50,
                        // and the next scroll lands on 0.
                        pageStart -= 50;
                        break;
                    }

                    if (videoPage.msg.equals("true")) {
                        // A successful reply with no data marks the end of the list. A toast shows
                        // and loading stays true, so later scrolls send no more requests.
                        if (videoPage.data != null) {
                            appendItems(videoPage);
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            try {
                                // Any exception from showing the toast or hiding the progress bar
                                // is swallowed.
                                Toast.makeText(getActivity(), "没有更多视频啦", Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                            } catch (Exception e) {

                            }

                        }
                    } else {
                        loading = false;
                        pageStart -= 50;
                        MessageDialog dialog = new MessageDialog(getActivity());
                        dialog.setNegativeText(null);

                        // Any msg other than "true" shows the server's nr text, and OK finishes
                        // the host activity.
                        dialog.setMessage(videoPage.nr);
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button btnPositive, AlertDialog alertDialog) {
                                alertDialog.dismiss();
                                VideoListFragment.this.getActivity().finish();
                            }

                            @Override
                            public void onNegativeClick(Button btnNegative, AlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }
                        });
                    }
                    break;
            }
        }
    };
    private ProgressBar progressBar;
    private funNa helper = new funNa();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc, container, false);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        listView = (ListView) getView().findViewById(R.id.ee);
        progressBar = (ProgressBar) getView().findViewById(R.id.g8);

        adapter = new VideoListAdapter(getActivity(), listView);
        listView.setAdapter(adapter);

        // pageSize has to stay equal to the fixed step of 50 used by the scroll listener and the
        // error paths, or pages would overlap or skip.
        pageStart = 0;
        pageSize = 50;

        requestPage(pageStart, pageSize);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Fires only once scrolling has stopped with the final row in view.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        // loading lets only one page request run at a time; appendItems clears it,
                        // and a failed page clears it and takes pageStart back.
                        if (!loading) {
                            pageStart += 50;
                            loading = true;
                            requestPage(pageStart, pageSize);
                        }
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void requestPage(int start, int end) {
        String appToken = AppConfig.loginToken;
        String timeStamp = Long.toString(CommonUtils.currentTimeSeconds());
        String randomString = CommonUtils.randomCode(false, 32);
        // The signature is the MD5 of these values joined with no separators, in this order; for
        // start 50 and end 50 the text begins "get_dynamic5050".
        String finalSignature = CommonUtils.md5("get_dynamic" + start + end + appToken + timeStamp + randomString + helper.getUserPortKey(getActivity()));

        // code carries the timestamp in seconds, auth the random string from randomCode, and open
        // the signature.
        requestUrl = AppConfig.apiBaseUrl + "dynamic.php";
        requestUrl += "?id=get_dynamic";
        requestUrl += "&start=" + start;
        requestUrl += "&end=" + end;
        requestUrl += "&token=" + appToken;
        requestUrl += "&code=" + timeStamp;
        requestUrl += "&auth=" + randomString;
        requestUrl += "&open=" + finalSignature;

        Request requestData = new Request.Builder()
                .url(requestUrl)
                .build();

        enqueueRequest(requestData, 1);
    }

    public void enqueueRequest(Request request, final int what) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Both callbacks run on an OkHttp worker thread and only store text and post a
                // message, so failures go through the same parse path as replies.
                responseBody = e.toString();
                handler.sendEmptyMessage(what);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // string() reads the whole body into memory. A non-2xx reply is handled like any
                // other and left to the parser.
                responseBody = response.body().string();
                handler.sendEmptyMessage(what);
            }
        });
    }

    public void appendItems(dynamic_Data data) {
        for (int i = 0; i < data.data.size(); i++) {
            adapter.addItem(data.data.get(i).url, data.data.get(i).md5, data.data.get(i).suolue_time, data.data.get(i).filesize);
        }
        // loading is cleared only after the rows are added, which lets the scroll listener ask for
        // the next page.
        loading = false;
    }
}
