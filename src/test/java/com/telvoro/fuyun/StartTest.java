package com.telvoro.fuyun;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvoro.fuyun.fragment.CommunityTabsFragment;
import com.telvoro.fuyun.fragment.MainGridFragment;
import com.telvoro.fuyun.fragment.ProfileFragment;
import com.telvoro.fuyun.fragment.ProfileGridFragment;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    /** Makes the installed build report another version name, as an older install would. */
    private static void installedVersion(String name) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.versionName = name;
    }

    /** Text of each prompt the last launch showed, one a line. */
    private static String prompts;

    /** Starts the app from its launcher screen, taps the given button of each prompt, and returns the screen it opens. */
    private static Intent launch(int button) {
        MainActivity splash = start(MainActivity.class);
        StringBuilder seen = new StringBuilder();
        Intent[] next = new Intent[1];
        waitFor(() -> {
            if (!dialogText().isEmpty()) {
                seen.append(dialogText()).append('\n');
                dialog().findViewById(button).performClick();
            }
            return (next[0] = nextStarted()) != null;
        });
        prompts = seen.toString();
        assertTrue(splash.isFinishing());
        return next[0];
    }

    /** Lets the system bind FileDownloader's service as it would on a phone. */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The splash as far as it loads the stored sign-in, then home (the splash is left before its timer). */
    private static Window_home home() {
        start(MainActivity.class).finish();
        return start(Window_home.class);
    }

    private static void store(String... nameValue) {
        for (int i = 0; i < nameValue.length; i += 2) {
            CommonUtils.writeInternalFile(RuntimeEnvironment.getApplication(), nameValue[i + 1], nameValue[i]);
        }
    }

    /** An uncaught exception as CrashHandler meets it, without the process kill that follows. */
    private static Window_crash crash(String cause) throws Exception {
        Method save = CrashHandler.class.getDeclaredMethod("saveCrashAndRestart", Throwable.class);
        save.setAccessible(true);
        assertEquals(true, save.invoke(CrashHandler.getInstance(), new IllegalStateException(cause)));
        Intent next = nextStarted();
        assertEquals(Window_crash.class.getName(), next.getComponent().getClassName());
        return start(Window_crash.class, next);
    }

    @SuppressWarnings("unchecked")
    private static List<String> serverCrashes() throws Exception {
        Field store = server.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object data = store.get(server);
        Field crashes = data.getClass().getDeclaredField("crashes");
        crashes.setAccessible(true);
        return (List<String>) crashes.get(data);
    }

    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void a1_startChecksForUpdateAndOpensHome() {
        installedVersion("1.0");
        Intent home = launch(R.id.be);
        assertTrue(prompts, prompts.startsWith("公告|欢迎使用浮云助手"));
        assertEquals(Window_home.class.getName(), home.getComponent().getClassName());
        settle();
        assertNull("home opened twice", nextStarted());
        String ext = CommonUtils.getExternalStoragePath();
        assertTrue(new File(ext + "/Android/data/com.telvoro.fuyun/files/collect").isDirectory());
        assertTrue(new File(ext + "/Android/data/com.telvoro.fuyun/cache").isDirectory());
        assertTrue(new File(ext + "/1浮云助手").isDirectory());
        assertEquals("user", CommonUtils.readInternalFile(RuntimeEnvironment.getApplication(), "logintype"));

        // the notice shows once per id; an older install is offered the update and may decline it
        installedVersion("0.9");
        home = launch(R.id.aw);
        assertTrue(prompts, prompts.startsWith("发现新版本|") && !prompts.contains("公告"));
        assertEquals(Window_home.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void a2_updateDownloadsTheNewVersion() {
        installedVersion("0.9");
        hostDownloadService();
        ShadowStatFs.registerStats(CommonUtils.getExternalStoragePath(), 100000, 100000, 100000);
        start(MainActivity.class);
        waitFor(() -> dialogText().contains("发现新版本"));
        assertTrue(dialogText(), dialogText().contains("1. 修复已知问题\n2. 提升运行速度"));
        ok();
        waitFor(() -> dialogText().startsWith("正在下载新版本") || dialogText().startsWith("连接服务器"));
        // FileDownloader reports through delayed messages: let the clock run
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return !toast().isEmpty();
        });
        assertEquals("新版本下载完成，点击安装", toast());
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertArrayEquals(fetch(AppConfig.userKey), readAll(new File(CommonUtils.getAppFilesDir() + "cache/app.apk")));
        assertEquals("", dialogText());
        settle();
        assertNull("the splash must not go on after the update", nextStarted());
    }

    @Test
    public void a3_crashReportIsUploaded() throws Exception {
        Window_crash screen = crash("boom a3");
        String name = screen.getIntent().getStringExtra("com.telvoro.fuyun.Window_crash");
        String report = CommonUtils.readAppFile(name);
        assertTrue(report, report.contains("App Version: 1.0_1") && report.contains("IllegalStateException: boom a3"));
        back(screen);
        assertFalse(screen.isFinishing());
        int before = serverCrashes().size();
        screen.findViewById(R.id.at).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.at).getVisibility());
        waitFor(() -> !toast().isEmpty());
        assertEquals("感谢反馈，我们会尽快修复", toast());
        assertEquals(before + 1, serverCrashes().size());
        assertEquals(report, serverCrashes().get(before));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startShowsNetworkFailuresAndAsksAgainForPermissions() throws Exception {
        for (int round = 0; round < 2; round++) {
            failingHost(round);
            start(MainActivity.class);
            waitFor(() -> dialogText().contains("网络好像不太通畅，获取数据失败"));
            ok();
        }

        // the request for permissions is interrupted and comes back empty
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity splash = start(MainActivity.class);
        assertTrue(dialogText(), dialogText().contains("权限请求"));
        ok();
        splash.onRequestPermissionsResult(321, new String[0], new int[0]);
        assertTrue(dialogText(), dialogText().contains("权限请求"));
    }

    @Test
    public void crashUploadFailuresLeaveItToRetry() throws Exception {
        Window_crash screen = crash("boom retry");
        View upload = screen.findViewById(R.id.at);
        offline();
        upload.performClick();
        waitFor(() -> dialogText().contains("网络好像不太通畅，请重试一次"));
        dialog().findViewById(R.id.aw).performClick();
        assertEquals(View.VISIBLE, upload.getVisibility());
        assertTrue(screen.findViewById(R.id.au).isEnabled());
        emptyReplies();
        upload.performClick();
        waitFor(() -> dialogText().contains("网络好像不太通畅，请重试一次"));
        ok();

        // the server refuses a blank report
        startHost();
        CommonUtils.writeAppFile(screen.getIntent().getStringExtra("com.telvoro.fuyun.Window_crash"), " ");
        upload.performClick();
        waitFor(() -> !toast().isEmpty());
        assertEquals("没有收到崩溃信息", toast());
        assertEquals(View.VISIBLE, upload.getVisibility());
        assertTrue(screen.findViewById(R.id.au).isEnabled());
    }

    @Test
    public void a4_crashLogOpensInWebPage() throws Exception {
        Window_crash screen = crash("boom a4");
        String name = screen.getIntent().getStringExtra("com.telvoro.fuyun.Window_crash");
        screen.findViewById(R.id.au).performClick();
        Intent next = nextStarted();
        assertEquals(Window_web.class.getName(), next.getComponent().getClassName());
        Window_web page = start(Window_web.class, next);
        assertEquals(name, ((TextView) page.findViewById(R.id.ak)).getText().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:") && url.endsWith(CommonUtils.getAppFilesDir() + "files/" + name));
        assertTrue(new File(Uri.parse(url).getPath()).isFile());
    }

    @Test
    public void a5_homeTabsSwitchAndDoubleBackExits() {
        signOut();
        Window_home home = home();
        assertNotNull(AppConfig.wxApi);
        int[] tabs = {R.id.f5, R.id.f6, R.id.f7, R.id.f8};
        String[] titles = {"美化", "社区", "个人中心", "浮云助手"};
        Class<?>[] pages = {ProfileGridFragment.class, CommunityTabsFragment.class, ProfileFragment.class, MainGridFragment.class};
        assertEquals(MainGridFragment.class, shownPage(home));
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            settle();
            assertEquals(titles[i], ((TextView) home.findViewById(R.id.ak)).getText().toString());
            assertEquals(pages[i], shownPage(home));
        }
        back(home);
        assertEquals("再按一次退出浮云助手", toast());
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
    }

    /** The one fragment shown in the home container. */
    private static Class<?> shownPage(Window_home home) {
        Class<?> shown = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.bf && f.isVisible()) {
                assertNull("two pages shown", shown);
                shown = f.getClass();
            }
        }
        return shown;
    }

    @Test
    public void a6_homeSignsInWithTheStoredAccount() {
        Context app = RuntimeEnvironment.getApplication();
        signOut();
        store("userid", "13800000003", "passwd", CommonUtils.md5("123456"), "logintype", "user");
        home();
        waitFor(() -> AppConfig.isLoggedIn);
        assertEquals("10003", AppConfig.userId);
        assertEquals("小明", AppConfig.shareText);

        signOut();
        AppConfig.pageEnd = null;
        String qq = "QQ" + System.nanoTime();
        store("qq_openid", qq, "qq_access_token", "tok" + qq, "logintype", "tencent");
        home();
        waitFor(() -> AppConfig.isLoggedIn);
        assertTrue(AppConfig.shareText, AppConfig.shareText.startsWith("QQ用户"));
        assertEquals("0", AppConfig.pageEnd);
        assertEquals("tencent", CommonUtils.readInternalFile(app, "logintype"));

        signOut();
        AppConfig.pageEnd = null;
        JsonObject wx = get("sns/oauth2/access_token?appid=" + AppConfig.wechatAppId + "&code=a6" + System.nanoTime());
        store("wx_openid", wx.get("openid").getAsString(), "wx_refresh_token", wx.get("refresh_token").getAsString(),
                "logintype", "weixin");
        home();
        waitFor(() -> AppConfig.isLoggedIn);
        assertTrue(AppConfig.shareText, AppConfig.shareText.startsWith("微信用户"));
        assertEquals("0", AppConfig.pageEnd);
        assertEquals(wx.get("refresh_token").getAsString(), CommonUtils.readInternalFile(app, "wx_refresh_token"));

        signOut();
        store("userid", "10003", "passwd", CommonUtils.md5("654321"), "logintype", "user");
        home();
        waitFor(() -> dialogText().contains("自动登录失败：密码错误"));
        assertFalse(AppConfig.isLoggedIn);
    }

    @Test
    public void homeSignInShowsNetworkFailures() throws Exception {
        signOut();
        AppConfig.userId = "10003";
        AppConfig.savedPassword = CommonUtils.md5("123456");
        AppConfig.loginType = "user";
        for (int round = 0; round < 2; round++) {
            failingHost(round);
            start(Window_home.class);
            waitFor(() -> dialogText().contains("网络好像不太通畅，自动登录失败"));
            ok();
        }
        assertFalse(AppConfig.isLoggedIn);
    }

    /** A push as MiPush hands it to the app's receiver when the user taps its notification. */
    private static void push(String payload) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(payload);
        message.setNotified(true);
        new MiPushReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra(PushMessageReceiver.KEY_MESSAGE, message));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Home, signed in as the stored account, and the screen it opens for the queued push. */
    private static Intent routed() {
        home();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertTrue(AppConfig.isLoggedIn);
        assertTrue(AppConfig.pushDataList.isEmpty());
        return next[0];
    }

    @Test
    public void a7_pushedItemsOpen() {
        signOut();
        AppConfig.pushDataList.clear();
        store("userid", "10003", "passwd", CommonUtils.md5("123456"), "logintype", "user");
        push("{\"message\":\"1\",\"tid\":\"102\"}");
        Intent post = routed();
        assertEquals(Window_bbs_tie_detailed.class.getName(), post.getComponent().getClassName());
        assertEquals("102", post.getStringExtra("tid"));

        push("{\"message\":\"2\",\"url\":\"http://127.0.0.1/html/help_document.php?cation=1\",\"name\":\"使用说明\"}");
        Intent page = routed();
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(page, 0);
        assertEquals(Window_web.class.getName(), handler.activityInfo.name);
        Window_web web = start(Window_web.class, page);
        assertEquals("使用说明", ((TextView) web.findViewById(R.id.ak)).getText().toString());
        assertEquals("http://127.0.0.1/html/help_document.php?cation=1",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        push("{\"message\":\"3\",\"url\":\"http://example.com/news\"}");
        Intent link = routed();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.com/news", link.getDataString());

        push("{\"message\":\"4\"}");
        assertEquals(Window_bbs_aite.class.getName(), routed().getComponent().getClassName());
    }

    @Test
    public void a8_fullScreenImageClosesOnTap() {
        Window_qmkge kge = start(Window_qmkge.class);
        assertEquals("不会找？", ((TextView) kge.findViewById(R.id.at)).getText().toString()); // the link is empty
        kge.findViewById(R.id.at).performClick();
        Intent started = nextStarted();
        assertEquals(Window_suspension.class.getName(), started.getComponent().getClassName());
        Window_suspension shown = start(Window_suspension.class, started);
        ImageView image = shown.findViewById(R.id.dg);
        assertEquals(R.drawable.h2, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        assertTrue(shown.isFinishing());

        Window_suspension plain = start(Window_suspension.class);
        ImageView def = plain.findViewById(R.id.dg);
        assertEquals(R.drawable.h4, shadowOf(def.getDrawable()).getCreatedFromResId());
        back(plain);
        assertTrue(plain.isFinishing());
    }
}
