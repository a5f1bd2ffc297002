package com.telvoro.fuyun;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvoro.fuyun.adapter.MenuAdapter;
import com.telvoro.fuyun.fragment.MainGridFragment;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.AppState;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab's tools (MainGridFragment) and the screens they open. */
public class ToolsTest extends AppTestBase {
    private static final String KUAISHOU = "com.smile.gifmaker";
    private static final String KARAOKE = "com.tencent.karaoke";

    private static GridView homeGrid() {
        AppConfig.loginType = null; // no stored login type: no auto-login
        Window_home home = start(Window_home.class);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainGridFragment) {
                return (GridView) f.getView().findViewById(R.id.cr);
            }
        }
        throw new AssertionError("no home grid");
    }

    private static void install(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void uninstall(String pkg) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(pkg);
    }

    /** Picks entry i of the bottom list dialog (ItemListDialog). */
    private static void pick(int i) {
        AbsListView list = dialog().findViewById(R.id.ec);
        list.performItemClick(null, i, i);
    }

    /** A mutual-comment request signed as the app signs it, sent for another user. */
    private static JsonObject nextTarget(String userid, String token, String ownWork) {
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        String open = CommonUtils.md5("getpinglist" + userid + token + "1" + ownWork + code + auth
                + new funNa().getmphzqKey(RuntimeEnvironment.getApplication()));
        return get("qmkge.php?id=getpinglist&userid=" + userid + "&token=" + token + "&ikgeid=" + ownWork
                + "&num=1&code=" + code + "&auth=" + auth + "&open=" + open);
    }

    /** The user enables the assistant service; the system connects it. */
    private static AssistantService assistant() {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putInt(settings, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(settings, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.telvoro.fuyun/com.telvoro.fuyun.AssistantService");
        AppState.serviceConnected = 0;
        AssistantService service = Robolectric.buildService(AssistantService.class).create().get();
        service.onServiceConnected();
        assertEquals(1, AppState.serviceConnected);
        assertEquals(service, AppConfig.assistantService);
        return service;
    }

    /** The user has not enabled the assistant service, or the system stopped it. */
    private static void assistantOff() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        AppState.serviceConnected = 0;
    }

    private static AccessibilityNodeInfo node(String cls, String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(cls);
        node.setText(text);
        node.setClickable(text != null);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    /** The other app's window as the service sees it, with one event from that app. */
    private static void show(AssistantService service, String pkg, int type, AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
    }

    private static boolean clicked(AccessibilityNodeInfo node) {
        return shadowOf(node).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /** The work page opened in the other app: the service opens the comment box, types the comment, sends it, goes back. */
    private static void commentInOtherApp(AssistantService service, String pkg) {
        AccessibilityNodeInfo entry = node("android.widget.TextView", "说点什么...");
        show(service, pkg, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, node("android.widget.FrameLayout", null, entry));
        assertTrue(clicked(entry));
        AccessibilityNodeInfo box = node("android.widget.EditText", null);
        AccessibilityNodeInfo send = node("android.widget.Button", "发送");
        int backs = shadowOf(service).getGlobalActionsPerformed().size();
        show(service, pkg, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, node("android.widget.FrameLayout", null, box, send));
        Pair<Integer, Bundle> typed = shadowOf(box).getPerformedActionsWithArgs().get(0);
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) typed.first);
        assertNotNull(AppState.commentText);
        assertEquals(AppState.commentText, typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        assertTrue(clicked(send));
        assertEquals(backs + 1, shadowOf(service).getGlobalActionsPerformed().size());
    }

    /**
     * Ten comments: each time the screen opens the next work in the other app, the service comments
     * and goes back, and the screen asks for the next one; then the round ends.
     */
    private static void commentRound(ActivityController<?> screen, AssistantService service, String pkg,
                                     String linkPrefix, String ownWork) {
        pick(0);
        for (int i = 0; i < 10; i++) {
            Intent[] opened = new Intent[1];
            waitFor(() -> (opened[0] = nextStarted()) != null);
            String target = opened[0].getDataString();
            assertTrue(target, target.startsWith(linkPrefix));
            assertNotEquals(ownWork, target.substring(linkPrefix.length()));
            screen.pause();
            commentInOtherApp(service, pkg);
            screen.resume();
        }
        waitFor(() -> dialogText().contains("评论完成，接下来你只需等待网友们的回评"));
        assertFalse(AppState.roundRunning);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup();
        waitFor(() -> !dialog().isShowing()); // the loading dialog closes with the counters
        return controller;
    }

    @Test
    public void e1_homeGridNeedsLogin() {
        signOut();
        GridView grid = homeGrid();
        MenuAdapter adapter = (MenuAdapter) grid.getAdapter();
        assertEquals(3, adapter.getCount());
        for (int i = 0; i < 3; i++) {
            View cell = adapter.getView(i, null, grid);
            assertFalse(((TextView) cell.findViewById(R.id.menu_label)).getText().toString().isEmpty());
            assertNotNull(((ImageView) cell.findViewById(R.id.menu_icon)).getDrawable());
            grid.performItemClick(null, i, i);
            assertEquals(Window_login.class.getName(), startedClass());
        }
    }

    @Test
    public void e3_kgeToolChecksTheKaraokeApp() {
        GridView grid = homeGrid();
        signIn("10002", "123456");
        AppConfig.styleId = "1";
        grid.performItemClick(null, 1, 1);
        Intent ready = nextStarted();
        assertEquals(Window_news_ready.class.getName(), ready.getComponent().getClassName());
        assertEquals("4", ready.getStringExtra("sendType"));
        assertEquals(R.drawable.h2, ready.getIntExtra("faqImageID", 0));

        AppConfig.styleId = "0";
        uninstall(KARAOKE);
        grid.performItemClick(null, 1, 1);
        assertTrue(dialogText().contains("该功能需要安装全民K歌，现在开始安装吗？"));
        ok();
        assertEquals("http://kg.qq.com/", startedClass());

        install(KARAOKE, "7.1.8.278");
        grid.performItemClick(null, 1, 1);
        assertEquals(Window_qmkge.class.getName(), startedClass());
        uninstall(KARAOKE);
    }

    @Test
    public void e2_kuaishouToolChecksTheKuaishouApp() {
        GridView grid = homeGrid();
        signIn("10002", "123456");
        AppConfig.typeId = "1";
        grid.performItemClick(null, 0, 0);
        Intent ready = nextStarted();
        assertEquals(Window_news_ready.class.getName(), ready.getComponent().getClassName());
        assertEquals("3", ready.getStringExtra("sendType"));
        assertEquals(R.drawable.gz, ready.getIntExtra("faqImageID", 0));

        AppConfig.typeId = "0";
        uninstall(KUAISHOU);
        grid.performItemClick(null, 0, 0);
        assertTrue(dialogText().contains("该功能需要安装快手，现在开始安装吗？"));
        ok();
        assertTrue(startedClass().startsWith("https://mobile.baidu.com/"));
        install(KUAISHOU, null);
        grid.performItemClick(null, 0, 0);
        assertTrue(dialogText().contains("获取快手应用版本号失败"));
        ok();
        assertEquals(Window_gifmsg.class.getName(), startedClass());
        install(KUAISHOU, "6.0.0.1");
        grid.performItemClick(null, 0, 0);
        assertTrue(dialogText().contains("你使用的快手版本并非(5.5.5.5845)的快手"));
        ok();
        assertEquals(Window_gifmsg.class.getName(), startedClass());
        install(KUAISHOU, "5.5.5.5845");
        grid.performItemClick(null, 0, 0);
        assertEquals(Window_gifmsg.class.getName(), startedClass());
        uninstall(KUAISHOU);
    }

    @Test
    public void e2_kuaishouMutualCommentRound() {
        AppState.roundRunning = false;
        AssistantService service = assistant();
        signIn("10002", "123456");
        ActivityController<Window_gifmsg> screen = open(Window_gifmsg.class);
        int before = Integer.parseInt(text(screen.get(), R.id.gif_total));
        ((EditText) screen.get().findViewById(R.id.gif_link)).setText(AppConfig.apiBaseUrl + "i/photo/lwx?userId=123456&photoId=5234567890");
        screen.get().findViewById(R.id.gif_start).performClick();
        waitFor(() -> dialog().findViewById(R.id.ec) != null);
        commentRound(screen, service, KUAISHOU, "kwai://work/", "5234567890");

        Window_gifmsg again = open(Window_gifmsg.class).get();
        assertEquals(before + 10, Integer.parseInt(text(again, R.id.gif_total)));
    }

    @Test
    public void e4_hongbaoToolOpensRedPacketsThroughTheService() throws Exception {
        GridView grid = homeGrid();
        signIn("10002", "123456");
        grid.performItemClick(null, 2, 2);
        Intent tool = nextStarted();
        assertEquals(Window_wx_hbbk.class.getName(), tool.getComponent().getClassName());
        AppState.redPacketOn = false;
        assistantOff();
        ActivityController<Window_wx_hbbk> screen = Robolectric.buildActivity(Window_wx_hbbk.class, tool).setup();
        Window_wx_hbbk hbbk = screen.get();
        hbbk.findViewById(R.id.hb_switch).performClick();
        assertTrue(dialogText().contains("请开启助手服务"));
        ok();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        assertEquals("抢红包已关闭", text(hbbk, R.id.hb_state));

        AssistantService service = assistant();
        hbbk.findViewById(R.id.hb_switch).performClick();
        assertEquals("抢红包已开启", text(hbbk, R.id.hb_state));
        assertEquals("关闭抢红包", text(hbbk, R.id.hb_switch));

        // WeChat: a red packet notification, the chat with the packet, its 開 dialog, the detail page
        Intent chat = new Intent(Intent.ACTION_VIEW).setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        Notification note = new Notification();
        note.contentIntent = PendingIntent.getActivity(hbbk, 0, chat, PendingIntent.FLAG_IMMUTABLE);
        AccessibilityEvent arrived = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        arrived.setPackageName("com.tencent.mm");
        arrived.getText().add("小红: [微信红包]恭喜发财，大吉大利");
        arrived.setParcelableData(note);
        service.onAccessibilityEvent(arrived);
        assertEquals("com.tencent.mm.ui.LauncherUI", nextStarted().getComponent().getClassName());
        AccessibilityNodeInfo packet = node("android.widget.TextView", "领取红包");
        show(service, "com.tencent.mm", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, node("android.widget.ListView", null, packet));
        assertTrue(clicked(packet));
        AccessibilityNodeInfo open = node("android.widget.Button", "開");
        show(service, "com.tencent.mm", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, node("android.widget.FrameLayout", null, open));
        assertTrue(clicked(open));
        int backs = shadowOf(service).getGlobalActionsPerformed().size();
        show(service, "com.tencent.mm", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, node("android.widget.FrameLayout", null,
                node("android.widget.TextView", "已存入零钱")));
        assertEquals(backs + 1, shadowOf(service).getGlobalActionsPerformed().size());

        hbbk.findViewById(R.id.hb_switch).performClick();
        assertEquals("抢红包已关闭", text(hbbk, R.id.hb_state));
        AccessibilityNodeInfo ignored = node("android.widget.TextView", "领取红包");
        show(service, "com.tencent.mm", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, node("android.widget.ListView", null, ignored));
        assertFalse(clicked(ignored));

        hbbk.findViewById(R.id.hb_switch).performClick();
        service.onUnbind(new Intent());
        screen.pause().resume();
        assertEquals("抢红包已关闭", text(hbbk, R.id.hb_state));
    }

    @Test
    public void e5_kgeStatsShowWhoCommentedOnMyWork() {
        JsonObject other = signIn("10003", "123456");
        JsonObject target = nextTarget("10003", other.get("token").getAsString(), "Ab34defKg");
        assertEquals("true", target.get("msg").getAsString());
        assertNotEquals("Ab34defKg", target.get("kgeid").getAsString());
        signIn(target.get("muserid").getAsString(), "123456");
        Window_qmkge kge = start(Window_qmkge.class);
        AbsListView list = kge.findViewById(R.id.ea);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("小明", ((String[]) list.getAdapter().getItem(0))[0]);
        assertTrue(Integer.parseInt(text(kge, R.id.ds)) >= 1);
    }

    @Test
    public void kgeStatsShowNetworkFailures() throws Exception {
        signIn("10002", "123456");
        for (int round = 0; round < 2; round++) {
            failingHost(round);
            Window_qmkge kge = start(Window_qmkge.class);
            waitFor(() -> dialogText().contains("网络好像不太通畅，获取数据失败"));
            ok();
            assertTrue(kge.isFinishing());
        }
    }

    @Test
    public void e6_kgeHelpPageAndWhereToFindTheLink() throws Exception {
        signIn("10002", "123456");
        Window_qmkge kge = open(Window_qmkge.class).get();
        kge.findViewById(R.id.cc).performClick();
        Intent web = nextStarted();
        assertEquals(Window_web.class.getName(), web.getComponent().getClassName());
        Window_web page = start(Window_web.class, web);
        assertEquals("全民K歌互评常见问题解答", text(page, R.id.ak));
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(AppConfig.apiBaseUrl + "html/help_document.php?cation=4", url);
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("全民K歌互评常见问题解答"));
        }

        kge.findViewById(R.id.at).performClick();
        assertTrue(showsPicture(R.drawable.h2));
    }

    @Test
    public void e7_kgeMutualCommentRound() {
        AppState.roundRunning = false;
        AssistantService service = assistant();
        signIn("10002", "123456");
        ActivityController<Window_qmkge> screen = open(Window_qmkge.class);
        int before = Integer.parseInt(text(screen.get(), R.id.kh));
        ((EditText) screen.get().findViewById(R.id.c2)).setText(AppConfig.apiBaseUrl + "kg/s/Xy12abcKg");
        screen.get().findViewById(R.id.at).performClick();
        waitFor(() -> dialogText().contains("歌曲名：《夏夜晚风》\n你要评论的是这首歌吗？"));
        ok();
        commentRound(screen, service, KARAOKE, "qmkege://kege.com?action=detail&share_id=", "Xy12abcKg");

        Window_qmkge again = open(Window_qmkge.class).get();
        assertEquals(before + 10, Integer.parseInt(text(again, R.id.kh)));
    }

    @Test
    public void e8_submitWorks() {
        signIn("10003", "123456");
        Intent kg = new Intent().putExtra("sendType", "4").putExtra("faqImageID", R.drawable.h2);
        Window_news_ready ready = start(Window_news_ready.class, kg);
        waitFor(() -> ready.findViewById(R.id.e4).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ready.findViewById(R.id.eh).getVisibility());
        assertEquals("全民K歌互评正在准备中，提交作品后等待开放即可。", text(ready, R.id.i1));
        assertTrue(text(ready, R.id.dp).matches("准备阶段已完成[0-9.]+%"));
        assertEquals("粘贴全民K歌作品链接", ((EditText) ready.findViewById(R.id.jl)).getHint().toString());
        ready.findViewById(R.id.cc).performClick();
        assertTrue(showsPicture(R.drawable.h2));

        ((EditText) ready.findViewById(R.id.jl)).setText(AppConfig.apiBaseUrl + "kg/s/Gh90mnoKg");
        ready.findViewById(R.id.hx).performClick();
        waitFor(() -> dialogText().contains("歌曲名：《新的一天》\n是这首歌吗？"));
        ok();
        waitFor(() -> dialogText().contains("作品提交成功"));
        ok();
        ready.findViewById(R.id.hx).performClick();
        waitFor(() -> dialogText().contains("是这首歌吗？"));
        ok();
        waitFor(() -> "这个作品已经提交过了".equals(toast()));

        Intent ks = new Intent().putExtra("sendType", "3").putExtra("faqImageID", R.drawable.gz);
        Window_news_ready kuaishou = start(Window_news_ready.class, ks);
        EditText link = kuaishou.findViewById(R.id.jl);
        link.setText(AppConfig.apiBaseUrl + "i/photo/lwx?userId=123457&photoId=5234567891");
        kuaishou.findViewById(R.id.hx).performClick();
        waitFor(() -> "不支持图集作品的互评和双击，请使用视频作品。".equals(toast()));
        link.setText(AppConfig.apiBaseUrl + "i/photo/lwx?userId=123456&photoId=5234567890");
        kuaishou.findViewById(R.id.hx).performClick();
        waitFor(() -> "这个作品已经提交过了".equals(toast()));
    }

    @Test
    public void e9_jumpScoreFromTheCopiedSession() {
        signIn("10002", "123456");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "{\"base_req\":{\"session_id\":\"wxJumpSession0123456789\",\"fast\":1}}"));
        Window_wx_jump jump = start(Window_wx_jump.class);
        assertEquals("wxJumpSession0123456789", text(jump, R.id.h_));
        jump.findViewById(R.id.ce).performClick();
        pick(2);
        assertEquals("选择冲榜分数：634分", text(jump, R.id.ce));
        jump.findViewById(R.id.be).performClick();
        waitFor(() -> dialogText().contains("冲榜成功\n分数：634\n请到游戏排行榜查看"));
        ok();
        assertTrue(dialogText().contains("请注意，同一个session短时间内不要频繁冲榜"));
    }

    /** E7, E8 when the work's host can't be reached: each link check says it failed and closes its spinner. */
    @Test
    public void linkChecksOffline() {
        signIn("10002", "123456");
        String gone = "http://127.0.0.1:1/";
        Window_qmkge kge = open(Window_qmkge.class).get();
        ((EditText) kge.findViewById(R.id.c2)).setText(gone + "kg/s/Xy12abcKg");
        kge.findViewById(R.id.at).performClick();
        waitFor(() -> "查询作品失败".equals(toast()));
        assertFalse(dialog().isShowing());
        String[][] checks = {{"3", "i/photo/lwx?userId=123456&photoId=5234567890", "没有解析到作品信息，请检查作品链接是否正确"},
                {"5", "share/video/6512345678901234567", "获取抖音ID失败，请检查网络是否通畅"}};
        for (String[] check : checks) {
            Window_news_ready ready = start(Window_news_ready.class, new Intent().putExtra("sendType", check[0]));
            waitFor(() -> !dialog().isShowing());
            ((EditText) ready.findViewById(R.id.jl)).setText(gone + check[1]);
            ready.findViewById(R.id.hx).performClick();
            waitFor(() -> check[2].equals(toast()));
            assertFalse(dialog().isShowing());
        }
    }

    @Test
    public void inputChecks() {
        signIn("10002", "123456");
        Window_qmkge kge = open(Window_qmkge.class).get();
        EditText link = kge.findViewById(R.id.c2);
        link.setText("kg.qq.com/node/play?s=Xy12abcKg");
        assertEquals("开始互评", text(kge, R.id.at));
        kge.findViewById(R.id.at).performClick();
        assertEquals("请输入正确的全民K歌链接", toast());
        link.setText("");
        assertEquals("不会找？", text(kge, R.id.at));
        link.setText(AppConfig.apiBaseUrl + "kg/u/10002");
        kge.findViewById(R.id.at).performClick();
        waitFor(() -> "请勿输入主页链接，请输入正确的全民K歌作品链接".equals(toast()));
        link.setText(AppConfig.apiBaseUrl + "kg/s/NoSuchWork");
        kge.findViewById(R.id.at).performClick();
        waitFor(() -> "作品不存在，请输入正确的全民K歌作品链接".equals(toast()));

        Window_news_ready kg = start(Window_news_ready.class, new Intent().putExtra("sendType", "4"));
        kg.findViewById(R.id.hx).performClick();
        assertEquals("请输入正确的全民K歌链接", toast());
        Window_news_ready ks = start(Window_news_ready.class, new Intent().putExtra("sendType", "3"));
        ((EditText) ks.findViewById(R.id.jl)).setText("http://www.gifshow.com/i/photo/lwx?photoId=5234567890");
        ks.findViewById(R.id.hx).performClick();
        assertEquals("请输入有效的快手作品地址", toast());
        ((EditText) ks.findViewById(R.id.jl)).setText(AppConfig.apiBaseUrl + "i/photo/lwx?userId=1&photoId=5239999999");
        ks.findViewById(R.id.hx).performClick();
        waitFor(() -> "没有解析到作品信息，请检查作品链接是否正确".equals(toast()));

        assistantOff();
        kge.chooseCommentCount("Xy12abcKg");
        pick(0);
        assertTrue(dialogText().contains("请开启助手服务"));
        ok();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        assistant();
        AppState.serviceConnected = 0; // the service was stopped meanwhile
        kge.chooseCommentCount("Xy12abcKg");
        pick(0);
        assertTrue(dialogText().contains("很抱歉，助手服务失效无法运行"));

        Window_gifmsg gif = start(Window_gifmsg.class);
        gif.findViewById(R.id.gif_start).performClick();
        assertTrue(showsPicture(R.drawable.gz));
        ((EditText) gif.findViewById(R.id.gif_link)).setText("http://www.gifshow.com/i/photo/lwx?photoId=5234567890");
        gif.findViewById(R.id.gif_start).performClick();
        assertEquals("请输入有效的快手作品地址", toast());

        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", ""));
        Window_wx_jump jump = start(Window_wx_jump.class);
        ((EditText) jump.findViewById(R.id.h_)).setText("short");
        jump.findViewById(R.id.be).performClick();
        assertTrue(dialogText().contains("请输入正确的sessionid，如不会输入，请查看视频教程。"));
    }
}
