/*
 * Signs a user in through QQ or WeChat and then with the app's own server, leaving the account
 * details in AppConfig's static fields. The QQ result returns via onActivityResult into
 * qqListener, while the WeChat code is read from AppConfig in onResume and first exchanged for an
 * openid. Each path then sends a signed third_login request, and sendRequest hands every reply to
 * responseHandler tagged 1 (QQ login), 3 (WeChat token) or 2 (WeChat login). On success the
 * credentials are written to internal files and the host activity finishes.
 */
package com.telvoro.fuyun.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.R;
import com.telvoro.fuyun.jsonData.Login;
import com.telvoro.fuyun.jsonData.Third_party_Login;
import com.telvoro.fuyun.jsonData.wxLoginData;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.Proxy;

public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Each request method rebuilds this from scratch, so it only ever holds the URL of the latest
     * request.
     */
    private String requestUrl;
    private LoadingDialog loadingDialog = new LoadingDialog();
    private ImageView qqLoginButton;
    private ImageView wxLoginButton;
    private TextView agreementText;
    private Tencent tencentApi;
    /**
     * Proxy.NO_PROXY makes every call go direct, ignoring any proxy configured on the device.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    /**
     * Written on OkHttp's callback thread and read by responseHandler once the message arrives. On
     * a network failure it holds the exception text, which then fails to parse as JSON and leads
     * to the error dialog.
     */
    private String responseBody;
    private funNa apiKeyProvider = new funNa();
    private Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.be, container, false);
    }

    /**
     * The QQ SDK reports its login result through the activity result, so forwarding to
     * Tencent.onActivityResultData here is what makes qqListener get called at all.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11101: result of the QQ login activity
        if (requestCode == 11101)
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen returns to the front. A non-null AppConfig.wechatCode is
        // exchanged through requestWxAccessToken, and case 3 clears it so the exchange happens
        // once. Otherwise the loading dialog shown by loginWeChat is closed.
        if (AppConfig.wechatCode != null)
            requestWxAccessToken();
        else
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Receives the QQ login result as JSON text; only openid and access_token are used from it.
     */
    IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object result) {
            Third_party_Login tpLogin = gson.fromJson(result.toString(), Third_party_Login.class);
            // A result without an openid counts as a failed login. Confirming the dialog closes
            // the whole host activity rather than leaving the user here to retry.
            if (tpLogin.openid == null) {
                final MessageDialog messageDialog = new MessageDialog(getActivity());
                messageDialog.setNegativeText(null);
                messageDialog.setTitle("发生错误");
                messageDialog.setMessage("网络好像不太通畅，登录失败，请稍后重试一次");
                messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onPositiveClick(Button button, AlertDialog dialog) {
                        dialog.dismiss();
                        getActivity().finish();
                        System.gc();
                    }

                    @Override
                    public void onNegativeClick(Button button, AlertDialog dialog) {
                        dialog.dismiss();
                    }
                });
            } else {
                // The QQ openid and access token are parked in AppConfig.osVersion and
                // AppConfig.channelName. requestQqLogin reads them back, and the success branch of
                // case 1 saves them to files.
                AppConfig.osVersion = tpLogin.openid;
                AppConfig.channelName = tpLogin.access_token;
                requestQqLogin();
            }
        }

        // onError and onCancel only close the loading dialog, leaving the user on the login screen
        // to try again.
        @Override
        public void onError(UiError error) {
            if (loadingDialog != null) loadingDialog.dismiss();
        }

        @Override
        public void onCancel() {
            if (loadingDialog != null) loadingDialog.dismiss();
        }
    };

    /**
     * Built without a Looper, so it delivers on the looper of the thread that constructs the
     * fragment. This moves OkHttp replies off the network thread before any dialog or view work,
     * and every case reads the shared responseBody.
     */
    private Handler responseHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A reply can arrive after the fragment has left its activity. It is dropped then,
            // since every branch needs getActivity().
            if (getActivity() == null) return false;
            switch (msg.what) {
                case 1: {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    Login loginData;
                    try {
                        loginData = gson.fromJson(responseBody, Login.class);
                        // Gson returns null for an empty body and leaves msg null for JSON that
                        // lacks it. Both are turned into an exception so they take the same error
                        // path as malformed text.
                        if (loginData == null || loginData.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        final MessageDialog messageDialog = new MessageDialog(getActivity());
                        messageDialog.setNegativeText(null);
                        messageDialog.setTitle("发生错误");
                        messageDialog.setMessage("网络好像不太通畅，登录失败，请稍后重试一次1");
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                getActivity().finish();
                                System.gc();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    }
                    // Any msg other than "true" is a refusal from the server, and its reason in nr
                    // is shown as-is.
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
                        // The raw isbdQQ and isbdWX values copied just above are replaced by
                        // display labels. "0" means not bound, and any other value counts as
                        // bound.
                        if (loginData.isbdQQ.equals("0"))
                            AppConfig.deviceImei = "点击绑定QQ";
                        else
                            AppConfig.deviceImei = "已绑定";
                        if (loginData.isbdWX.equals("0"))
                            AppConfig.deviceModel = "点击绑定微信";
                        else
                            AppConfig.deviceModel = "已绑定";
                        // intCounter becomes 1 only together with a new avatarUrl; without a URL,
                        // both keep their previous values.
                        if (loginData.usertxUrl != null) {
                            AppConfig.intCounter = 1;
                            AppConfig.avatarUrl = loginData.usertxUrl;
                        }
                        AppConfig.isLoggedIn = true;
                        // The QQ credentials and the logintype "tencent" are written to internal
                        // files. The push alias is then set to the user id, and finishing the
                        // activity ends the login screen.
                        CommonUtils.writeInternalFile(getActivity(), AppConfig.osVersion, "qq_openid");
                        CommonUtils.writeInternalFile(getActivity(), AppConfig.channelName, "qq_access_token");
                        CommonUtils.writeInternalFile(getActivity(), "tencent", "logintype");
                        com.xiaomi.mipush.sdk.MiPushClient.setAlias(getActivity(), AppConfig.userId, null);
                        getActivity().finish();
                    } else {
                        final MessageDialog messageDialog = new MessageDialog(getActivity());
                        messageDialog.setNegativeText(null);
                        messageDialog.setTitle("提示");
                        messageDialog.setMessage(loginData.nr);
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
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
                    break;
                }
                // On success case 3 keeps the loading dialog up, because requestWxLogin follows at
                // once; the dialog is closed only when parsing fails.
                case 3: {
                    wxLoginData wxloginData;
                    try {
                        wxloginData = gson.fromJson(responseBody, wxLoginData.class);
                        if (wxloginData == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        final MessageDialog messageDialog = new MessageDialog(getActivity());
                        messageDialog.setNegativeText(null);
                        messageDialog.setTitle("发生错误");
                        messageDialog.setMessage("网络好像不太通畅，登录失败，请稍后重试一次");
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    }
                    // refresh_token and openid go into AppConfig.versionTag and
                    // AppConfig.qqLoginKey for requestWxLogin. wechatCode is cleared before the
                    // next request so a later onResume does not exchange the same code again.
                    AppConfig.versionTag = wxloginData.refresh_token;
                    AppConfig.qqLoginKey = wxloginData.openid;
                    AppConfig.wechatCode = null;
                    requestWxLogin();
                    break;
                }
                // Handles the WeChat login reply the same way as case 1, with two differences. A
                // failed parse keeps the activity open, and the saved credentials are the WeChat
                // openid and refresh token with logintype "weixin".
                case 2: {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    Login loginData;
                    try {
                        loginData = gson.fromJson(responseBody, Login.class);
                        if (loginData == null || loginData.msg == null) throw new JsonSyntaxException("empty reply");
                    } catch (Exception e) {
                        final MessageDialog messageDialog = new MessageDialog(getActivity());
                        messageDialog.setNegativeText(null);
                        messageDialog.setTitle("发生错误");
                        messageDialog.setMessage("网络好像不太通畅，登录失败，请稍后重试一次");
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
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
                        if (loginData.isbdQQ.equals("0"))
                            AppConfig.deviceImei = "点击绑定QQ";
                        else
                            AppConfig.deviceImei = "已绑定";
                        if (loginData.isbdWX.equals("0"))
                            AppConfig.deviceModel = "点击绑定微信";
                        else
                            AppConfig.deviceModel = "已绑定";
                        if (loginData.usertxUrl != null) {
                            AppConfig.intCounter = 1;
                            AppConfig.avatarUrl = loginData.usertxUrl;
                        }
                        AppConfig.isLoggedIn = true;
                        CommonUtils.writeInternalFile(getActivity(), AppConfig.qqLoginKey, "wx_openid");
                        CommonUtils.writeInternalFile(getActivity(), AppConfig.versionTag, "wx_refresh_token");
                        CommonUtils.writeInternalFile(getActivity(), "weixin", "logintype");
                        com.xiaomi.mipush.sdk.MiPushClient.setAlias(getActivity(), AppConfig.userId, null);
                        getActivity().finish();
                    } else {
                        final MessageDialog messageDialog = new MessageDialog(getActivity());
                        messageDialog.setNegativeText(null);
                        messageDialog.setTitle("提示");
                        messageDialog.setMessage(loginData.nr);
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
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
                    break;
                }
            }
            // Returning false passes the message on to Handler's own handleMessage as well, which
            // does nothing here.
            return false;
        }
    });

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The phone field is prefilled from the internal file "userid"; nothing else in this class
        // reads the field.
        EditText phoneText = (EditText) getView().findViewById(R.id.dz);
        phoneText.setText(CommonUtils.readInternalFile(getActivity(), "userid"));
        // Must exist before loginQq runs. Creating it before the click listeners are attached
        // ensures no click can reach a null tencentApi.
        tencentApi = Tencent.createInstance(AppConfig.qqAppId, getActivity());
        qqLoginButton = (ImageView) getView().findViewById(R.id.aq);
        wxLoginButton = (ImageView) getView().findViewById(R.id.ar);
        agreementText = (TextView) getView().findViewById(R.id.ex);
        // LinkMovementMethod makes the anchor in the agreement text respond to taps; without it
        // the link would render but do nothing.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(CommonUtils.htmlToSpanned(getActivity(),
                "登录软件即表示同意<a href='fuyunapp://PointToPage/?url=file:///android_asset/disclaimer.db&name=免责声明'>免责声明</a>"));
        qqLoginButton.setOnClickListener(this);
        wxLoginButton.setOnClickListener(this);
        // When a navigation bar is present, the agreement text is given exactly that bar's height.
        if (CommonUtils.hasNavigationBar(getActivity())) {
            LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) agreementText.getLayoutParams();
            barParams.height = CommonUtils.getNavigationBarHeight(getActivity());
            agreementText.setLayoutParams(barParams);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aq: {
                loginQq();
                break;
            }
            case R.id.ar: {
                loginWeChat();
                break;
            }
        }
    }

    public void loginQq() {
        // The loading dialog stays up until qqListener reports an error or a cancel, or until a
        // server reply is handled.
        loadingDialog.show(getActivity(), false, true);
        tencentApi.login(getActivity(), "all", qqListener);
    }

    public void loginWeChat() {
        loadingDialog.show(getActivity(), false, true);
        // Only sends the authorization request. Nothing here waits for the reply; the code is
        // later read from AppConfig.wechatCode in onResume.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        AppConfig.wxApi.sendReq(req);
    }

    /**
     * The hashed string is "third_login", the type "tencent", openid, access token, a timestamp in
     * seconds and a 32-character random code, followed by the key from apiKeyProvider. The URL
     * carries every one of these except the key: the time as code, the random code as auth and the
     * MD5 as open. For example, openid A, token B, time 1234 and random R give
     * md5("third_logintencentAB1234R" + key).
     */
    public void requestQqLogin() {
        String openID          = AppConfig.osVersion;
        String accessToken     = AppConfig.channelName;
        String currentTime     = Long.toString(CommonUtils.currentTimeSeconds());
        String randomString    = CommonUtils.randomCode(false, 32);
        String tencentArgsString = "third_logintencent" + openID + accessToken + currentTime + randomString + apiKeyProvider.getUserAPIKey(getActivity());
        String tencentArgsSign = CommonUtils.md5(tencentArgsString);
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        requestUrl = requestUrl + "?id=third_login";
        requestUrl = requestUrl + "&Logintype=tencent";
        requestUrl = requestUrl + "&openid=" + openID;
        requestUrl = requestUrl + "&access_token=" + accessToken;
        requestUrl = requestUrl + "&code=" + currentTime;
        requestUrl = requestUrl + "&auth=" + randomString;
        requestUrl = requestUrl + "&open=" + tencentArgsSign;
        if (loadingDialog != null) loadingDialog.dismiss();
        loadingDialog.show(getActivity(), false, true);
        sendRequest(new Request.Builder().url(requestUrl).build(), 1);
    }

    /**
     * Exchanges the WeChat authorization code for tokens at AppConfig.wechatApiUrl, and the reply
     * is parsed in case 3. It does not show the loading dialog itself.
     */
    public void requestWxAccessToken() {
        requestUrl = AppConfig.wechatApiUrl + "sns/oauth2/access_token?appid=" + AppConfig.wechatAppId;
        requestUrl = requestUrl + "&secret=" + "YOUR_WECHAT_APP_SECRET";
        requestUrl = requestUrl + "&code=" + AppConfig.wechatCode;
        requestUrl = requestUrl + "&grant_type=authorization_code";
        sendRequest(new Request.Builder().url(requestUrl).build(), 3);
    }

    /**
     * Uses the same signing scheme as requestQqLogin with type "weixin". The refresh token takes
     * the place of the access token both in the hash and in the access_token parameter. Unlike
     * requestQqLogin, it does not reshow the loading dialog and relies on the one left up through
     * case 3.
     */
    public void requestWxLogin() {
        String openID          = AppConfig.qqLoginKey;
        String refreshToken    = AppConfig.versionTag;
        String currentTime     = Long.toString(CommonUtils.currentTimeSeconds());
        String randomString    = CommonUtils.randomCode(false, 32);
        String weixinArgsString = "third_loginweixin" + openID + refreshToken + currentTime + randomString + apiKeyProvider.getUserAPIKey(getActivity());
        String weixinArgsSign = CommonUtils.md5(weixinArgsString);
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        requestUrl = requestUrl + "?id=third_login";
        requestUrl = requestUrl + "&Logintype=weixin";
        requestUrl = requestUrl + "&openid=" + openID;
        requestUrl = requestUrl + "&access_token=" + refreshToken;
        requestUrl = requestUrl + "&code=" + currentTime;
        requestUrl = requestUrl + "&auth=" + randomString;
        requestUrl = requestUrl + "&open=" + weixinArgsSign;
        sendRequest(new Request.Builder().url(requestUrl).build(), 2);
    }

    /**
     * Enqueues the call and returns at once. Both outcomes store text in responseBody and post
     * what to responseHandler, so the handler case decides how a failure is shown.
     */
    public void sendRequest(Request request, int what) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responseBody = e.toString();
                responseHandler.sendEmptyMessage(what);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseBody = response.body().string();
                responseHandler.sendEmptyMessage(what);
            }
        });
    }

}
