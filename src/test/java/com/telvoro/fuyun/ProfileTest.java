package com.telvoro.fuyun;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaiky.imagespickers.ImageSelectorActivity;
import com.telvoro.fuyun.fragment.ProfileFragment;
import com.telvoro.fuyun.jsonData.Update;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.AuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C1-C8: the profile tab of Window_home against the replacement backend. */
public class ProfileTest extends AppTestBase {
    static final String USER = new funNa().getUserAPIKey(null);
    static final String BBS = new funNa().getbbsKey(null);

    private ActivityController<Window_home> home;

    @Test
    public void loggedOutProfileSendsEverySectionToLogin() {
        openHome();
        profileTab();
        assertEquals(View.VISIBLE, pv(R.id.at).getVisibility());
        assertEquals(View.GONE, pv(R.id.em).getVisibility());
        assertTrue(texts(grid()), texts(grid()).startsWith("-|回复|-|帖子|-|钻石|"));
        for (int pos : new int[]{0, 1, 2, 5}) {
            cell(pos);
            assertStarted(Window_login.class);
        }
        assertEquals("登录后才能查看系统消息", toast());
        pv(R.id.jq).performClick();
        assertStarted(Window_login.class);
        pv(R.id.at).performClick();
        assertStarted(Window_login.class);
    }

    @Test
    public void countersHeaderAndSections() {
        openHome();
        JsonObject me = freshUser();
        newPost("t2计数帖" + (System.nanoTime() % 100000));
        AppConfig.shareTitle = AppConfig.postCount = AppConfig.money = "-";
        profileTab();
        waitFor(() -> texts(grid()).startsWith("0|回复|1|帖子|0|钻石|"));
        assertTrue(texts(grid()), texts(grid()).contains("系统消息|1|"));
        assertEquals(View.GONE, pv(R.id.at).getVisibility());
        assertEquals(me.get("username").getAsString() + "|ID:" + me.get("userid").getAsString() + "|", texts(pv(R.id.em)));

        cell(0);
        assertStarted(Window_reply_view.class);
        cell(2);
        assertTrue(dialogText().contains("钻石可用来使用浮云助手的某些功能"));
        ok();
        cell(5);
        assertStarted(Window_service_message.class);
        assertFalse(texts(grid()).contains("系统消息|1|"));
        pv(R.id.em).performClick();
        assertStarted(Window_userData.class);
    }

