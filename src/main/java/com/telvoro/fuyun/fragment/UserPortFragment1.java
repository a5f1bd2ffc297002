/*
 * Fetches pages of image URLs from userport.php and appends them to a grid, asking for the next
 * page when the user stops scrolling at the bottom. loadPorts signs and sends one request.
 * enqueueRequest hands the reply to the handler through the shared responseBody field, and the
 * handler either calls showPorts or shows an error dialog. The scroll listener and the handler
 * share start and loading, and a failed page rolls both back. Requests here carry cation=1 and a
 * signature string that opens with "get_port1".
 */
package com.telvoro.fuyun.fragment;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.adapter.ImageGridAdapter2;
import com.telvoro.fuyun.jsonData.userPort_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;

public class UserPortFragment1 extends android.support.v4.app.Fragment {

    private GridView gridView;
    private ImageGridAdapter2 adapter;

    private OkHttpClient httpClient = new OkHttpClient().newBuilder()
            .proxy(Proxy.NO_PROXY)
            .build();
    private funNa portKeyProvider = new funNa();

    /**
     * Written on OkHttp's callback thread and read in handleMessage; it holds the reply body or,
     * after a network failure, the exception text.
     */
    private String responseBody;
    private String requestUrl;

    private com.google.gson.Gson gson = new com.google.gson.Gson();

    private ProgressBar progressBar;
    /**
     * Offset of the newest page asked for: it goes up 50 per bottom scroll and down 50 when that
     * page fails, so after pages 0 and 50 load it reads 50.
     */
    private int start;
    private int pageSize;
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.bg, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        gridView = (GridView) getView().findViewById(R.id.cr);
        progressBar = (ProgressBar) getView().findViewById(R.id.g8);

        adapter = new ImageGridAdapter2(getActivity(), gridView);
        gridView.setAdapter(adapter);

        start = 0;
        pageSize = 50;
        loadPorts(start, pageSize);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // getCount() - 1 is the last index, so with 50 items loaded this waits until
                // position 49 is on screen and scrolling has stopped.
                if (scrollState==SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                    // 已经到底了，在这里加载更多的数据
                    if(!loading){
                        start = start + 50;
                        // Set before the call so a repeated idle event at the bottom sends nothing
                        // until showPorts, or a failed page that takes start back, clears it.
                        loading = true;
                        loadPorts(start, pageSize);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
    }

    /**
     * The second argument is sent as "end", and both calls in this class pass pageSize, so the
     * second page goes out as start=50&end=50; the parameter start hides the field of that name.
     */
    public void loadPorts(int start, int endPosition){
        String token = AppConfig.loginToken;
        String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        String onceToken = CommonUtils.randomCode(false, 32);

        // MD5 of one concatenated string: for the first page it begins "get_port1" then "0" and
        // "50", followed by token, timestamp, random code and the key from portKeyProvider; token,
        // timestamp and code are also sent below as token, code and auth.
        String open = CommonUtils.md5("get_port1"+start+endPosition+token+timestamp+onceToken+portKeyProvider.getUserPortKey(getActivity()));

        requestUrl = AppConfig.apiBaseUrl + "userport.php";
        requestUrl += "?id=get_port";

        requestUrl += "&cation=1";
        requestUrl += "&start=" + start;
        requestUrl += "&end=" + endPosition;
        requestUrl += "&token=" + token;
        requestUrl += "&code=" + timestamp;
        requestUrl += "&auth=" + onceToken;
        requestUrl += "&open=" + open;

        Request request = new Request.Builder().url(requestUrl).build();
        enqueueRequest(request, 1);
    }

    /**
     * Both callbacks write responseBody and then post what, so a reply and a network failure reach
     * the same parsing code; the HTTP status is not looked at.
     */
    public void enqueueRequest(Request request, final int what){
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                responseBody = e.toString();
                handler.sendEmptyMessage(what);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                responseBody = response.body().string();
                handler.sendEmptyMessage(what);
            }
        });
    }

    /**
     * Built without a Looper, so it runs on the looper of the thread that creates the fragment
     * rather than OkHttp's thread; the dialogs and adapter calls below rely on that.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message){
            if (getActivity() == null) return;
            switch (message.what){
                case 1:
                    userPort_Data new_portData;
                    try {
                        new_portData = gson.fromJson(responseBody, userPort_Data.class);
                        // A null result or a missing msg becomes an exception, so it takes the
                        // same error path as malformed JSON.
                        if (new_portData == null || new_portData.msg == null) throw new com.google.gson.JsonSyntaxException("empty reply");
                    }catch (Exception e){
                        MessageDialog errorGetPortData = new MessageDialog(getActivity());
                        errorGetPortData.setIcon(0);
                        errorGetPortData.setTitle("发生错误");
                        errorGetPortData.setMessage("网络好像不太通畅，获取头像数据失败，请稍后重试一次");
                        errorGetPortData.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button b, AlertDialog d) {
                                d.dismiss();
                                // The positive button dismisses and calls finish() on the activity. The
                                // negative button only dismisses.
                                getActivity().finish();
                                System.gc();
                            }

                            @Override
                            public void onNegativeClick(Button b, AlertDialog d) {
                                d.dismiss();
                            }
                        });
                        // Rolling start back makes the next bottom scroll ask for the same page: a
                        // page at 100 that fails sets start to 50, so the next request is 100
                        // again; a failed first page takes it to -50, so the next request is 0.
                        loading = false;
                        start -= 50;
                        break;
                    }

                    if(new_portData.msg.equals("true")){

                        // A successful reply with no data list only shows a toast; start and
                        // loading stay as they are, so after a scroll-triggered page like this
                        // loading remains true and no later page is requested.
                        if(new_portData.data == null){
                            Toast.makeText(getActivity(), "没有更多头像啦", Toast.LENGTH_SHORT).show();
                        }else {
                            showPorts(new_portData);
                        }
                    }else{
                        loading = false;
                        start -= 50;
                        MessageDialog errorGetPortData = new MessageDialog(getActivity());
                        errorGetPortData.setIcon(0);
                        errorGetPortData.setTitle("发生错误");
                        errorGetPortData.setMessage(new_portData.nr);
                        errorGetPortData.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button b, AlertDialog d) {
                                d.dismiss();
                                getActivity().finish();
                                System.gc();
                            }

                            @Override
                            public void onNegativeClick(Button b, AlertDialog d) {
                                d.dismiss();
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Needs data to be non-null, which the handler checks first; URLs are appended after those
     * already shown, and an empty list adds nothing but still clears loading.
     */
    public void showPorts(userPort_Data new_portData){
        progressBar.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        for(int i=0;i<new_portData.data.size();i++){
            adapter.addItem(new_portData.data.get(i).url);
        }

        loading = false;
    }
}
