/*
 * Runs the app's main screen, which has four bottom tabs, each backed by a fragment created the
 * first time its tab opens, and logs the user in automatically at startup. onCreate binds the
 * views, registers the WeChat API and shows tab 0, then picks a login route from
 * AppConfig.loginType. Each route builds a signed query URL, and sendLoginRequest runs it on
 * OkHttp. The reply body passes through the shared field loginResponse to messageHandler on the
 * main thread, tagged 1, 2 or 3. The handler parses it into Login, copies the fields into the
 * static AppConfig and sets the push alias, and for QQ and WeChat it also writes the credentials
 * to internal files. Every handled message also consumes one queued push entry.
 */
package com.telvoro.fuyun;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.fragment.ProfileFragment;
import com.telvoro.fuyun.fragment.CommunityTabsFragment;
import com.telvoro.fuyun.fragment.MainGridFragment;
import com.telvoro.fuyun.fragment.ProfileGridFragment;
import com.telvoro.fuyun.jsonData.Login;
import com.telvoro.fuyun.jsonData.push_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;

public class Window_home extends FragmentActivity implements View.OnClickListener {

    // 四个底部标签的容器
    private RelativeLayout homeTab;
    private RelativeLayout beautyTab;
    private RelativeLayout communityTab;
    private RelativeLayout profileTab;

    // 标签文本
    private TextView homeTabText;
    private TextView beautyTabText;
    private TextView communityTabText;
    private TextView profileTabText;

    // 标签图标
    private ImageView homeTabIcon;
    private ImageView beautyTabIcon;
    private ImageView communityTabIcon;
    private ImageView profileTabIcon;

    // 标题文本
    private TextView titleText;

    /**
     * Receives the status bar styling that CommonUtils.applyStatusBarStyle applies in onCreate.
     */
    private TextView statusBarView;

    // 各标签对应的Fragment
    private MainGridFragment homeFragment;
    private ProfileGridFragment beautyFragment;
    private CommunityTabsFragment communityFragment;
    private ProfileFragment profileFragment;

    // 导航栏占位视图
    private View navBarSpacer;

    // 记录最后一次按下返回键的时间（用于双击退出）
    private long lastBackPressTime = 0;

    // Fragment 管理器
    private FragmentManager fragmentManager;

