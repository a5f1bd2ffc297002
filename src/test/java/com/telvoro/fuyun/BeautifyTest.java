package com.telvoro.fuyun;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.telvoro.fuyun.adapter.MenuAdapter;
import com.telvoro.fuyun.fragment.ProfileGridFragment;
import com.telvoro.fuyun.model.ImageRef;
import com.telvoro.fuyun.model.PagingInfo;
import com.telvoro.fuyun.model.TitleInfo;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.view.DrawinView;
import com.tencent.tauth.AuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The beautify tab (ProfileGridFragment) and the screens it opens. */
public class BeautifyTest extends AppTestBase {

    private static Window_home home() {
        AppConfig.loginType = null; // no stored login type: no auto-login
        Window_home home = start(Window_home.class);
        home.findViewById(R.id.f5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static GridView beautifyGrid(Window_home home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileGridFragment) {
                return (GridView) f.getView().findViewById(R.id.cr);
            }
        }
        throw new AssertionError("no beautify grid");
    }

    /** The grid of pager page i (FragmentPagerAdapter tags its pages by position). */
    private static AbsListView page(FragmentActivity activity, int i) {
        ((ViewPager) activity.findViewById(R.id.k1)).setCurrentItem(i);
        String tag = "android:switcher:" + R.id.k1 + ":" + i;
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        View list = f.getView().findViewById(R.id.cr);
        return (AbsListView) (list != null ? list : f.getView().findViewById(R.id.ee));
    }

