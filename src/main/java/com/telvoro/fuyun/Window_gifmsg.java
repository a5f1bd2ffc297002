package com.telvoro.fuyun;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvoro.fuyun.adapter.CommentAdapter2;
import com.telvoro.fuyun.jsonData.gifmsg_home_Data;
import com.telvoro.fuyun.jsonData.gifmsg_msg_Data;
import com.telvoro.fuyun.jsonData.gifmsg_url_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.AppState;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.FaqImageDialog;
import com.telvoro.fuyun.view.ItemListDialog;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;
import com.telvoro.fuyun.view.WorkCheckDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 快手互评
 */
public class Window_gifmsg extends Activity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;
    private TextView statusBarView;
    private Button submitButton;
    private EditText linkInput;
    private ListView commentList;
    private TextView totalCommentsView;
    private TextView todayCommentsView;
    private TextView todayRepliesView;
    private String requestUrl;
    private int pendingCommentCount;
    private CommentAdapter2 commentAdapter;
    private String[] commentCountOptions = new String[]{"10个评论", "20个评论", "30个评论", "40个评论", "50个评论"};
    private OkHttpClient httpClient = new OkHttpClient()
            .newBuilder()
            .proxy(Proxy.NO_PROXY)
            .build();
    private funNa keyProvider = new funNa();
    private Gson jsonParser = new Gson();
    private LoadingDialog loadingDialog = new LoadingDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_gifmsg);
        backButton = (ImageView) findViewById(R.id.c8);
        titleView = (TextView) findViewById(R.id.ak);
        statusBarView = (TextView) findViewById(R.id.kj);
        submitButton = (Button) findViewById(R.id.gif_start);
        linkInput = (EditText) findViewById(R.id.gif_link);
        commentList = (ListView) findViewById(R.id.gif_list);
        titleView.setText("快手互评");
        CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8), getString(R.string.b7));
        MiStatInterface.recordPageStart(this, "快手互评");
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        linkInput.addTextChangedListener(new InputWatcher());
        totalCommentsView = (TextView) findViewById(R.id.gif_total);
        todayCommentsView = (TextView) findViewById(R.id.gif_today);
        todayRepliesView = (TextView) findViewById(R.id.gif_today_back);
        Typeface numberFont = Typeface.createFromAsset(getAssets(), "display.ttf");
        totalCommentsView.setTypeface(numberFont);
        todayCommentsView.setTypeface(numberFont);
        todayRepliesView.setTypeface(numberFont);
        commentAdapter = new CommentAdapter2(this, commentList);
        commentList.setAdapter(commentAdapter);
        loadHomeData();
        // 7 = 快手 comment round for the assistant service
        AppState.serviceTask = 7;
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
            case R.id.gif_start:
                final String link = linkInput.getText().toString();
                if (link.length() < 1) {
                    new FaqImageDialog(this).show(R.drawable.gz);
                } else if (!link.contains("userId=") || !link.contains("photoId=")) {
                    Toast.makeText(this, "请输入有效的快手作品地址", Toast.LENGTH_SHORT).show();
                } else {
                    new WorkCheckDialog(this).start(link, new WorkCheckDialog.WorkListener() {
                        @Override
                        public void onError(String error) {
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResult(String name, String photoid) {
                            String photoId = extractPhotoId(link);
                            if (photoId == null) {
                                Toast.makeText(getApplicationContext(), "请输入有效的快手作品地址", Toast.LENGTH_SHORT).show();
                            } else {
                                chooseCommentCount(photoId);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    public void chooseCommentCount(String photoId) {
        AppState.shareId = photoId;
        final ItemListDialog dialog = new ItemListDialog(this);
        dialog.setItems(commentCountOptions);
        dialog.setListener(new ItemListDialog.ItemClickListener() {
            @Override
            public void onItemSelected(Dialog dlg, int which) {
                pendingCommentCount = ((which + 1) * 10);
                startCommenting();
                dlg.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppState.roundRunning && pendingCommentCount > 1) {
            pendingCommentCount--;
            loadCommentList();
        } else if (AppState.roundRunning && pendingCommentCount <= 1) {
            AppState.roundRunning = false;
            MessageDialog msgDialog = new MessageDialog(this);
            msgDialog.setGravity(Gravity.TOP | Gravity.LEFT);
            msgDialog.setNegativeText(null);
            msgDialog.setTitle("提示");
            msgDialog.setMessage("评论完成，接下来你只需等待网友们的回评\n*切勿删除你的快手作品，否则你将收不到评论，后果自负");
            msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                @Override
                public void onPositiveClick(Button btn, AlertDialog dlg) {
                    dlg.dismiss();
                }

                @Override
                public void onNegativeClick(Button btn, AlertDialog dlg) {
                    dlg.dismiss();
                }
            });
        }
    }

    private void startCommenting() {
        if (assistantReady(this)) {
            loadingDialog.show(this, false, false);
            loadCommentList();
        }
    }

    /** Checks the assistant service as Window_qmkge does; shows why not and returns false when it can't run. */
    static boolean assistantReady(final Activity activity) {
        if (!Window_qmkge.isAccessibilityServiceEnabled(activity)) {
            MessageDialog msgDialog = new MessageDialog(activity);
            msgDialog.setTitle("请开启助手服务");
            msgDialog.setMessage("");
            msgDialog.setPositiveText("去开启");
            msgDialog.setIcon(R.drawable.g9);
            msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                @Override
                public void onPositiveClick(Button btn, AlertDialog dlg) {
                    dlg.dismiss();
                    activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                }

                @Override
                public void onNegativeClick(Button btn, AlertDialog dlg) {
                    dlg.dismiss();
                }
            });
            return false;
        }
        if (AppState.serviceConnected != 1) {
            MessageDialog msgDialog = new MessageDialog(activity);
            msgDialog.setNegativeText(null);
            msgDialog.setTitle("服务失效");
            msgDialog.setGravity(Gravity.TOP | Gravity.LEFT);
            msgDialog.setMessage("很抱歉，助手服务失效无法运行，请尝试以下方法解决：\n1.重启手机");
            msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                @Override
                public void onPositiveClick(Button btn, AlertDialog dlg) {
                    dlg.dismiss();
                }

                @Override
                public void onNegativeClick(Button btn, AlertDialog dlg) {
                    dlg.dismiss();
                }
            });
            return false;
        }
        return true;
    }

    // 从链接中提取photoId
    public String extractPhotoId(String url) {
        Matcher matcher = Pattern.compile("photoId=([0-9]{5,})").matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    class InputWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (linkInput.getText().toString().length() < 1) {
                submitButton.setText("不会找？");
            } else {
                submitButton.setText("开始互评");
            }
        }
    }

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            loadingDialog.dismiss();
            switch (msg.what) {
                case 0:
                    // 请求失败
                    AppState.roundRunning = false;
                    Toast.makeText(getApplicationContext(), "网络好像不太通畅，请稍后重试", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    // 首页数据返回
                    gifmsg_home_Data homeData;
                    try {
                        homeData = jsonParser.fromJson((String) msg.obj, gifmsg_home_Data.class);
                    } catch (Exception e) {
                        homeData = null;
                    }
                    if (homeData == null) {
                        showMessage("网络好像不太通畅，获取数据失败，请退出重试一次", true);
                    } else if ("true".equals(homeData.msg)) {
                        totalCommentsView.setText(homeData.zong_msg);
                        todayCommentsView.setText(homeData.jinri_msg);
                        todayRepliesView.setText(homeData.jinri_humsg);
                        loadMessageList();
                    } else {
                        showMessage(homeData.nr, true);
                    }
                    break;
                case 2:
                    // 留言列表返回
                    gifmsg_msg_Data msgData;
                    try {
                        msgData = jsonParser.fromJson((String) msg.obj, gifmsg_msg_Data.class);
                    } catch (Exception e) {
                        break;
                    }
                    if (msgData != null && "true".equals(msgData.msg) && msgData.data != null) {
                        for (int i = 0; i < msgData.data.size(); i++) {
                            commentAdapter.addItem(msgData.data.get(i).namelick, msgData.data.get(i).time);
                        }
                    }
                    break;
                case 3:
                    // 目标作品返回
                    gifmsg_url_Data urlData;
                    try {
                        urlData = jsonParser.fromJson((String) msg.obj, gifmsg_url_Data.class);
                    } catch (Exception e) {
                        urlData = null;
                    }
                    if (urlData == null) {
                        AppState.roundRunning = false;
                        showMessage("网络好像不太通畅，获取目标数据失败，请重试一次", false);
                    } else if ("true".equals(urlData.msg) && urlData.videoid != null) {
                        AppState.targetWorkId = urlData.videoid;
                        AppState.commentText = urlData.msg_text;
                        AppState.targetLid = urlData.lid;
                        AppState.targetUserId = urlData.muserid;
                        if (AppState.targetWorkId.equals(AppState.shareId)) {
                            loadingDialog.show(Window_gifmsg.this, false, false);
                            loadCommentList();
                        } else {
                            AppState.roundRunning = true;
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("kwai://work/" + AppState.targetWorkId)));
                            } catch (ActivityNotFoundException e) {
                                AppState.roundRunning = false;
                                Toast.makeText(getApplicationContext(), "调起快手失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        AppState.roundRunning = false;
                        showMessage(urlData.nr, false);
                    }
                    break;
            }
            return false;
        }
    });

    private void showMessage(String text, final boolean close) {
        MessageDialog msgDialog = new MessageDialog(this);
        msgDialog.setNegativeText(null);
        msgDialog.setTitle("提示");
        msgDialog.setMessage(text);
        msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
            @Override
            public void onPositiveClick(Button btn, AlertDialog dlg) {
                dlg.dismiss();
                if (close) {
                    finish();
                }
            }

            @Override
            public void onNegativeClick(Button btn, AlertDialog dlg) {
                dlg.dismiss();
            }
        });
    }

    public void loadHomeData() {
        loadingDialog.show(this, false, true);
        requestUserData("gifData", 1);
    }

    public void loadMessageList() {
        requestUserData("getmsglist", 2);
    }

    /** gifData and getmsglist take the same signed userid/token request. */
    private void requestUserData(String id, int what) {
        String userid = AppConfig.userId;
        String token = AppConfig.loginToken;
        String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        String nonce = CommonUtils.randomCode(false, 32);
        String hash = CommonUtils.md5(id + userid + token + timestamp + nonce + keyProvider.getmphzqKey(this));
        requestUrl = AppConfig.apiBaseUrl + "gifmsg.php";
        requestUrl += "?id=" + id;
        requestUrl += "&userid=" + userid;
        requestUrl += "&token=" + token;
        requestUrl += "&code=" + timestamp;
        requestUrl += "&auth=" + nonce;
        requestUrl += "&open=" + hash;
        sendRequest(new Request.Builder().url(requestUrl).build(), what);
    }

    public void loadCommentList() {
        String userid = AppConfig.userId;
        String token = AppConfig.loginToken;
        String count = Integer.toString(pendingCommentCount);
        String photoId = AppState.shareId;
        String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        String nonce = CommonUtils.randomCode(false, 32);
        String hash = CommonUtils.md5("getpinglist" + userid + token + count + photoId + timestamp + nonce + keyProvider.getmphzqKey(this));
        requestUrl = AppConfig.apiBaseUrl + "gifmsg.php";
        requestUrl += "?id=getpinglist";
        requestUrl += "&userid=" + userid;
        requestUrl += "&token=" + token;
        requestUrl += "&ivideoid=" + URLEncoder.encode(photoId);
        requestUrl += "&num=" + count;
        requestUrl += "&code=" + timestamp;
        requestUrl += "&auth=" + nonce;
        requestUrl += "&open=" + hash;
        sendRequest(new Request.Builder().url(requestUrl).build(), 3);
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
}
