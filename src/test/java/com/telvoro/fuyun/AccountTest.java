package com.telvoro.fuyun;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.AuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {
    private static final Random RANDOM = new Random();

    private static String freshPhone() {
        return "139" + String.format("%08d", RANDOM.nextInt(100000000));
    }

    private static String file(String name) {
        return CommonUtils.readInternalFile(RuntimeEnvironment.getApplication(), name);
    }

    /** Fills the fields (id, text pairs) and taps the button. */
    private static void submit(Activity screen, int button, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        ShadowToast.reset();
        screen.findViewById(button).performClick();
    }

    /** A signed userapi.php call straight to the server; the signature covers the values in order. */
    private static JsonObject userApi(String id, String... nameValue) {
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        StringBuilder signed = new StringBuilder(id);
        StringBuilder query = new StringBuilder("userapi.php?id=" + id);
        for (int i = 0; i < nameValue.length; i += 2) {
            signed.append(nameValue[i + 1]);
            query.append('&').append(nameValue[i]).append('=').append(URLEncoder.encode(nameValue[i + 1]));
        }
        String open = CommonUtils.md5(signed + code + auth + new funNa().getUserAPIKey(null));
        return get(query + "&code=" + code + "&auth=" + auth + "&open=" + open);
    }

    /** A new account on the server, registered as another phone would. */
    private static String registered(String password) {
        String phone = freshPhone();
        userApi("getRegCode", "phone", phone);
        JsonObject reply = userApi("u_regs", "userid", phone, "passwd", CommonUtils.md5(password),
                "smscode", server.lastSmsCode(phone), "uuid", "t", "gender", "男生");
        assertEquals(reply.toString(), "true", reply.get("msg").getAsString());
        return phone;
    }

    @Test
    public void b1_loginWithAccount() {
        signOut();
        Window_login screen = start(Window_login.class);
        submit(screen, R.id.hx, R.id.dz, "13800000002", R.id.dy, "123456");
        waitFor(screen::isFinishing);
        assertTrue(AppConfig.isLoggedIn);
        assertEquals("10002", AppConfig.userId);
        assertEquals("小红", AppConfig.shareText);
        assertEquals("13800000002", file("userid"));
        assertEquals(CommonUtils.md5("123456"), file("passwd"));
        assertEquals("user", file("logintype"));

        // an unknown account shows the reply, with no reset offer
        signOut();
        screen = start(Window_login.class);
        submit(screen, R.id.hx, R.id.dz, "13899999999", R.id.dy, "123456");
        waitFor(() -> dialogText().contains("账号不存在，请先注册"));
        assertEquals(View.GONE, dialog().findViewById(R.id.aw).getVisibility());
        assertFalse(AppConfig.isLoggedIn);
    }

    @Test
    public void b2_registerWithSmsCodeAndGender() {
        signOut();
        String phone = freshPhone();
        Window_login screen = start(Window_login.class);
        screen.findViewById(R.id.el).performClick();
        submit(screen, R.id.gd, R.id.gg, phone);
        waitFor(() -> !toast().isEmpty());
        assertEquals("验证码已发送，请注意查收短信", toast());
        TextView send = screen.findViewById(R.id.gd);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString(), send.getText().toString().matches("5\\dS"));

        screen.findViewById(R.id.ge).performClick();
        ListView genders = dialog().findViewById(R.id.ec);
        genders.performItemClick(null, 1, 1);
        assertEquals("女生", text(screen, R.id.ge));
        assertFalse(dialog().isShowing());

        submit(screen, R.id.hx, R.id.gf, "abc12345", R.id.gh, server.lastSmsCode(phone));
        waitFor(() -> dialogText().contains("注册成功，请登录"));
        assertEquals(phone, text(screen, R.id.dz));
        assertEquals("abc12345", text(screen, R.id.dy));
        ok();
        waitFor(screen::isFinishing);
        assertTrue(AppConfig.isLoggedIn);
        assertEquals("女生", AppConfig.pushChannelId);
        assertEquals(phone, file("userid"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        assertEquals("获取验证码", send.getText().toString());
    }

    @Test
    public void b5_loginWithQq() {
        signOut();
        Window_login screen = start(Window_login.class);
        screen.findViewById(R.id.aq).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(11101, ask.requestCode);
        // the QQ stand-in asks the user; the user confirms
        AuthActivity qq = start(AuthActivity.class, ask.intent);
        Button confirm = (Button) ((ViewGroup) ((ViewGroup) qq.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        assertEquals("确认登录", confirm.getText().toString());
        confirm.performClick();
        shadowOf(screen).receiveResult(ask.intent, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());
        waitFor(screen::isFinishing);
        assertTrue(AppConfig.isLoggedIn);
        assertTrue(AppConfig.shareText, AppConfig.shareText.startsWith("QQ用户"));
        assertEquals("tencent", file("logintype"));
        assertEquals(AppConfig.osVersion, file("qq_openid"));
        assertEquals(AppConfig.channelName, file("qq_access_token"));
    }

    /** Taps QQ login and confirms in the QQ stand-in, which hands its answer back to the screen. */
    private static void confirmQq(Window_login screen) {
        screen.findViewById(R.id.aq).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        AuthActivity qq = start(AuthActivity.class, ask.intent);
        ((ViewGroup) ((ViewGroup) qq.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        shadowOf(screen).receiveResult(ask.intent, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());
    }

    @Test
    public void qqLoginFailsAnswersEmptyOrAnswersAfterLeaving() throws Exception {
        signOut();
        AppConfig.wechatCode = null;
        String base = AppConfig.apiBaseUrl;
        for (int k = 0; k < 2; k++) {
            Window_login screen = start(Window_login.class);
            failingHost(k);
            confirmQq(screen);
            waitFor(() -> dialogText().contains("网络好像不太通畅，登录失败，请稍后重试一次"));
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                assertFalse(d.isShowing() && d.findViewById(R.id.k6) != null); // the loading spinner
            }
            ok();
            AppConfig.apiBaseUrl = base;
        }
        AppConfig.wxApi = WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), AppConfig.wechatAppId, true);
        AppConfig.wxApi.registerApp(AppConfig.wechatAppId);
        String wxBase = AppConfig.wechatApiUrl;
        for (int k = 0; k < 3; k++) {
            AppConfig.wechatCode = null;
            ActivityController<Window_login> wx = Robolectric.buildActivity(Window_login.class).setup();
            wx.get().findViewById(R.id.ar).performClick();
            wx.pause().stop();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "t20" + System.nanoTime();
            resp.state = "wechat_sdk_demo_test";
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            start(WXEntryActivity.class, fromWeChat(resp));
            if (k == 0) {
                AppConfig.wechatApiUrl = "http://127.0.0.1:1/"; // the token request fails
            } else {
                emptyReplies(); // the login request answers empty
                if (k == 1) { // the token request answers empty
                    AppConfig.wechatApiUrl = AppConfig.apiBaseUrl;
                    AppConfig.apiBaseUrl = base;
                }
            }
            wx.restart().resume();
            waitFor(() -> dialogText().contains("网络好像不太通畅，登录失败，请稍后重试一次"));
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                assertFalse(d.isShowing() && d.findViewById(R.id.k6) != null);
            }
            ok();
            AppConfig.apiBaseUrl = base;
            AppConfig.wechatApiUrl = wxBase;
        }
        AppConfig.wechatCode = null;
        ActivityController<Window_login> controller = Robolectric.buildActivity(Window_login.class).setup();
        CountDownLatch release = new CountDownLatch(1);
        try (ServerSocket host = holdingHost(base, release)) {
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + host.getLocalPort() + "/";
            confirmQq(controller.get());
            controller.pause().stop().destroy();
            release.countDown();
            settle();
            settle();
            settle();
        }
        assertFalse(AppConfig.isLoggedIn);
    }

    /** The intent the WeChat app sends back to this app's WXEntryActivity with a response. */
    private static Intent fromWeChat(BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + AppConfig.wechatAppId;
        return new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    @Test
    public void b6_loginWithWeChat() {
        signOut();
        AppConfig.wechatCode = null;
        // registered by Window_home, the screen this one is opened from
        AppConfig.wxApi = WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), AppConfig.wechatAppId, true);
        AppConfig.wxApi.registerApp(AppConfig.wechatAppId);
        ActivityController<Window_login> controller = Robolectric.buildActivity(Window_login.class).setup();
        Window_login screen = controller.get();
        screen.findViewById(R.id.ar).performClick();
        controller.pause().stop();

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "b6" + System.nanoTime();
        resp.state = "wechat_sdk_demo_test";
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        WXEntryActivity entry = start(WXEntryActivity.class, fromWeChat(resp));
        assertTrue(entry.isFinishing());

        controller.restart().resume();
        waitFor(screen::isFinishing);
        assertTrue(AppConfig.isLoggedIn);
        assertNull(AppConfig.wechatCode);
        assertTrue(AppConfig.shareText, AppConfig.shareText.startsWith("微信用户"));
        JsonObject wx = get("sns/oauth2/access_token?code=" + resp.code);
        assertEquals(wx.get("openid").getAsString(), file("wx_openid"));
        assertEquals(wx.get("refresh_token").getAsString(), file("wx_refresh_token"));
        assertEquals("weixin", file("logintype"));
    }

    @Test
    public void b7_disclaimerOpensInWebPage() {
        CommonUtils.writeInternalFile(RuntimeEnvironment.getApplication(), "13800000004", "userid");
        Window_login screen = start(Window_login.class);
        assertEquals("13800000004", text(screen, R.id.dz));
        TextView link = screen.findViewById(R.id.ex);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals("免责声明", link.getText().subSequence(((Spanned) link.getText()).getSpanStart(spans[0]),
                ((Spanned) link.getText()).getSpanEnd(spans[0])).toString());
        spans[0].onClick(link);
        Intent next = nextStarted();
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
        assertEquals(Window_web.class.getName(), handler.activityInfo.name);
        Window_web page = start(Window_web.class, next);
        assertEquals("免责声明", text(page, R.id.ak));
        assertEquals("file:///android_asset/disclaimer.db",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void b8_resetPasswordBySms() {
        signOut();
        String phone = registered("oldpw123");
        Window_login screen = start(Window_login.class);
        submit(screen, R.id.hx, R.id.dz, phone, R.id.dy, "wrongpw1");
        waitFor(() -> dialogText().contains("密码错误"));
        dialog().findViewById(R.id.aw).performClick();
        Intent next = nextStarted();
        assertEquals(Window_Gaimi.class.getName(), next.getComponent().getClassName());

        Window_Gaimi reset = start(Window_Gaimi.class, next);
        submit(reset, R.id.cp, R.id.fz, phone);
        waitFor(() -> !toast().isEmpty());
        assertEquals("验证码已发送，请注意查收短信", toast());
        submit(reset, R.id.hx, R.id.fy, "newpw456", R.id.ka, server.lastSmsCode(phone));
        waitFor(() -> dialogText().contains("密码修改成功，请使用新密码登录"));
        String url = ReflectionHelpers.getField(reset, "requestUrl");
        assertFalse(url, url.contains(CommonUtils.md5("newpw456")));
        ok();
        assertTrue(reset.isFinishing());
        assertEquals("false", userApi("u_login", "userid", phone, "passwd", CommonUtils.md5("oldpw123")).get("msg").getAsString());
        assertEquals("true", userApi("u_login", "userid", phone, "passwd", CommonUtils.md5("newpw456")).get("msg").getAsString());
    }

    @Test
    public void loginAndResetShowNetworkFailures() throws IOException {
        signOut();
        Window_login screen = start(Window_login.class);
        for (int round = 0; round < 2; round++) {
            failingHost(round);
            submit(screen, R.id.hx, R.id.dz, "13800000002", R.id.dy, "123456");
            waitFor(() -> dialogText().contains("网络好像不太通畅，登录失败"));
            ok();
        }
        assertFalse(AppConfig.isLoggedIn);

        Window_Gaimi reset = start(Window_Gaimi.class);
        submit(reset, R.id.cp, R.id.fz, "13800000002");
        waitFor(() -> dialogText().contains("网络好像不太通畅，获取验证码失败"));
        ok();
        offline();
        submit(reset, R.id.hx, R.id.fy, "newpw456", R.id.ka, "1234");
        waitFor(() -> dialogText().contains("网络好像不太通畅，修改密码失败"));
        assertFalse(reset.isFinishing());
    }

    @Test
    public void inputChecksGiveTheirToasts() {
        Window_login screen = start(Window_login.class);
        submit(screen, R.id.hx, R.id.dz, "", R.id.dy, "123456");
        assertEquals("请输入正确的账号", toast());
        submit(screen, R.id.hx, R.id.dz, "10002", R.id.dy, "12345");
        assertEquals("请输入正确的密码(6-16位字母或数字)", toast());
        submit(screen, R.id.hx, R.id.dy, "12345678901234567");
        assertEquals("请输入正确的密码(6-16位字母或数字)", toast());

        screen.findViewById(R.id.el).performClick();
        submit(screen, R.id.gd, R.id.gg, "1380000000");
        assertEquals("请输入正确的手机号码", toast());
        submit(screen, R.id.hx, R.id.gf, "abc12345", R.id.gh, "1234");
        assertEquals("请输入正确的手机号码", toast());
        submit(screen, R.id.hx, R.id.gg, "13800000009", R.id.gf, "abc12");
        assertEquals("请设置正确的密码(6-16位字母或数字)", toast());
        submit(screen, R.id.hx, R.id.gf, "abc12345", R.id.gh, "123");
        assertEquals("请输入正确的验证码", toast());

        Window_Gaimi reset = start(Window_Gaimi.class);
        submit(reset, R.id.cp, R.id.fz, "1380000000");
        assertEquals("请输入正确的手机号码", toast());
        submit(reset, R.id.hx, R.id.fy, "newpw456", R.id.ka, "1234");
        assertEquals("请输入正确的手机号码", toast());
        submit(reset, R.id.hx, R.id.fz, "13800000009", R.id.fy, "12345678901234567");
        assertEquals("请设置正确的密码(6-16位字母或数字)", toast());
        submit(reset, R.id.hx, R.id.fy, "newpw456", R.id.ka, "123");
        assertEquals("请输入正确的验证码", toast());
        // none of them went to the server
        assertNull(dialog());
    }
}
