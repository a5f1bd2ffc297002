package com.telvoro.fuyun;

import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telvoro.fuyun.jsonData.msgData;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.ItemListDialog;
import com.telvoro.fuyun.view.LoadingDialog2;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能：微信跳一跳窗口
 */

public class Window_wx_jump extends Activity implements View.OnClickListener{

    private LoadingDialog2 loadingDialog = new LoadingDialog2();
    private TextView statusBarView,title,score,videoLink,tutorialLink;
    private EditText session;
    private Button submitButton;
    private ImageView backButton;
    private funNa nativeKeys = new funNa();
    private Gson gson = new Gson();
    private OkHttpClient client = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    private String responseBody,url;
    private String[] scoreValues = {"520","584","634","734","927","1030","1223","1314","1388"};
    private String selectedScore = "520";



    private Handler handler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    loadingDialog.dismiss();

                    msgData data = null;
                    try {
                        data = gson.fromJson(responseBody,msgData.class);
                    }catch (Exception e){
                        Log.e("JSON",responseBody);
                        showMessage("网络好像不太通畅，获取数据失败，请重试一次");
                        return false;
                    }

                    if (data==null || data.msg==null){
                        Log.e("JSON",responseBody);
                        showMessage("网络好像不太通畅，获取冲榜数据失败，请重试一次");
                        return false;
                    }

                    //判断
                    if (data.msg.equals("true")){

                        MessageDialog msgbox = new MessageDialog(Window_wx_jump.this);
                        msgbox.setNegativeText(null);//隐藏取消
                        msgbox.setGravity(Gravity.TOP | Gravity.LEFT);//对话框排列为左上对齐
                        msgbox.setMessage(data.nr.replace("|","\n"));
                        msgbox.show(false,false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                showMessage("请注意，同一个session短时间内不要频繁冲榜，否则可能会导致封号！");
                            }
                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                    }else {
                        showMessage(data.nr);
                    }
                    break;
            }
            return false;
        }

    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at);

        //控件
        statusBarView = (TextView) findViewById(R.id.kj);
        title = (TextView) findViewById(R.id.ak);
        backButton = (ImageView) findViewById(R.id.c8);
        session = (EditText) findViewById(R.id.h_);
        score = (TextView) findViewById(R.id.ce);
        videoLink = (TextView) findViewById(R.id.js);
        tutorialLink = (TextView) findViewById(R.id.a_);
        submitButton = (Button) findViewById(R.id.be);


        //按钮点击事件
        backButton.setOnClickListener(this);
        score.setOnClickListener(this);
        videoLink.setOnClickListener(this);
        tutorialLink.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        //标题
        title.setText("跳一跳冲榜");

        //状态栏
        CommonUtils.applyStatusBarStyle(this,statusBarView,getString(R.string.b8),getString(R.string.b7));

        //统计
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(this,"跳一跳冲榜");
    }



    @Override
    protected void onResume(){
        super.onResume();

        String text = CommonUtils.getClipboardText(this);
        if (text.equals("")){return;}
        if (extractSessionId(text)!=null){
            session.setText(extractSessionId(text));
        }
    }
    @Override
    public void onClick(View v) {
        Uri uri;
        switch (v.getId()){
            case R.id.c8://返回
                finish();
                break;
            case R.id.a_://使用教程
                uri = Uri.parse("https://pan.lanzou.com/i0n76ab");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case R.id.js://视频地址
                uri = Uri.parse("http://v.youku.com/v_show/id_XMzQ2NDA5MjA2OA==.html?spm=a2h3j.8428770.3416059.1\n");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case R.id.ce://选择分数
                showScorePicker();
                break;
            case R.id.be://提交
                submit();
                break;
            default:
                break;
        }

    }
    public void showScorePicker(){
        final String scoreLabels[] = {"520分","584分","634分","734分","927分","1030分","1223分","1314分","1388分"};
        ItemListDialog dialog = new ItemListDialog(this);
        dialog.setItems(scoreLabels);
        dialog.setListener(new ItemListDialog.ItemClickListener() {
            @Override
            public void onItemSelected(Dialog dialog, int position) {
                dialog.dismiss();
                selectedScore = scoreValues[position];
                Window_wx_jump.this.score.setText("选择冲榜分数：" + scoreLabels[position]);

            }
        });
        dialog.show();

    }
    public void submit(){
        if (session.getText().toString().length()<10){
            MessageDialog msgbox = new MessageDialog(this);
            msgbox.setNegativeText(null);
            msgbox.setMessage("请输入正确的sessionid，如不会输入，请查看视频教程。");
            msgbox.show(false, false, new MessageDialog.DialogButtonListener() {
                @Override
                public void onPositiveClick(Button button, AlertDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onNegativeClick(Button button, AlertDialog dialog) {
                    dialog.dismiss();
                }
            });
        }else {

            if (extractSessionId(session.getText().toString())!=null) {
                session.setText(extractSessionId(session.getText().toString()));
            }
            loadingDialog.show(Window_wx_jump.this,false,false).setMessage("正在冲榜...");
            submitScore();
        }

    }
    public void submitScore(){
        Map<String,String> map = new HashMap();
        String session = this.session.getText().toString();
        String score = this.selectedScore;
        String token = AppConfig.loginToken;
        String time_now = Long.toString(CommonUtils.currentTimeSeconds());
        String authkey = CommonUtils.randomCode(false,32);
        StringBuilder sb = new StringBuilder();
        sb.append("setPoints").append(token).append(session).append(score).append(time_now).append(authkey).append(nativeKeys.getDApiKey(this));
        String open = CommonUtils.md5(sb.toString());
        map.put("id","setPoints");
        map.put("points",score);
        map.put("token",token);
        map.put("code",time_now);
        map.put("auth",authkey);
        map.put("open",open);


        url = AppConfig.apiBaseUrl+"d_api/wx_jump.php?";
        if (map!=null&&map.size()>0){
            for (String key : map.keySet()){
                url += key+"="+map.get(key)+"&";
            }
        }

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("session", URLEncoder.encode(session));

        FormBody body = bodyBuilder.build();
        Request request = new Request.Builder().url(url).post(body).build();

        sendRequest(request,1);
    }
    public void sendRequest(Request request, final int what){
        okhttp3.Call call_ = client.newCall(request);

        call_.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        showMessage("冲榜提交失败："+e.toString());
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                //获取返回内容
                responseBody = response.body().string();
                handler.sendEmptyMessage(what);
            }
        });

    }
    public void showMessage(String msg){
        MessageDialog msgbox = new MessageDialog(this);
        msgbox.setNegativeText(null);
        msgbox.setMessage(msg);
        msgbox.show(false, false, new MessageDialog.DialogButtonListener() {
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
    public String extractSessionId(String input) {
        String start = "session_id\":\"";
        String end = "\"";

        Pattern pattern = Pattern.compile(start + "(.*?)" + end);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }



}
