/*
 * Lets the user submit a link to a work, with the kind of submission chosen by the sendType extra.
 * initPage reads sendType and the FAQ image id from the Intent, wires the buttons and calls
 * loadWorkData. That request asks addworks.php for tips, a hint and a progress value, and it
 * reveals the input area when the reply's msg is true. The submit button picks a handler by
 * sendType. Each handler checks the input text, some first resolve it through WorkCheckDialog,
 * SongParseDialog or UidFetchDialog, and all end in submitWork, which posts the resolved value.
 * Both requests are signed alike with CommonUtils.md5 over the action, fields, timestamp, random
 * code and a key from funNa.
 */
package com.telvoro.fuyun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvoro.fuyun.jsonData.msgData;
import com.telvoro.fuyun.jsonData.newWorks_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.HttpTask;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.FaqImageDialog;
import com.telvoro.fuyun.view.LoadingDialog2;
import com.telvoro.fuyun.view.MessageDialog;
import com.telvoro.fuyun.view.SongParseDialog;
import com.telvoro.fuyun.view.UidFetchDialog;
import com.telvoro.fuyun.view.WorkCheckDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 作品提交准备页面的 Activity
public class Window_news_ready extends Activity implements View.OnClickListener {

    // 提交时显示的加载对话框和密钥提供类
    private LoadingDialog2 loadingDialog = new LoadingDialog2();
    /**
     * Supplies the key appended last to each signature string; the key itself is never put into
     * the request parameters.
     */
    private funNa keyProvider = new funNa();
    private Gson jsonParser = new Gson();  // 用于解析 JSON 数据
    /**
     * Selects the submit handler in onClick, and is sent as the type field and inside the
     * signature of both requests.
     */
    private String sendType = "";  // 发送类型（如1，2，3，4，5）
    /**
     * Defaults to 0 when the Intent has no faqImageID extra.
     */
    private int faqImageId;  // 常见问题图片资源 ID

    // 页面中的各个 UI 控件
    private TextView titleText;         // 页面标题
    private TextView statusBarView;      // 渐变背景视图
    private TextView tipsText;          // 提示文本
    private TextView progressText;      // 进度文本
    private TextView faqButton;         // 常见问题按钮
    private ImageView backButton;       // 返回按钮
    private ImageView submitButton;     // 提交按钮
    private ProgressBar progressBar;    // 进度条
    private EditText urlInput;          // URL输入框
    /**
     * loadingLayout is hidden when loadWorkData gets a reply; resultLayout is made visible only
     * when that reply's msg is true.
     */
    private LinearLayout loadingLayout; // 加载界面
    private LinearLayout resultLayout;  // 结果显示界面


    // 初始化页面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a9);  // 设置页面布局

        // 查找并初始化页面中的各个控件
        titleText = (TextView) findViewById(R.id.ak);
        statusBarView = (TextView) findViewById(R.id.kj);
        tipsText = (TextView) findViewById(R.id.i1);
        progressText = (TextView) findViewById(R.id.dp);
        faqButton = (TextView) findViewById(R.id.cc);
        backButton = (ImageView) findViewById(R.id.c8);
        submitButton = (ImageView) findViewById(R.id.hx);
        progressBar = (ProgressBar) findViewById(R.id.g7);
        loadingLayout = (LinearLayout) findViewById(R.id.eh);
        resultLayout = (LinearLayout) findViewById(R.id.e4);
        urlInput = (EditText) findViewById(R.id.jl);

        // 设置状态栏颜色
        CommonUtils.applyStatusBarStyle(this, statusBarView,
                getString(R.string.b8), getString(R.string.b7));