    // 网络请求相关
    private OkHttpClient httpClient = new OkHttpClient()
            .newBuilder()
            .proxy(Proxy.NO_PROXY)
            .build();
    /**
     * Supplies the key that is appended last to every login signature string before hashing.
     */
    private funNa keyProvider = new funNa();
    private Gson gson = new Gson();
    /**
     * Shown at the start of each login method and dismissed at the top of every handler message,
     * so it closes whether the request succeeded or failed.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();
    /**
     * Holds the most recent login reply text, or the exception text on failure. An OkHttp worker
     * thread writes it just before posting a message, and messageHandler reads it on the main
     * thread.
     */
    private String loginResponse;
    /**
     * Rebuilt from scratch by each login method. It only keeps the last URL built.
     */
    private String requestUrl;
    /**
     * Created while the activity is constructed on the main thread, so its callback runs on the
     * main looper and may touch views and show dialogs. msg.what is the login route chosen by the
     * sendLoginRequest caller: 1 account, 2 QQ, 3 WeChat.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 关闭加载对话框
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            // 处理推送数据
            handlePushData();

            switch (msg.what) {
                case 1: {
                    // 账号登录
                    Login loginData;
                    try {
                        // Gson returns null for an empty body. A body that is not JSON, such as
                        // the IOException text written by onFailure, throws. Both cases end in the
                        // catch below.
                        loginData = gson.fromJson(loginResponse, Login.class);
                        // A reply that parses but has no msg field is treated as unreadable,
                        // because the equals check below would otherwise have nothing to compare.
                        if (loginData == null || loginData.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        // 返回内容无法解析
                        MessageDialog dialog = new MessageDialog(Window_home.this);
                        dialog.setIcon(0);
                        dialog.setTitle("提示");
                        dialog.setMessage("网络好像不太通畅，自动登录失败");
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button btn, AlertDialog dlg) {
                                dlg.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button btn, AlertDialog dlg) {
                                dlg.dismiss();
                            }
                        });
                        break;
                    }
                    // Only the exact string "true" counts as success; any other msg value goes to
                    // the failure dialog, which shows the server's nr text.
                    if (loginData.msg.equals("true")) {
                        // 登录成功，保存用户信息
                        AppConfig.userId = loginData.userid;
                        AppConfig.money = loginData.money;
                        AppConfig.postCount = loginData.tie_num;
                        AppConfig.shareTitle = loginData.tie_msg_num;
                        AppConfig.shareText = loginData.username;
                        AppConfig.nameColor = loginData.nameColor;
                        AppConfig.pendingFilePaths = loginData.medal_images;
                        AppConfig.loginToken = loginData.token;
                        AppConfig.pushChannelId = loginData.gender;
                        AppConfig.updateUrl = loginData.tie_exp;
                        AppConfig.pageEnd = loginData.jinyan_time;
                        AppConfig.downloadPath = loginData.zc_time;
                        // These two bind flags are stored raw for a moment and then overwritten
                        // just below with display text.
                        AppConfig.deviceImei = loginData.isbdQQ;      // QQ绑定状态
                        AppConfig.deviceModel = loginData.isbdWX;     // 微信绑定状态
                        AppConfig.adminFlag = loginData.tie_admin;

                        // 设置绑定状态显示文字
                        if (loginData.isbdQQ.equals("0")) {
                            AppConfig.deviceImei = "点击绑定QQ";
                        } else {
                            AppConfig.deviceImei = "已绑定";
                        }
                        if (loginData.isbdWX.equals("0")) {
                            AppConfig.deviceModel = "点击绑定微信";
                        } else {
                            AppConfig.deviceModel = "已绑定";
                        }

                        // 处理用户头像
                        if (loginData.usertxUrl != null) {
                            AppConfig.intCounter = 1;
                            AppConfig.avatarUrl = loginData.usertxUrl;
                        }

                        // isLoggedIn is set only after every field has been copied, so code that
                        // checks it sees a complete profile.
                        AppConfig.isLoggedIn = true;
                        // Ties push delivery to the logged-in user id. The alias is set only on
                        // success.
                        com.xiaomi.mipush.sdk.MiPushClient.setAlias(Window_home.this, AppConfig.userId, null);
                    } else {
                        // 登录失败
                        AppConfig.isLoggedIn = false;
                        MessageDialog dialog = new MessageDialog(Window_home.this);
                        dialog.setIcon(0);
                        dialog.setTitle("提示");
                        dialog.setMessage("自动登录失败：" + loginData.nr);
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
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
                    break;
                }

                // The QQ route copies the same fields as case 1. Its non-"true" branch only leaves
                // the state as it was, with no dialog and no change to isLoggedIn.
                case 2: {
                    // QQ登录
                    Login loginData;
                    try {
                        loginData = gson.fromJson(loginResponse, Login.class);
                        if (loginData == null || loginData.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        // 返回内容无法解析
                        MessageDialog dialog = new MessageDialog(Window_home.this);
                        dialog.setIcon(0);
                        dialog.setTitle("提示");
                        dialog.setMessage("网络好像不太通畅，自动登录失败");
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button btn, AlertDialog dlg) {
                                dlg.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button btn, AlertDialog dlg) {
                                dlg.dismiss();
                            }
                        });
                        break;
                    }
                    if (loginData.msg.equals("true")) {
                        AppConfig.userId = loginData.userid;
                        AppConfig.money = loginData.money;
                        AppConfig.postCount = loginData.tie_num;
                        AppConfig.shareTitle = loginData.tie_msg_num;
                        AppConfig.shareText = loginData.username;
                        AppConfig.nameColor = loginData.nameColor;
                        AppConfig.pendingFilePaths = loginData.medal_images;
                        AppConfig.loginToken = loginData.token;
                        AppConfig.pushChannelId = loginData.gender;
                        AppConfig.updateUrl = loginData.tie_exp;
                        AppConfig.pageEnd = loginData.jinyan_time;
                        AppConfig.downloadPath = loginData.zc_time;
                        AppConfig.deviceImei = loginData.isbdQQ;
                        AppConfig.deviceModel = loginData.isbdWX;
                        AppConfig.adminFlag = loginData.tie_admin;

                        if (loginData.isbdQQ.equals("0")) {
                            AppConfig.deviceImei = "点击绑定QQ";
                        } else {
                            AppConfig.deviceImei = "已绑定";
                        }
                        if (loginData.isbdWX.equals("0")) {
                            AppConfig.deviceModel = "点击绑定微信";
                        } else {
                            AppConfig.deviceModel = "已绑定";
                        }

                        if (loginData.usertxUrl != null) {
                            AppConfig.intCounter = 1;
                            AppConfig.avatarUrl = loginData.usertxUrl;
                        }

                        AppConfig.isLoggedIn = true;
                        com.xiaomi.mipush.sdk.MiPushClient.setAlias(Window_home.this, AppConfig.userId, null);

                        // 保存登录凭证
                        CommonUtils.writeInternalFile(Window_home.this, AppConfig.osVersion, "qq_openid");
                        CommonUtils.writeInternalFile(Window_home.this, AppConfig.channelName, "qq_access_token");
                        CommonUtils.writeInternalFile(Window_home.this, "tencent", "logintype");
                    }
                    break;
                }

                // The WeChat route. Its parse failure shows a retry message, and a non-"true"
                // reply is only logged, with no dialog.
                case 3: {
                    // 微信登录
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Login loginData;
                    try {
                        loginData = gson.fromJson(loginResponse, Login.class);
                        if (loginData == null || loginData.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        // 返回内容无法解析
                        MessageDialog dialog = new MessageDialog(Window_home.this);
                        dialog.setIcon(0);
                        dialog.setTitle("提示");
                        dialog.setMessage("网络好像不太通畅，登录失败，请稍后重试一次");
                        dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button btn, AlertDialog dlg) {
                                dlg.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button btn, AlertDialog dlg) {
                                dlg.dismiss();
                            }
                        });
                        break;
                    }
                    if (loginData.msg.equals("true")) {
                        AppConfig.userId = loginData.userid;
                        AppConfig.money = loginData.money;
                        AppConfig.postCount = loginData.tie_num;
                        AppConfig.shareTitle = loginData.tie_msg_num;
                        AppConfig.shareText = loginData.username;
                        AppConfig.nameColor = loginData.nameColor;
                        AppConfig.pendingFilePaths = loginData.medal_images;
                        AppConfig.loginToken = loginData.token;
                        AppConfig.pushChannelId = loginData.gender;
                        AppConfig.updateUrl = loginData.tie_exp;
                        AppConfig.pageEnd = loginData.jinyan_time;
                        AppConfig.downloadPath = loginData.zc_time;
                        AppConfig.deviceImei = loginData.isbdQQ;
                        AppConfig.deviceModel = loginData.isbdWX;
                        AppConfig.adminFlag = loginData.tie_admin;

                        if (loginData.isbdQQ.equals("0")) {
                            AppConfig.deviceImei = "点击绑定QQ";
                        } else {
                            AppConfig.deviceImei = "已绑定";
                        }
                        if (loginData.isbdWX.equals("0")) {
                            AppConfig.deviceModel = "点击绑定微信";
                        } else {
                            AppConfig.deviceModel = "已绑定";
                        }

                        if (loginData.usertxUrl != null) {
                            AppConfig.intCounter = 1;
                            AppConfig.avatarUrl = loginData.usertxUrl;
                        }

                        AppConfig.isLoggedIn = true;
                        com.xiaomi.mipush.sdk.MiPushClient.setAlias(Window_home.this, AppConfig.userId, null);

                        // 保存微信登录凭证
                        CommonUtils.writeInternalFile(Window_home.this, AppConfig.qqLoginKey, "wx_openid");
                        CommonUtils.writeInternalFile(Window_home.this, AppConfig.versionTag, "wx_refresh_token");
                        CommonUtils.writeInternalFile(Window_home.this, "weixin", "logintype");
                    } else {
                        // 微信登录失败，仅写日志
                        Log.i("微信自动登录失败返回结果：", loginResponse);
                    }
                    break;
                }
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.av);
        statusBarView = (TextView) findViewById(R.id.kj);

        // 初始化标题文本
        titleText = (TextView) findViewById(R.id.ak);

        // 初始化导航栏占位视图
        navBarSpacer = findViewById(R.id.fh);

        // 初始化各标签文本
        homeTabText = (TextView) findViewById(R.id.fg);
        beautyTabText = (TextView) findViewById(R.id.fd);
        communityTabText = (TextView) findViewById(R.id.fe);
        profileTabText = (TextView) findViewById(R.id.ff);

        // 初始化标签容器
        homeTab = (RelativeLayout) findViewById(R.id.f8);
        beautyTab = (RelativeLayout) findViewById(R.id.f5);
        communityTab = (RelativeLayout) findViewById(R.id.f6);
        profileTab = (RelativeLayout) findViewById(R.id.f7);

        // 初始化标签图标
        homeTabIcon = (ImageView) findViewById(R.id.fc);
        beautyTabIcon = (ImageView) findViewById(R.id.f_);
        communityTabIcon = (ImageView) findViewById(R.id.fa);
        profileTabIcon = (ImageView) findViewById(R.id.fb);

        // 设置标签点击监听
        homeTab.setOnClickListener(this);
        beautyTab.setOnClickListener(this);
        communityTab.setOnClickListener(this);
        profileTab.setOnClickListener(this);

        // 初始化全局上下文
        AppConfig.appContext = this;

        // 设置标题
        titleText.setText("浮云助手");

        // 初始化微信API
        AppConfig.wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wechatAppId, true);
        // Registers the app with WeChat before any login starts, since loginWithWeChat and the
        // profile screens rely on AppConfig.wxApi.
        AppConfig.wxApi.registerApp(AppConfig.wechatAppId);

        // 获取Fragment管理器
        fragmentManager = getSupportFragmentManager();

        // fragmentManager is assigned just above and must be set before switchTab runs, because
        // switchTab starts a transaction on it.
        CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8), getString(R.string.b7));

        // 默认显示首页
        switchTab(0);

        // 根据登录类型自动登录
        try {
            // loginType is compared by value. A null loginType throws here, the catch below treats
            // it as not logged in, and no request is sent.
            if (AppConfig.loginType.equals("user")) {
                loginWithAccount();
            } else if (AppConfig.loginType.equals("tencent")) {
                loginWithQQ();
            } else if (AppConfig.loginType.equals("weixin")) {
                loginWithWeChat();
                // Only the WeChat route logs which type was chosen.
                Log.i("LoginType", AppConfig.loginType);
            } else {
                AppConfig.isLoggedIn = false;
            }
        } catch (Exception e) {
            // A failure in any login method while it builds the request ends up here, with no
            // dialog and the loading dialog possibly still open.
            AppConfig.isLoggedIn = false;
        }

        // 适配导航栏高度
        adjustNavBarSpacer();
    }

    /**
     * 处理推送数据
     */
    public void handlePushData() {
        // Only the head of the list is handled. For example, with [A, B] where A.message is "1",
        // the post detail for A.tid opens, A is removed, and B waits for the next call.
        if (AppConfig.pushDataList.size() > 0) {
            push_Data pushData = AppConfig.pushDataList.get(0);
            // The message codes map as follows: "1" opens a post by tid, "2" opens an in-app page
            // through a custom URI, "3" opens url in whatever app handles ACTION_VIEW, and "4"
            // opens the mentions screen.
            if (pushData.message.equals("1")) {
                // 跳转到帖子详情
                Intent intent = new Intent();
                intent.setClass(this, Window_bbs_tie_detailed.class);
                intent.putExtra("tid", pushData.tid);
                startActivity(intent);
            } else if (pushData.message.equals("2")) {
                // 跳转到自定义页面
                Intent intent = new Intent();
                // url and name are joined into the query as they are, with no encoding, so their
                // own '&' or '=' characters change how the URI splits.
                intent.setData(Uri.parse("fuyunapp://PointToPage/?url=" + pushData.url + "&name=" + pushData.name));
                startActivity(intent);
            } else if (pushData.message.equals("3")) {
                // 跳转到外部链接
                Uri uri = Uri.parse(pushData.url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (pushData.message.equals("4")) {
                // 跳转到@我的
                Intent intent = new Intent();
                intent.setClass(this, Window_bbs_aite.class);
                startActivity(intent);
            }
            // The entry is removed even when its message matches none of the codes above, so an
            // unknown entry is dropped instead of blocking the queue.
            AppConfig.pushDataList.remove(0);
        }
    }

    /**
     * 有导航栏时显示占位视图，并将其高度设为导航栏高度
     */
    public void adjustNavBarSpacer() {
        // The spacer stays at its layout visibility when there is no navigation bar; it is only
        // ever made visible here, never hidden.
        if (CommonUtils.hasNavigationBar(this)) {
            navBarSpacer.setVisibility(View.VISIBLE);
            // The cast assumes the spacer's parent is a LinearLayout; its height is set to the
            // measured navigation bar height.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) navBarSpacer.getLayoutParams();
            params.height = CommonUtils.getNavigationBarHeight(this);
            navBarSpacer.setLayoutParams(params);
        }
    }

    /**
     * 当Fragment被添加时，持有其引用
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // Keeps a reference to fragments that the manager attaches itself, so switchTab shows them
        // instead of adding another copy. Only the first instance of each type is kept.
        if (homeFragment == null && fragment instanceof MainGridFragment) {
            homeFragment = (MainGridFragment) fragment;
        }
        if (beautyFragment == null && fragment instanceof ProfileGridFragment) {
            beautyFragment = (ProfileGridFragment) fragment;
        }
        if (communityFragment == null && fragment instanceof CommunityTabsFragment) {
            communityFragment = (CommunityTabsFragment) fragment;
        }
        if (profileFragment == null && fragment instanceof ProfileFragment) {
            profileFragment = (ProfileFragment) fragment;
        }
    }

    /**
     * 处理其他页面返回的结果，传递给个人中心Fragment处理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these request codes are passed to the profile fragment; results with any other code
        // go no further than super.
        if (requestCode == 11101) {
            profileFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            profileFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 10103) {
            profileFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 10104) {
            profileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 底部标签点击事件处理
     */
    @Override
    public void onClick(View v) {
        // Each tab container's view id maps to a tab index; that index must match the cases in
        // switchTab and setTabState.
        switch (v.getId()) {
            case R.id.f5:
                switchTab(1);
                break;
            case R.id.f6:
                switchTab(2);
                break;
            case R.id.f7:
                switchTab(3);
                break;
            case R.id.f8:
                switchTab(0);
                break;
        }
    }

    /**
     * 切换标签页，显示对应的Fragment
     * @param index 标签索引（0-首页，1-美化，2-社区，3-个人中心）
     */
    private void switchTab(int index) {
        // One transaction hides every existing tab fragment, then adds or shows the chosen one, so
        // exactly one tab is visible after the commit.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);

        switch (index) {
            case 0:
                titleText.setText("浮云助手");
                setTabState(0, true);
                setTabState(1, false);
                setTabState(2, false);
                setTabState(3, false);
                // A tab's fragment is created and added on its first visit only; later visits just
                // show the kept instance.
                if (homeFragment == null) {
                    homeFragment = new MainGridFragment();
                    transaction.add(R.id.bf, homeFragment);
                } else {
                    transaction.show(homeFragment);
                }
                break;

            case 1:
                titleText.setText("美化");
                setTabState(0, false);
                setTabState(1, true);
                setTabState(2, false);
                setTabState(3, false);
                if (beautyFragment == null) {
                    beautyFragment = new ProfileGridFragment();
                    transaction.add(R.id.bf, beautyFragment);
                } else {
                    transaction.show(beautyFragment);
                }
                break;

            case 2:
                titleText.setText("社区");
                setTabState(0, false);
                setTabState(1, false);
                setTabState(2, true);
                setTabState(3, false);
                if (communityFragment == null) {
                    communityFragment = new CommunityTabsFragment();
                    transaction.add(R.id.bf, communityFragment);
                } else {
                    transaction.show(communityFragment);
                }
                // Runs each time tab 2 is shown, passing the fixed code 16532 with no data so the
                // community fragment can react to being selected.
                communityFragment.onActivityResult(16532, 0, null); // 通知社区页面
                break;

            case 3:
                titleText.setText("个人中心");
                setTabState(0, false);
                setTabState(1, false);
                setTabState(2, false);
                setTabState(3, true);
                if (profileFragment == null) {
                    profileFragment = new ProfileFragment();
                    transaction.add(R.id.bf, profileFragment);
                } else {
                    transaction.show(profileFragment);
                }
                // Runs each time tab 3 is shown, passing the fixed code 11111 with no data to the
                // profile fragment.
                profileFragment.onActivityResult(11111, 0, null); // 通知个人中心页面
                break;
        }

        // Nothing changes on screen until this commit; the hides, add or show and notifications
        // above are all queued into one transaction.
        transaction.commit();
    }

    /**
     * 设置底部标签的选中状态
     */
    private void setTabState(int index, boolean selected) {
        // The selected state uses the accent background, one icon and white text; the unselected
        // state uses a transparent background, the other icon and black text. switchTab calls this
        // for all four indexes so exactly one tab is highlighted.
        switch (index) {
            case 0:
                if (selected) {
                    homeTab.setBackgroundColor(getResources().getColor(R.color.ez));
                    homeTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.gg));
                    homeTabText.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    homeTab.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    homeTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.gf));
                    homeTabText.setTextColor(Color.parseColor("#000000"));
                }
                break;

