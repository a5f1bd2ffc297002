package com.telvoro.fuyun;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.adapter.MenuAdapter;
import com.telvoro.fuyun.fragment.ProfileGridFragment;
import com.telvoro.fuyun.model.TitleInfo;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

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
        AppConfig.emptyHolder2 = null; // no stored login type: no auto-login
        Window_home home = start(Window_home.class);
        home.findViewById(R.id.f5).performClick();
        settle();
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

    private static String startedClass() {
        Intent next = nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The grid of pager page i (FragmentPagerAdapter tags its pages by position). */
    private static AbsListView page(FragmentActivity activity, int i) {
        ((ViewPager) activity.findViewById(R.id.k1)).setCurrentItem(i);
        settle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.k1 + ":" + i);
        View list = f.getView().findViewById(R.id.cr);
        return (AbsListView) (list != null ? list : f.getView().findViewById(R.id.ee));
    }

    private static int count(AbsListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Lays the list out at its end and tells its scroll listener that scrolling stopped there. */
    private static void scrollToEnd(AbsListView list) {
        list.setSelection(count(list) - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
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

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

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
    }

    @Test
    public void f8_tutorialHasFourPages() {
        Window_dynamic_teaching teaching = start(Window_dynamic_teaching.class);
        TextView title = teaching.findViewById(R.id.ak);
        assertEquals("动态头像制作教程(1/4)", title.getText().toString());
        ViewPager pager = teaching.findViewById(R.id.jz);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        settle();
        assertEquals("动态头像制作教程(4/4)", title.getText().toString());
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
    public void inputChecks() {
        Window_autograph autograph = start(Window_autograph.class);
        EditText name = autograph.findViewById(R.id.c1);
        for (String bad : new String[]{"", "浮云小管家"}) {
            name.setText(bad);
            autograph.findViewById(R.id.at).performClick();
            assertEquals("请输入正确的姓名（2-4个字）", toast());
            assertTrue(dialog() == null || !dialog().isShowing());
        }

        Window_qzonelansss qzone = start(Window_qzonelansss.class);
        qzone.findViewById(R.id.hx).performClick();
        assertEquals("请输入有效的说说内容", toast());
        assertNull(shadowOf(qzone).getNextStartedActivity());
    }
}