    private static int count(AbsListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void layout(AbsListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Lays the list out at its end and tells its scroll listener that scrolling stopped there. */
    private static void scrollToEnd(AbsListView list) {
        list.setSelection(count(list) - 1);
        layout(list);
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The file named by the latest media-scan broadcast. */
    private static File scannedFile() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.get(i).getAction())) {
                return new File(sent.get(i).getData().getPath());
            }
        }
        return null;
    }

    /** waitFor that also lets the looper clock run, for callbacks posted with a delay. */
    private static void waitTimed(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Binds FileDownloader's own download service in-process, as the system would. */
    @Test
    public void f1_gridOpensEachBeautifyTool() {
        signOut();
        Window_home home = home();
        GridView grid = beautifyGrid(home);
        MenuAdapter adapter = (MenuAdapter) grid.getAdapter();
        String[] labels = new String[adapter.getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((TextView) adapter.getView(i, null, grid).findViewById(R.id.menu_label)).getText().toString();
        }
        assertArrayEquals(new String[]{"精选头像", "蓝色说说", "QQ动态头像", "名片背景", "艺术签名"}, labels);
        Class<?>[] opens = {Window_portrait.class, Window_qzonelansss.class, Window_login.class, Window_lumine.class,
                Window_autograph.class};
        for (int i = 0; i < opens.length; i++) {
            grid.performItemClick(null, i, i);
            assertEquals(opens[i].getName(), startedClass());
        }
        signIn("10002", "123456");
        grid.performItemClick(null, 2, 2);
        assertEquals(Window_dynamic.class.getName(), startedClass());
    }

    @Test
    public void f2_featuredAvatarTabsPageThroughTheCatalogue() {
        signOut();
        Window_portrait portrait = start(Window_portrait.class);
        int[] sizes = {60, 30, 24, 55, 40, 40, 20}; // seed catalogue, cation 1..7
        for (int i = 0; i < sizes.length; i++) {
            AbsListView grid = page(portrait, i);
            waitFor(() -> count(grid) > 0);
            assertEquals("tab " + i, Math.min(50, sizes[i]), count(grid));
        }
        AbsListView first = page(portrait, 0);
        scrollToEnd(first);
        waitFor(() -> count(first) == 60);
        AbsListView fifth = page(portrait, 4);
        scrollToEnd(fifth);
        waitFor(() -> "没有更多头像啦".equals(toast()));
        assertEquals(40, count(fifth));
    }

    @Test
    public void f3_viewAndSaveOneAvatar() throws Exception {
        signOut();
        Window_portrait portrait = start(Window_portrait.class);
        AbsListView grid = page(portrait, 3);
        waitFor(() -> count(grid) > 0);
        String url = ((TitleInfo) grid.getAdapter().getItem(7)).text;
        grid.performItemClick(null, 7, 7);
        Dialog shown = dialog();
        ImageView avatar = shown.findViewById(R.id.d2);
        waitFor(() -> avatar.getDrawable() != null);
        shown.findViewById(R.id.by).performClick();
        assertEquals("头像保存成功", toast());
        assertFalse(shown.isShowing());
        byte[] served = fetch(url);
        File saved = scannedFile();
        assertEquals(CommonUtils.getExternalStoragePath() + "/1浮云助手/" + CommonUtils.md5Bytes(served) + ".png", saved.getPath());
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));

        ((TitleInfo) grid.getAdapter().getItem(8)).text = "http://127.0.0.1:1/avatar.png"; // its host can't be reached
        grid.performItemClick(null, 8, 8);
        Dialog failed = dialog();
        waitFor(() -> !failed.isShowing());
        assertEquals("头像加载失败，请重试", toast());
    }

    @Test
    public void f4f5_videoAvatarListPreviewAndDownload() throws Exception {
        signIn("10002", "123456");
        Window_dynamic dynamic = start(Window_dynamic.class);
        AbsListView list = page(dynamic, 0);
        waitFor(() -> count(list) == 4);
        scrollToEnd(list);
        waitFor(() -> "没有更多视频啦".equals(toast()));
        assertEquals(4, count(list));

        String md5 = ((PagingInfo) list.getAdapter().getItem(1)).url;
        File local = new File(CommonUtils.getAppFilesDir() + "files/collect/" + md5 + ".dynamic");
        clearLocalVideos();
        hostDownloadService();
        ShadowStatFs.registerStats(CommonUtils.getExternalStoragePath(), 1 << 20, 1 << 19, 1 << 19); // free space
        list.performItemClick(null, 1, 1);
        Dialog preview = dialog();
        TextView action = preview.findViewById(R.id.at);
        assertEquals("下载到本地", action.getText().toString());
        action.performClick();
        preview.findViewById(R.id.c9).performClick();
        assertEquals("下载任务进行中，请等待下载完毕", toast());
        waitTimed(() -> "设置QQ头像".equals(action.getText().toString()));
        assertEquals("下载完成，已经存储到\"本地资源\"中", toast());
        assertArrayEquals(fetch(((PagingInfo) list.getAdapter().getItem(1)).name), Files.readAllBytes(local.toPath()));
        preview.findViewById(R.id.c9).performClick();
        assertFalse(preview.isShowing());
        AbsListView saved = page(dynamic, 1);
        assertEquals(1, count(saved));
        assertEquals(md5, ((PagingInfo) saved.getAdapter().getItem(0)).url);
    }

    /** A video of the server's catalogue as a local dynamic avatar, as a finished download leaves it. */
    private static File localVideo(String md5) throws Exception {
        File file = new File(CommonUtils.getAppFilesDir() + "files/collect/" + md5 + ".dynamic");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), fetch(AppConfig.apiBaseUrl + "video/" + md5 + ".mp4"));
        return file;
    }

    private static void clearLocalVideos() {
        File[] files = new File(CommonUtils.getAppFilesDir() + "files/collect/").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /** Long-presses cell i of the local grid and returns its delete overlay. */
    private static View longPress(AbsListView grid, int i) {
        layout(grid);
        View cell = grid.getChildAt(i - grid.getFirstVisiblePosition());
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, i, i);
        return cell.findViewById(R.id.bq);
    }

    @Test
    public void f6_localVideosRescanDeleteAndBack() throws Exception {
        signIn("10002", "123456");
        clearLocalVideos();
        File first = localVideo("3f1c2a9b7d6e5f40");
        Window_dynamic dynamic = start(Window_dynamic.class);
        AbsListView grid = page(dynamic, 1);
        View empty = ((View) grid.getParent()).findViewById(R.id.fp);
        assertEquals(1, count(grid));
        File second = localVideo("c0ffee1234abcd99");
        dynamic.sendBroadcast(new Intent("com.telvoro.fuyun.VIDEO_DATA_RECEIVER").putExtra("Data", 1001));
        waitFor(() -> count(grid) == 2);

        View overlay = longPress(grid, 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        dynamic.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dynamic.isFinishing());
        assertEquals(View.GONE, overlay.getVisibility());

        longPress(grid, 1);
        ((View) grid.getChildAt(1).findViewById(R.id.bp)).performClick();
        assertFalse(second.exists());
        assertEquals(1, count(grid));
        longPress(grid, 0);
        ((View) grid.getChildAt(0).findViewById(R.id.bp)).performClick();
        assertFalse(first.exists());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        dynamic.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dynamic.isFinishing());
    }

    @Test
    public void f7_setQqDynamicAvatarOverTheNewestCameraVideo() throws Exception {
        signIn("10002", "123456");
        clearLocalVideos();
        File video = localVideo("d15ea5e0babe4242");
        File camera = new File(CommonUtils.getExternalStoragePath() + "/DCIM/Camera/");
        deleteTree(camera);
        Window_dynamic dynamic = start(Window_dynamic.class);
        AbsListView grid = page(dynamic, 1);

        applyFromGrid(grid);
        assertEquals("你的相册中没有任何东西，怎么弄？", toast());

        camera.mkdirs();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File older = new File(camera, "VID_" + today + "_080000.mp4");
        File newest = new File(camera, "VID_" + today + "_093000.mp4");
        Files.write(older.toPath(), new byte[]{1, 2, 3});
        Files.write(newest.toPath(), new byte[]{4, 5, 6});
        newest.setLastModified(System.currentTimeMillis() - 600_000);
        applyFromGrid(grid);
        assertEquals(Window_dynamic_teaching.class.getName(), startedClass());

        newest.setLastModified(System.currentTimeMillis() - 30_000);
        applyFromGrid(grid);
        assertTrue(toast().startsWith("头像设置成功"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(newest.toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(older.toPath()));

        grid.performItemClick(null, 0, 0);
        Dialog preview = dialog();
        video.delete(); // gone before the tap, so nothing can be written
        preview.findViewById(R.id.at).performClick();
        assertEquals("替换头像失败，请重试或到社区反馈问题", toast());
    }

    private static void applyFromGrid(AbsListView grid) {
        grid.performItemClick(null, 0, 0);
        Dialog preview = dialog();
        TextView action = preview.findViewById(R.id.at);
        assertEquals("设置QQ头像", action.getText().toString());
        action.performClick();
        assertFalse(preview.isShowing());
    }

    private static void deleteTree(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    @Test
    public void f8_tutorialHasFourPages() {
        Window_dynamic_teaching teaching = start(Window_dynamic_teaching.class);
        TextView title = teaching.findViewById(R.id.ak);
        assertEquals("动态头像制作教程(1/4)", title.getText().toString());
        ViewPager pager = teaching.findViewById(R.id.jz);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("动态头像制作教程(4/4)", title.getText().toString());
    }

    /** Picks a swatch in the colour picker the button opens; returns the swatch's colour. */
    private static int pickColour(Activity activity, int button, int swatch) {
        activity.findViewById(button).performClick();
        Dialog picker = dialog();
        GridView grid = (GridView) find(picker.getWindow().getDecorView(), v -> v instanceof GridView);
        grid.performItemClick(null, swatch, swatch);
        assertFalse(picker.isShowing());
        return Color.parseColor(((ImageRef) grid.getAdapter().getItem(swatch)).label);
    }

    private static int colourOf(Activity activity, int button) {
        return ((GradientDrawable) activity.findViewById(button).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void f9_nameCardBackgroundWithTextColoursSizeAndSave() throws Exception {
        Window_lumine lumine = start(Window_lumine.class);
        DrawinView canvas = lumine.findViewById(R.id.jx);
        canvas.performClick();
        Dialog input = dialog();
        EditText field = input.findViewById(R.id.c1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(field.hasFocus()); // and the keyboard comes up for it
        assertTrue(shadowOf((InputMethodManager) lumine.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        field.setText("浮云助手");
        input.findViewById(R.id.as).performClick();
        assertFalse(input.isShowing());

        int text = pickColour(lumine, R.id.ij, 6);
        assertEquals(text, canvas.getTextColor());
        assertEquals(text, colourOf(lumine, R.id.ij));
        int glow = pickColour(lumine, R.id.jj, 10);
        assertEquals(glow, colourOf(lumine, R.id.jj));
        lumine.findViewById(R.id.aj).performClick();
        assertEquals(Color.WHITE, canvas.getbackColor());

        TextView size = lumine.findViewById(R.id.il);
        lumine.findViewById(R.id.bk).performClick();
        assertEquals("较大", size.getText().toString());
        assertEquals(View.INVISIBLE, lumine.findViewById(R.id.bk).getVisibility());
        lumine.findViewById(R.id.bl).performClick();
        lumine.findViewById(R.id.bl).performClick();
        assertEquals("较小", size.getText().toString());
        assertEquals(View.INVISIBLE, lumine.findViewById(R.id.bl).getVisibility());

        lumine.findViewById(R.id.hx).performClick();
        assertTrue(showsPicture(R.drawable.g0));
        File saved = scannedFile();
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        assertEquals(CommonUtils.getExternalStoragePath() + "/1浮云助手/" + CommonUtils.md5Bytes(jpeg) + ".jpg", saved.getPath());
        assertEquals(canvas.getWidth(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void f10_qzoneBlueStatusThroughTheQqApp() {
        Window_qzonelansss qzone = start(Window_qzonelansss.class);
        ((EditText) qzone.findViewById(R.id.c1)).setText("今天也要加油");
        qzone.findViewById(R.id.hx).performClick();
        Dialog loading = dialog();
        assertTrue(loading.isShowing());
        Intent request = shadowOf(qzone).getNextStartedActivityForResult().intent;
        assertEquals(AppConfig.qqAppId, request.getStringExtra("tauth_app_id"));
        Bundle params = request.getBundleExtra("tauth_params");
        assertEquals(3, params.getInt("req_type"));
        assertEquals("{uin:1475,nick:今天也要加油,who:1}", params.getString("summary"));

        // the QQ app: the user confirms the post
        Activity qq = start(AuthActivity.class, request);
        find(qq.getWindow().getDecorView(), v -> v instanceof TextView && "分享".equals(((TextView) v).getText().toString())).performClick();
        shadowOf(qzone).receiveResult(request, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());
        assertFalse(loading.isShowing());
    }

    @Test
    public void f11_artSignatureFromServerIsShownAndSaved() throws Exception {
        Window_autograph autograph = start(Window_autograph.class);
        ((EditText) autograph.findViewById(R.id.c1)).setText("小明");
        TextView button = autograph.findViewById(R.id.at);
        button.performClick();
        waitFor(() -> "保存签名".equals(button.getText().toString()));
        assertNotNull(((ImageView) autograph.findViewById(R.id.d2)).getDrawable());
        button.performClick();
        assertEquals("签名图片保存成功", toast());
        File saved = scannedFile();
        assertTrue(saved.getPath().startsWith(CommonUtils.getExternalStoragePath() + "/1浮云助手/"));
        assertTrue(saved.length() > 0);
    }

    @Test
    public void artSignatureNetworkFailure() {
        Window_autograph autograph = start(Window_autograph.class);
        EditText name = autograph.findViewById(R.id.c1);
        TextView button = autograph.findViewById(R.id.at);
        name.setText("小明");
        button.performClick();
        waitFor(() -> "保存签名".equals(button.getText().toString()));
        name.setText("小红");
        offline();
        button.performClick();
        waitFor(() -> !toast().isEmpty());
        assertEquals("获取签名失败，请重试或者到社区反馈问题", toast());
        assertEquals("开始设计签名", button.getText().toString());
    }

    @Test
    public void featuredAvatarTabsShowAFailedOrEmptyPageAndTryItAgain() throws Exception {
        signOut();
        Window_portrait portrait = start(Window_portrait.class);
        int[] sizes = {60, 30, 24, 55, 40, 40, 20};
        String base = AppConfig.apiBaseUrl;
        for (int i = 0; i < sizes.length; i++) {
            AbsListView grid = page(portrait, i);
            waitFor(() -> count(grid) > 0);
            for (int k = 0; k < 2; k++) {
                failingHost(k);
                scrollToEnd(grid);
                waitFor(() -> dialogText().contains("网络好像不太通畅，获取头像数据失败，请稍后重试一次"));
                dialog().findViewById(R.id.aw).performClick();
            }
            AppConfig.apiBaseUrl = base;
            ShadowToast.reset();
            scrollToEnd(grid);
            int size = sizes[i];
            waitFor(() -> size > 50 ? count(grid) == size : "没有更多头像啦".equals(toast()));
        }
    }

    @Test
    public void videoAvatarListShowsAFailedOrEmptyPage() throws Exception {
        signIn("10002", "123456");
        String base = AppConfig.apiBaseUrl;
        for (int k = 0; k < 2; k++) {
            Window_dynamic dynamic = start(Window_dynamic.class);
            AbsListView list = page(dynamic, 0);
            waitFor(() -> count(list) == 4);
            failingHost(k);
            scrollToEnd(list);
            waitFor(() -> dialogText().contains("网络好像不太通畅"));
            ok();
            assertTrue(dynamic.isFinishing());
            AppConfig.apiBaseUrl = base;
        }
    }

    @Test
    public void featuredAvatarTabsLeftBeforeTheirLastPageComes() throws Exception {
        signOut();
        String base = AppConfig.apiBaseUrl;
        CountDownLatch release = new CountDownLatch(1);
        try (ServerSocket host = holdingHost(base, release)) {
            ActivityController<Window_portrait> portrait = Robolectric.buildActivity(Window_portrait.class).setup();
            for (int i : new int[]{1, 4}) { // a UserPortFragment and an AvatarFragment, each with one page only
                AbsListView grid = page(portrait.get(), i);
                waitFor(() -> count(grid) > 0);
                AppConfig.apiBaseUrl = "http://127.0.0.1:" + host.getLocalPort() + "/";
                scrollToEnd(grid);
                AppConfig.apiBaseUrl = base;
            }
            portrait.pause().stop().destroy();
            release.countDown();
            settle();
            settle();
            settle();
        }
    }

    @Test
    public void inputChecks() {
        Window_autograph autograph = start(Window_autograph.class);
        EditText name = autograph.findViewById(R.id.c1);
        for (String bad : new String[]{"", "浮云小管家"}) {
            name.setText(bad);
            autograph.findViewById(R.id.at).performClick();
            assertEquals("请输入正确的姓名（2-4个字）", toast());
            assertTrue(dialog() == null || !dialog().isShowing());
        }

        Window_lumine lumine = start(Window_lumine.class);
        lumine.findViewById(R.id.jx).performClick();
        Dialog input = dialog();
        input.findViewById(R.id.c1).requestFocus(); // the window gives its first field focus as it opens
        input.findViewById(R.id.as).performClick();
        assertTrue(input.isShowing());

        Window_qzonelansss qzone = start(Window_qzonelansss.class);
        qzone.findViewById(R.id.hx).performClick();
        assertEquals("请输入有效的说说内容", toast());
        assertNull(shadowOf(qzone).getNextStartedActivity());
    }
}