    @Test
    public void avatarFromGallery() throws Exception {
        openHome();
        String uid = freshUser().get("userid").getAsString();
        profileTab();
        pv(R.id.jq).performClick();
        idle();
        assertTrue(dialogText(), dialogText().startsWith("修改头像|相册选择图片|使用腾讯头像|使用微信头像|"));
        choose(0);
        Intent pick = assertStarted(ImageSelectorActivity.class);
        File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        BufferedImage picture = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(10, 10, 140, 140);
        g.dispose();
        try (FileOutputStream out = new FileOutputStream(img)) {
            ImageIO.write(picture, "png", out);
        }
        // the picker hands back the chosen (cropped) file as its stand-in does
        Intent picked = new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(img.getPath())));
        String base = AppConfig.apiBaseUrl;
        AppConfig.apiBaseUrl = "http://127.0.0.1:9/"; // unreachable: the upload fails
        shadowOf(home.get()).receiveResult(pick, Activity.RESULT_OK, picked);
        waitFor(() -> dialogText().contains("网络好像不太通畅，设置头像失败，请稍后重试一次"));
        ok();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(texts(d.getWindow().getDecorView()), d.isShowing());
        }
        AppConfig.apiBaseUrl = base;
        shadowOf(home.get()).receiveResult(pick, Activity.RESULT_OK, picked);
        waitFor(() -> toast().equals("头像设置成功"));
        String url = me().get("usertxUrl").getAsString();
        assertTrue(url, url.contains("uploads/tx_" + uid + "_"));
        assertEquals(url, AppConfig.avatarUrl);
    }

    @Test
    public void avatarFromQQ() {
        openHome();
        freshUser();
        profileTab();
        pv(R.id.jq).performClick();
        choose(1);
        answerQQ(home.get());
        waitFor(() -> toast().equals("头像设置成功"));
        assertTrue(me().get("usertxUrl").getAsString().contains("/tx/qq_"));
    }

    @Test
    public void avatarFromWeChat() {
        openHome();
        freshUser();
        profileTab();
        pv(R.id.jq).performClick();
        choose(2);
        home.pause();
        answerWeChat("t2c6" + System.nanoTime());
        home.resume();
        waitFor(() -> toast().equals("头像设置成功"));
        assertTrue(me().get("usertxUrl").getAsString().contains("/tx/wx_"));
        assertNull(AppConfig.wechatCode);
    }

    @Test
    public void avatarFromQQOrWeChatFailsOrAnswersEmpty() throws Exception {
        openHome();
        freshUser();
        profileTab();
        String base = AppConfig.apiBaseUrl;
        emptyReplies();
        profileTab(); // opening the tab asks for the counters again
        settle();
        AppConfig.apiBaseUrl = base;
        for (int k = 0; k < 2; k++) {
            pv(R.id.jq).performClick();
            choose(1);
            failingHost(k);
            answerQQ(home.get());
            waitFor(() -> dialogText().contains("网络好像不太通畅，设置头像失败，请稍后重试一次"));
            assertNoSpinner();
            ok();
            AppConfig.apiBaseUrl = base;
        }
        String wxBase = AppConfig.wechatApiUrl;
        for (int k = 0; k < 2; k++) {
            pv(R.id.jq).performClick();
            choose(2);
            home.pause();
            answerWeChat("t2w" + System.nanoTime());
            if (k == 0) {
                AppConfig.wechatApiUrl = "http://127.0.0.1:1/";
            } else {
                emptyReplies();
                AppConfig.wechatApiUrl = AppConfig.apiBaseUrl;
                AppConfig.apiBaseUrl = base;
            }
            home.resume();
            waitFor(() -> dialogText().contains("网络好像不太通畅，登录失败，请稍后重试一次"));
            assertNoSpinner();
            ok();
            AppConfig.wechatApiUrl = wxBase;
        }
        AppConfig.wechatCode = null;
    }

    @Test
    public void avatarReplyAfterLeavingHome() throws Exception {
        openHome();
        freshUser();
        profileTab();
        pv(R.id.jq).performClick();
        choose(1);
        String base = AppConfig.apiBaseUrl;
        CountDownLatch release = new CountDownLatch(1);
        try (ServerSocket host = holdingHost(base, release)) {
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + host.getLocalPort() + "/";
            answerQQ(home.get());
            // as on Android 6 and older, where home's onDestroy leaves the process running
            int sdk = Build.VERSION.SDK_INT;
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
            try {
                home.pause().stop().destroy();
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            }
            release.countDown();
            settle();
            settle();
            settle();
        }
    }

    /** No loading dialog (its spinner is R.id.k6) is left showing. */
    private static void assertNoSpinner() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && d.findViewById(R.id.k6) != null);
        }
    }

    @Test
    public void shareToQQGivesDiamond() {
        openHome();
        freshUser();
        AppConfig.shareDataList = new Gson().fromJson(api("userapi.php", USER, "update", "imei", "t2"), Update.class).share;
        profileTab();
        int before = me().get("money").getAsInt();
        cell(3);
        choose(1);
        answerQQ(home.get());
        waitFor(() -> toast().equals("分享成功"));
        waitFor(() -> me().get("money").getAsInt() == before + 1);
    }

    @Test
    public void clearCache() throws Exception {
        openHome();
        profileTab();
        File dir = new File(CommonUtils.getAppFilesDir() + "cache/");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "t2a.ylt")).close();
        new FileOutputStream(new File(dir, "t2b.png")).close();
        int n = dir.listFiles(File::isFile).length;
        cell(4);
        waitFor(() -> toast().equals("清除完毕，共清除" + n + "个缓存文件"));
        assertEquals(0, dir.listFiles(File::isFile).length);
        cell(4);
        waitFor(() -> dialogText().contains("很干净，没有需要清理的缓存"));
    }

    @Test
    public void ownPostsSection() {
        openHome();
        freshUser();
        String title = "t2我的帖" + (System.nanoTime() % 100000);
        newPost(title);
        profileTab();
        cell(1);
        Activity posts = start(Window_user_tie_array.class, assertStarted(Window_user_tie_array.class));
        waitFor(() -> screen(posts).contains(title));
        assertFalse(screen(posts).contains("浮云助手社区版规"));
    }

    /** A signed call as the app makes one: open = md5(id + each value in order + code + auth + key). */
    static JsonObject api(String path, String key, String id, String... kv) {
        StringBuilder q = new StringBuilder(path + "?id=" + id);
        StringBuilder sign = new StringBuilder(id);
        for (int i = 0; i < kv.length; i += 2) {
            q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
            sign.append(kv[i + 1]);
        }
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        return get(q + "&code=" + code + "&auth=" + auth + "&open=" + CommonUtils.md5(sign + code + auth + key));
    }

    /** Registers a new account with a fresh phone and signs it in; returns the login reply. */
    static JsonObject freshUser() {
        return signIn(register(), "123456");
    }

    /** Registers a new account (password 123456) with a fresh phone; returns the phone. */
    static String register() {
        String phone = "139" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
        api("userapi.php", USER, "getRegCode", "phone", phone);
        JsonObject r = api("userapi.php", USER, "u_regs", "userid", phone, "passwd", CommonUtils.md5("123456"),
                "smscode", server.lastSmsCode(phone), "uuid", "t2", "gender", "男生");
        assertEquals(r.toString(), "true", r.get("msg").getAsString());
        return phone;
    }

    static JsonObject me() {
        return api("userapi.php", USER, "u_get_data", "token", AppConfig.loginToken);
    }

    static String newPost(String title) {
        JsonObject r = api("bbs/new_theme.php", BBS, "new", "lid", "4", "title", title, "text", "t2 post text", "token", AppConfig.loginToken);
        assertEquals(r.toString(), "true", r.get("msg").getAsString());
        return r.get("tid").getAsString();
    }

    /** Window_home as the launcher leaves it with no stored login (sign in after this). */
    private void openHome() {
        signOut();
        AppConfig.loginType = "";
        AppConfig.wechatCode = null;
        AppConfig.wechatShareDone = false;
        home = Robolectric.buildActivity(Window_home.class).setup();
    }

    private void profileTab() {
        home.get().findViewById(R.id.f7).performClick();
        idle();
    }

    private View pv(int id) {
        return pv(home.get(), id);
    }

    static View pv(Window_home home, int id) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no profile tab");
    }

    private GridView grid() {
        return (GridView) pv(R.id.cr);
    }

    private void cell(int pos) {
        grid().performItemClick(grid().getChildAt(pos), pos, pos);
        idle();
    }

    static Intent assertStarted(Class<?> cls) {
        Intent started = nextStarted();
        assertEquals(cls.getName(), started == null ? null : started.getComponent().getClassName());
        return started;
    }

    /** Taps row pos of the list or grid in the dialog on top (ChoiceDialog, ShareDialog). */
    static void choose(int pos) {
        AdapterView<?> list = find(dialog().getWindow().getDecorView(), AdapterView.class);
        list.performItemClick(list.getChildAt(pos), pos, pos);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Plays the QQ app: confirms the stand-in's screen and hands its answer back to the caller. */
    static void answerQQ(Activity caller) {
        Intent req = assertStarted(AuthActivity.class);
        // a device of its own, so no earlier QQ account of this run holds the same openid
        Settings.Secure.putString(caller.getContentResolver(), Settings.Secure.ANDROID_ID, "t2" + System.nanoTime());
        AuthActivity qq = Robolectric.buildActivity(AuthActivity.class, req).setup().get();
        find(qq.getWindow().getDecorView(), Button.class).performClick();
        shadowOf(caller).receiveResult(req, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());
        idle();
    }

    /** Plays the WeChat app: delivers a sign-in answer with this code to WXEntryActivity. */
    static void answerWeChat(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        resp.state = "wechat_sdk_demo_test";
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp?appid=" + AppConfig.wechatAppId;
        int sdk = 0x27000D00;
        Intent answer = new Intent().putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm"));
        Activity entry = start(WXEntryActivity.class, answer);
        assertTrue(entry.isFinishing());
        assertEquals(code, AppConfig.wechatCode);
    }
}