            case 1:
                if (selected) {
                    beautyTab.setBackgroundColor(getResources().getColor(R.color.ez));
                    beautyTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ga));
                    beautyTabText.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    beautyTab.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    beautyTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.g_));
                    beautyTabText.setTextColor(Color.parseColor("#000000"));
                }
                break;

            case 2:
                if (selected) {
                    communityTab.setBackgroundColor(getResources().getColor(R.color.ez));
                    communityTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.gc));
                    communityTabText.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    communityTab.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    communityTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.gb));
                    communityTabText.setTextColor(Color.parseColor("#000000"));
                }
                break;

            case 3:
                if (selected) {
                    profileTab.setBackgroundColor(getResources().getColor(R.color.ez));
                    profileTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ge));
                    profileTabText.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    profileTab.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    profileTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.gd));
                    profileTabText.setTextColor(Color.parseColor("#000000"));
                }
                break;
        }
    }

    /**
     * 隐藏所有已存在的Fragment
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        // A tab never opened has a null fragment and is skipped; only fragments already added can
        // be hidden.
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (beautyFragment != null) {
            transaction.hide(beautyFragment);
        }
        if (communityFragment != null) {
            transaction.hide(communityFragment);
        }
        if (profileFragment != null) {
            transaction.hide(profileFragment);
        }
    }

    /**
     * 处理物理返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The back key is routed to the double-press check, and super.onKeyDown is not called for
        // it, so the activity's default back handling is skipped at this step.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            handled = false;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 处理返回键，双击退出应用
     */
    public void handleBackPress() {
        // The exit window is 2000 ms. For example, with lastBackPressTime at 0, a press at 10000
        // gives 10000 > 2000, which shows the toast and stores 10000; a press at 11500 gives 1500,
        // which finishes the activity. A gap of exactly 2000 also finishes.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出浮云助手", Toast.LENGTH_SHORT).show();
            // The timestamp is reset only on the toast path, so each toast restarts the 2000 ms
            // window.
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * 销毁时清理引用并结束进程（仅 Android 7.0 及以上）
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Everything below runs only on API level 24 or higher; on older versions the activity
        // finishes and the process, including the static AppConfig state, keeps running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (AppConfig.assistantService != null) {
                AppConfig.assistantService.disableSelf();
            }
            // 清理Fragment引用
            homeFragment = null;
            beautyFragment = null;
            communityFragment = null;
            profileFragment = null;
            fragmentManager = null;
            AppConfig.hasNetwork = false;
            // 调用GC并结束进程
            System.gc();
            // Ends the whole process, which wipes all static state, including login data and the
            // push queue; the reference clearing above matters only until this line.
            System.exit(0);
        }
    }

    /**
     * 使用账号登录自动登录
     */
    public void loginWithAccount() {
        // The dialog is shown before the credentials are checked, so each early return below must
        // dismiss it.
        loadingDialog.show(this, false, true);
        String userId = AppConfig.userId;
        String token = AppConfig.savedPassword;
        // A missing user id or saved password ends the attempt as logged out without any network
        // call; an empty password is treated the same way.
        if (userId == null || token == null) {
            loadingDialog.dismiss();
            AppConfig.isLoggedIn = false;
            return;
        }
        if (token.length() < 1) {
            loadingDialog.dismiss();
            AppConfig.isLoggedIn = false;
            return;
        }
        // The timestamp is in seconds and is sent as "code"; the same string also goes into the
        // signature.
        String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        // A fresh 32-character random value per request, sent as "auth" and included in the
        // signature.
        String authKey = CommonUtils.randomCode(false, 32);
        // The signature is the MD5 of, in order: the action name, userid, password, timestamp,
        // auth value and API key. Changing the order or any of these values changes "open".
        String sign = CommonUtils.md5("u_login" + userId + token + timestamp + authKey + keyProvider.getUserAPIKey(this));
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        requestUrl = requestUrl + "?id=u_login";
        requestUrl = requestUrl + "&userid=" + userId;
        requestUrl = requestUrl + "&passwd=" + token;
        requestUrl = requestUrl + "&code=" + timestamp;
        requestUrl = requestUrl + "&auth=" + authKey;
        requestUrl = requestUrl + "&open=" + sign;
        // Message code 1 sends the reply to the account case in messageHandler.
        sendLoginRequest(new Request.Builder().url(requestUrl).build(), 1);
    }

    /**
     * 使用QQ登录自动登录
     */
    public void loginWithQQ() {
        loadingDialog.show(this, false, true);
        // Unlike the account route, there is no null or empty check here; whatever these fields
        // hold is signed and sent.
        String qqOpenId = AppConfig.osVersion;
        String accessToken = AppConfig.channelName;
        String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        String authKey = CommonUtils.randomCode(false, 32);
        // The action name and login type are joined as one prefix, followed by openid, token,
        // timestamp, auth value and key, in the same order as the account route.
        String sign = CommonUtils.md5("third_logintencent" + qqOpenId + accessToken + timestamp + authKey + keyProvider.getUserAPIKey(this));
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        requestUrl = requestUrl + "?id=third_login";
        requestUrl = requestUrl + "&Logintype=tencent";
        requestUrl = requestUrl + "&openid=" + qqOpenId;
        requestUrl = requestUrl + "&access_token=" + accessToken;
        requestUrl = requestUrl + "&code=" + timestamp;
        requestUrl = requestUrl + "&auth=" + authKey;
        requestUrl = requestUrl + "&open=" + sign;
        // Message code 2 sends the reply to the QQ case, which on success also saves these
        // credentials to files.
        sendLoginRequest(new Request.Builder().url(requestUrl).build(), 2);
    }

    /**
     * 使用微信登录自动登录
     */
    public void loginWithWeChat() {
        loadingDialog.show(this, false, true);
        // The openid and refresh token come from the AppConfig fields that case 3 writes back
        // after a successful login.
        String wxOpenId = AppConfig.qqLoginKey;
        String refreshToken = AppConfig.versionTag;
        String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
        String authKey = CommonUtils.randomCode(false, 32);
        // The signature is computed over the raw refresh token, while only the query value below
        // is URL-encoded.
        String sign = CommonUtils.md5("third_loginweixin" + wxOpenId + refreshToken + timestamp + authKey + keyProvider.getUserAPIKey(this));
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        requestUrl = requestUrl + "?id=third_login";
        requestUrl = requestUrl + "&Logintype=weixin";
        requestUrl = requestUrl + "&openid=" + wxOpenId;
        // URLEncoder.encode without a charset uses the platform default. The QQ route adds its
        // token without encoding.
        requestUrl = requestUrl + "&access_token=" + URLEncoder.encode(refreshToken);
        requestUrl = requestUrl + "&code=" + timestamp;
        requestUrl = requestUrl + "&auth=" + authKey;
        requestUrl = requestUrl + "&open=" + sign;
        // Message code 3 sends the reply to the WeChat case in messageHandler.
        sendLoginRequest(new Request.Builder().url(requestUrl).build(), 3);
    }

    /**
     * 发送登录请求
     * @param request 请求对象
     * @param msgWhat 消息标识，用于区分登录类型
     */
    public void sendLoginRequest(Request request, int msgWhat) {
        // enqueue returns at once and both callbacks run on an OkHttp worker thread, which is why
        // they only store the text and post a message instead of touching views.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure stands in for the reply, which the parser rejects as unreadable.
                loginResponse = e.toString();
                // The same message code is posted on failure, so the handler always runs for the
                // route that was chosen and dismisses the loading dialog.
                messageHandler.sendEmptyMessage(msgWhat);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status reaches this path, and the body is read to the end as text; only
                // the parse in the handler decides success.
                loginResponse = response.body().string();
                messageHandler.sendEmptyMessage(msgWhat);
            }
        });
    }
}