        // 初始化页面其他数据
        initPage();
    }

    // 初始化页面数据和控件
    public void initPage() {
        // 从 Intent 获取传递的参数
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, so sendType then loses its empty
        // default.
        sendType = intent.getStringExtra("sendType");
        faqImageId = intent.getIntExtra("faqImageID",0);

        // 设置进度条的最大值
        progressBar.setMax(100);

        // 设置标题
        titleText.setText("准备阶段");

        // 绑定按钮点击事件
        faqButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // 加载初始数据
        loadWorkData();
    }

    // 点击事件处理
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.c8:  // 返回按钮
                finish();
                break;

            case R.id.cc:  // 常见问题按钮
                // 显示常见问题对话框
                new FaqImageDialog(Window_news_ready.this).show(faqImageId);
                break;

            // Types 2 and 3 run the same steps through different methods; any value other than 1
            // to 5 only shows a toast.
            case R.id.hx:  // 提交按钮
                // 根据发送类型执行不同的提交操作
                switch (sendType) {
                    case "1":  // 快手直接提交
                        submitKuaishouDirect();
                        break;
                    case "2":  // 快手检查后提交
                        submitKuaishouChecked();
                        break;
                    case "3":  // 快手检查后提交
                        submitKuaishouConfirmed();
                        break;
                    case "4":  // 全民K歌链接提交
                        submitQmkgeSong();
                        break;
                    case "5":  // 抖音链接提交
                        submitDouyinLink();
                        break;
                    default:
                        Toast.makeText(this, "参数错误，请退出页面重试", Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }

    // 处理快手直接提交
    public void submitKuaishouDirect() {
        // Both markers must appear. The two ids are then pulled out and the input is rewritten to
        // a URL holding only userId and photoId, and that full URL, not a bare id, is what
        // submitWork receives.
        if (urlInput.getText().toString().contains("userId=") && urlInput.getText().toString().contains("photoId=")) {
            String userid = extractUserId(urlInput.getText().toString());
            String photoid = extractPhotoId(urlInput.getText().toString());
            urlInput.setText("http://www.gifshow.com/i/photo/lwx?userId=" + userid + "&photoId=" + photoid);
            // show returns the dialog so the message can be set in the same expression; both of
            // submitWork's callbacks dismiss it.
            loadingDialog.show(this, false, false).setMessage("正在提交...");
            submitWork(urlInput.getText().toString());
        } else {
            // 如果URL无效，提示用户输入有效地址
            Toast.makeText(this, "请输入有效的快手作品地址", Toast.LENGTH_SHORT).show();
        }
    }

    // 处理快手检查提交
    public void submitKuaishouChecked() {
        // Same marker check as the direct path, but the URL goes to WorkCheckDialog first and
        // submission happens only in onResult.
        if (urlInput.getText().toString().contains("userId=") && urlInput.getText().toString().contains("photoId=")) {
            // 打开检查对话框
            new WorkCheckDialog(Window_news_ready.this).start(urlInput.getText().toString(), new WorkCheckDialog.WorkListener() {
                @Override
                public void onError(String error) {
                    // 显示错误信息
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResult(String name, String photoid) {
                    loadingDialog.show(Window_news_ready.this, false, false).setMessage("正在提交...");
                    // 提交快手作品
                    submitWork(extractPhotoId(urlInput.getText().toString()));
                }
            });
        } else {
            // 如果URL无效，提示用户输入有效地址
            Toast.makeText(this, "请输入有效的快手作品地址", Toast.LENGTH_SHORT).show();
        }
    }

    // 处理快手检查提交
    public void submitKuaishouConfirmed() {
        // Same steps as submitKuaishouChecked; only the sendType value that submitWork sends
        // differs.
        if (urlInput.getText().toString().contains("userId=") && urlInput.getText().toString().contains("photoId=")) {
            // 打开检查对话框
            new WorkCheckDialog(Window_news_ready.this).start(urlInput.getText().toString(), new WorkCheckDialog.WorkListener() {
                @Override
                public void onError(String error) {
                    // 显示错误信息
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResult(String name, String photoid) {
                    loadingDialog.show(Window_news_ready.this, false, false).setMessage("正在提交...");
                    // 提交快手作品
                    submitWork(extractPhotoId(urlInput.getText().toString()));
                }
            });
        } else {
            Toast.makeText(this, "请输入有效的快手作品地址", Toast.LENGTH_SHORT).show();
        }
    }

    // 处理全民K歌链接提交
    public void submitQmkgeSong() {
        // Any text containing http passes; SongParseDialog does the parsing and reports either an
        // error or a song name with an id.
        if (urlInput.getText().toString().length() >= 1 && urlInput.getText().toString().contains("http")) {
            // 打开歌曲解析对话框
            new SongParseDialog(Window_news_ready.this).start(urlInput.getText().toString(), new SongParseDialog.ShareListener() {
                @Override
                public void onError(String error) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResult(String songName, String siteId) {
                    // The user confirms the parsed song name before anything is sent. Only the
                    // positive button submits, and it sends the siteId rather than the link.
                    MessageDialog messageDialog = new MessageDialog(Window_news_ready.this);
                    messageDialog.setNegativeText("不对");
                    messageDialog.setPositiveText("是的");
                    messageDialog.setTitle("提示");
                    messageDialog.setMessage("歌曲名：《" + songName + "》\n是这首歌吗？");

                    messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onPositiveClick(Button button, AlertDialog alertDialog) {
                            alertDialog.dismiss();
                            loadingDialog.show(Window_news_ready.this, false, false).setMessage("正在提交...");
                            // 提交歌曲作品
                            submitWork(siteId);
                        }

                        @Override
                        public void onNegativeClick(Button button, AlertDialog alertDialog) {
                            alertDialog.dismiss();
                        }
                    });
                }
            });
        } else {
            Toast.makeText(this, "请输入正确的全民K歌链接", Toast.LENGTH_SHORT).show();
        }
    }

    // 处理抖音链接提交
    public void submitDouyinLink() {
        // Any text of two or more characters containing http passes; UidFetchDialog turns the link
        // into a uid, and that uid is what gets submitted.
        if (urlInput.getText().toString().length() >= 2 && urlInput.getText().toString().contains("http")) {
            // 打开抖音链接解析对话框
            new UidFetchDialog(Window_news_ready.this).start(urlInput.getText().toString(), new UidFetchDialog.UidListener() {
                @Override
                public void onError(String error) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String uid) {
                    loadingDialog.show(Window_news_ready.this, false, false).setMessage("正在提交...");
                    // 提交抖音作品
                    submitWork(uid);
                }
            });
        } else {
            Toast.makeText(this, "请输入正确的抖音链接", Toast.LENGTH_SHORT).show();
        }
    }

    // 加载初始数据
    public void loadWorkData() {
        // The signature string is the action name, type, token, timestamp and random code in that
        // order, followed by the key. The map carries the same values under id, type, token, code
        // and auth, plus the digest as open.
        HashMap<String, String> paramMap = new HashMap<>();
        String sendtype = sendType;
        String sendnr = AppConfig.loginToken;
        // The timestamp is in seconds, not milliseconds.
        String stamp = Long.toString(CommonUtils.currentTimeSeconds());
        String random = CommonUtils.randomCode(false, 32);
        String sign = CommonUtils.md5("get_data" + sendtype + sendnr + stamp + random + keyProvider.getmphzqKey(this));
        paramMap.put("id", "get_data");
        paramMap.put("type", sendtype);
        paramMap.put("token", sendnr);
        paramMap.put("code", stamp);
        paramMap.put("auth", random);
        paramMap.put("open", sign);

        // 发起网络请求获取作品数据
        new HttpTask().setUrl(AppConfig.apiBaseUrl + "addworks.php").setParams(paramMap).setCallback(new HttpTask.Callback() {
            @Override
            public void onSuccess(String result) {
                // The loading area is hidden as soon as any reply arrives, before parsing, so it
                // is gone even when parsing fails.
                loadingLayout.setVisibility(View.GONE);
                newWorks_Data dataObj;
                try {
                    dataObj = jsonParser.fromJson(result, newWorks_Data.class);
                } catch (Exception e) {
                    showMessageDialog("网络好像不太通畅，获取数据失败，请重试一次");
                    return;
                }

                // 更新提示信息和进度
                if (dataObj.msg.equals("true")) {
                    tipsText.setText(dataObj.tips);
                    progressBar.setProgress((int) dataObj.current);
                    urlInput.setHint(dataObj.hint);
                    progressText.setText("准备阶段已完成" + Double.toString(dataObj.current) + "%");
                    resultLayout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(Window_news_ready.this, dataObj.nr, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String error) {
                loadingDialog.dismiss();
                showMessageDialog("页面出错：" + error);
            }
        }).execute();
    }

    // 提交作品
    public void submitWork(String ID) {
        HashMap<String, String> paramMap = new HashMap<>();
        String sendtype = sendType;
        String sendnr = AppConfig.loginToken;
        String stamp = Long.toString(CommonUtils.currentTimeSeconds());
        String random = CommonUtils.randomCode(false, 32);
        // ID enters the signature raw while the str field carries it URL-encoded, so the two
        // differ whenever ID holds characters that need encoding, such as the ? and & of the type
        // 1 URL.
        String sign = CommonUtils.md5("new_works" + sendtype + ID + sendnr + stamp + random + keyProvider.getmphzqKey(this));
        paramMap.put("id", "new_works");
        paramMap.put("type", sendtype);
        paramMap.put("str", URLEncoder.encode(ID));
        paramMap.put("token", sendnr);
        paramMap.put("code", stamp);
        paramMap.put("auth", random);
        paramMap.put("open", sign);

        // 发起提交请求
        new HttpTask().setUrl(AppConfig.apiBaseUrl + "addworks.php").setParams(paramMap).setCallback(new HttpTask.Callback() {
            @Override
            public void onSuccess(String result) {
                // The dialog shown by the calling handler is dismissed first in both callbacks, so
                // it closes whatever the outcome, including a parse failure.
                loadingDialog.dismiss();
                msgData resultObj;
                try {
                    resultObj = jsonParser.fromJson(result, msgData.class);
                } catch (Exception e) {
                    showMessageDialog("网络好像不太通畅，提交作品失败，请重试一次");
                    return;
                }
                // Success is shown in a dialog that needs a tap, while failure is only a short
                // toast.
                if (resultObj.msg.equals("true")) {
                    showMessageDialog(resultObj.nr);
                } else {
                    Toast.makeText(Window_news_ready.this, resultObj.nr, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String error) {
                loadingDialog.dismiss();
                showMessageDialog("提交作品失败：" + error);
            }
        }).execute();
    }

    // 显示消息对话框
    public void showMessageDialog(String message) {
        // Used for parse and network errors and for the success message; both buttons only close
        // the dialog.
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setNegativeText(null);
        messageDialog.setMessage(message);
        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
            @Override
            public void onPositiveClick(Button button, AlertDialog alertDialog) {
                alertDialog.dismiss();
            }

            @Override
            public void onNegativeClick(Button button, AlertDialog alertDialog) {
                alertDialog.dismiss();
            }
        });
    }

    // 从URL中提取photoId
    public String extractPhotoId(String url) {
        // Needs at least five digits after photoId=, and the first match in the string is used.
        // For example, photoId=1234 gives null, while photoId=123456&x=1 gives 123456.
        String regex = "photoId=([0-9]{5,})"; // 正则表达式匹配photoId
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    // 从URL中提取userId
    public String extractUserId(String url) {
        // Same rule for userId: five or more digits, first match wins, null otherwise.
        String regex = "userId=([0-9]{5,})"; // 正则表达式匹配userId
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }
}
