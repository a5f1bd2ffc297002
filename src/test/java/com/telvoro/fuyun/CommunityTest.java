package com.telvoro.fuyun;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvoro.fuyun.community.HomeFragment;
import com.telvoro.fuyun.community.NewPostFragment;
import com.telvoro.fuyun.community.NewThreadFragment;
import com.telvoro.fuyun.community.PostlistTypeFiveFragment;
import com.telvoro.fuyun.community.PostlistTypeSixFragment;
import com.telvoro.fuyun.ui.HotPostListFragment;
import com.telvoro.fuyun.ui.NewPostListFragment;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.Footer_ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Community tab jobs: sections, boards, post lists, @-messages and my replies. */
public class CommunityTest extends AppTestBase {
    static final String BBS = new funNa().getbbsKey(null);

    // ---- the server side, reached as the app reaches it ----

    /** A signed GET as the app builds it: open = md5(the values in order + code + auth + key). */
    static JsonObject call(String path, String key, String... kv) {
        StringBuilder url = new StringBuilder(path).append('?'), signed = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            url.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8)).append('&');
            signed.append(kv[i + 1]);
        }
        String code = Long.toString(CommonUtils.currentTimeSeconds()), auth = CommonUtils.randomCode(false, 32);
        return get(url + "code=" + code + "&auth=" + auth + "&open=" + CommonUtils.md5(signed + code + auth + key));
    }

    /** A session token of a seed user, leaving the app's own login alone. */
    static String token(String user) {
        return call("userapi.php", new funNa().getUserAPIKey(null), "id", "u_login", "userid", user,
                "passwd", CommonUtils.md5("123456")).get("token").getAsString();
    }

    /** Signs in as the login screen does (name colour and medals included) and returns the token. */
    static String login(String user) {
        JsonObject j = signIn(user, "123456");
        AppConfig.nameColor = j.get("nameColor").getAsString();
        AppConfig.avatarUrl = j.get("usertxUrl").getAsString();
        AppConfig.pendingFilePaths = new java.util.ArrayList<>();
        return j.get("token").getAsString();
    }

    static String newPost(String token, String lid, String title, String text) {
        return call("bbs/new_theme.php", BBS, "id", "new", "lid", lid, "title", title, "text", text, "token", token)
                .get("tid").getAsString();
    }

    /** A reply to a post (hid "-1") or to a reply (tid "-1"). */
    static JsonObject say(String token, String tid, String hid, String text) {
        return call("bbs/reply_text.php", BBS, "id", "set_reply", "tid", tid, "hid", hid, "text", text,
                "aite", "", "a_hid", "", "token", token);
    }

    /** As say, returning the new reply's hid. */
    static String reply(String token, String tid, String hid, String text) {
        JsonObject r = say(token, tid, hid, text);
        int n = Integer.parseInt(r.get("louc").getAsString().replace("楼", "")) - 1; // floor n+1, 15 a page
        JsonArray rows = "-1".equals(tid) ? subReplies(hid, n / 15 * 15) : replies(tid, n / 15 * 15);
        return rows.get(n % 15).getAsJsonObject().get("hid").getAsString();
    }

    static JsonArray replies(String tid, int end) {
        return call("bbs/reply_list.php", BBS, "id", "reply_array", "tid", tid, "end", "" + end).getAsJsonArray("data");
    }

    static JsonArray subReplies(String hid, int end) {
        return call("bbs/reply_list.php", BBS, "id", "reply_against", "hid", hid, "end", "" + end).getAsJsonArray("data");
    }

    static JsonObject content(String token, String tid) {
        return call("bbs/tie_text.php", BBS, "id", "getContent", "tid", tid, "token", token);
    }

    /** Reports again: the server answers "已经举报过" when it holds the first report. */
    static String reportAgain(String token, String sid, String cation) {
        return call("bbs/jubao_api.php", BBS, "id", "report", "sid", sid, "cation", cation, "token", token).get("nr").getAsString();
    }

    static JsonArray aites(String token) {
        return call("bbs/aite_listapi.php", BBS, "id", "getContext", "token", token, "end", "0").getAsJsonArray("data");
    }

    static String boardCount(String token, String lid) {
        for (JsonElement e : call("bbs/home_api.php", BBS, "id", "get_homeData", "token", token).getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("post_id").getAsString().equals(lid)) {
                return e.getAsJsonObject().get("hot_num").getAsString();
            }
        }
        return null;
    }

    // ---- the screen side ----

    static Adapter rows(ListView lv) {
        Adapter a = lv.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static int count(ListView lv) {
        return rows(lv).getCount();
    }

    /** What row i of the list shows, drawn by the list's own adapter. */
    static String row(ListView lv, int i) {
        return texts(rows(lv).getView(i, null, lv));
    }

    static int indexOf(ListView lv, String text) {
        for (int i = 0; i < count(lv); i++) {
            if (row(lv, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    static void tap(ListView lv, int i) {
        int p = i + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
        idle();
    }

    static void longTap(ListView lv, int i) {
        int p = i + lv.getHeaderViewsCount();
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(p, null, lv), p, p);
        idle();
    }

    /** Picks entry i of the list dialog on top. */
    static void choose(int i) {
        tap((ListView) dialog().findViewById(R.id.ee), i);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user flings the list from the top to its last row. */
    static void scrollToEnd(Footer_ListView lv) {
        int n = lv.getAdapter().getCount();
        lv.onScroll(lv, 0, 1, n);
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        lv.onScroll(lv, 0, n, n);
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The user pulls the list down; the layout hands the gesture to its listener. */
    static void pull(SwipeRefreshLayout layout) {
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** The next screen the app started, checked to be cls. */
    static Intent started(Class<? extends Activity> cls) {
        Intent i = nextStarted();
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Opens the community tab, signed in as user (null: signed out) once the home screen is up. */
    static Window_home communityTab(String user) {
        AppConfig.loginType = null; // no saved login to restore
        Window_home home = start(Window_home.class);
        if (user != null) {
            login(user);
        }
        home.findViewById(R.id.f6).performClick();
        idle();
        return home;
    }

    // ---- the jobs ----

    /** G2, G3: the board list, its row taps, and counts refreshed when the tab is shown again. */
    @Test
    public void boardListAndRefreshedCounts() {
        signOut();
        String author = token("10002");
        Window_home home = communityTab(null);
        ListView list = fragment(home, HomeFragment.class).getView().findViewById(R.id.ee);
        waitFor(() -> count(list) >= 7);
        assertEquals("@我的消息|回复我的和赞我的|", row(list, 0)); // no unread: badge hidden
        assertEquals("任务大厅|完成任务领取钻石|", row(list, 1));
        int before = Integer.parseInt(boardCount("null", "4"));
        assertEquals("玩基互动|聊聊大家的日常|" + before + "|", row(list, 3));

        newPost(author, "4", "计数刷新", "看看版块帖子数会不会变");
        home.findViewById(R.id.f8).performClick();
        home.findViewById(R.id.f6).performClick();
        waitFor(() -> row(list, 3).equals("玩基互动|聊聊大家的日常|" + (before + 1) + "|"));
        assertEquals(7, count(list));

        tap(list, 1);
        assertTrue(dialogText().contains("任务大厅正在升级中，敬请期待"));
        ok();
        tap(list, 0);
        started(Window_login.class);
        tap(list, 3);
        started(Window_bbs_postlist.class);
        assertEquals("玩基互动", AppConfig.boardTitle);
        assertEquals("4", AppConfig.boardId);
    }

    /** G1, G4: each section tab lists its board's posts, 30 a page, with pull-to-refresh and the new-post button. */
    @Test
    public void sectionTabsPageAndRefresh() {
        signOut();
        String author = token("10002");
        String[] tabs = {"浮云官方公告", "玩基互动", "爆照交友", "投诉建议"};
        Class<?>[] pages = {NewPostFragment.class, NewThreadFragment.class, PostlistTypeFiveFragment.class, PostlistTypeSixFragment.class};
        int[] total = new int[4];
        for (int p = 0; p < 4; p++) {
            String lid = "" + (p + 3);
            int n = Integer.parseInt(boardCount("null", lid));
            do {
                newPost(author, lid, "分区" + lid + "第" + n + "帖", "分页用的帖子正文");
            } while (++n < 31);
            total[p] = n;
        }
        Window_home home = communityTab(null);
        for (int p = 0; p < 4; p++) {
            find(home.findViewById(R.id.es), tabs[p]).performClick();
            idle();
            assertEquals("" + (p + 3), AppConfig.boardId);
            Fragment page = fragment(home, pages[p].asSubclass(Fragment.class));
            Footer_ListView list = page.getView().findViewById(R.id.ee);
            int all = Math.min(total[p], 60);
            waitFor(() -> count(list) == 30);
            assertTrue(row(list, 0).contains("分区" + (p + 3) + "第" + (total[p] - 1) + "帖|分页用的帖子正文|"));
            scrollToEnd(list);
            waitFor(() -> count(list) == all);
            pull(page.getView().findViewById(R.id.hz));
            waitFor(() -> count(list) == 30);
            scrollToEnd(list); // the next page adds to the refreshed one
            waitFor(() -> count(list) == all);
            settle();
            assertEquals(all, count(list));
            page.getView().findViewById(R.id.fj).performClick();
            assertEquals("" + (p + 3), started(Window_bbs_new.class).getStringExtra("lid"));
        }
    }

    /** G5: a board's posts, newest and hottest first, a row opening the post, and the new-post button. */
    @Test
    public void boardPostsNewestAndHottest() {
        signOut();
        String author = token("10002"), other = token("10003");
        String hot = newPost(author, "7", "热门的帖子", "大家都来回复这个帖子");
        reply(other, hot, "-1", "沙发");
        reply(author, hot, "-1", "欢迎欢迎");
        call("bbs/tie_text.php", BBS, "id", "setZan", "tid", hot, "token", other);
        newPost(author, "7", "最新的帖子", "刚刚发出的帖子还没人看");
        AppConfig.boardTitle = "技巧分享"; // as the board row sets them
        AppConfig.boardId = "7";
        Window_bbs_postlist board = start(Window_bbs_postlist.class);
        assertEquals("技巧分享", ((TextView) board.findViewById(R.id.ak)).getText().toString());
        ListView newest = fragment(board, NewPostListFragment.class).getView().findViewById(R.id.post_list_view);
        ListView hottest = fragment(board, HotPostListFragment.class).getView().findViewById(R.id.post_list_view);
        waitFor(() -> count(newest) >= 2 && count(hottest) >= 2);
        assertTrue(row(newest, 0).contains("最新的帖子|刚刚发出的帖子还没人看|"));
        assertTrue(row(newest, 1).contains("热门的帖子|"));
        assertTrue(row(newest, 1).contains("|2|")); // reply count
        assertTrue(indexOf(hottest, "热门的帖子") < indexOf(hottest, "最新的帖子"));

        find(board.findViewById(R.id.es), "最热").performClick();
        tap(hottest, indexOf(hottest, "热门的帖子"));
        assertEquals(hot, started(Window_bbs_tie_detailed.class).getStringExtra("tid"));
        board.findViewById(R.id.fj).performClick();
        assertEquals("7", started(Window_bbs_new.class).getStringExtra("lid"));
    }

    /** G17: @-messages from the board row: replies and likes listed, 15 a page, their menu, unread cleared. */
    @Test
    public void atMessages() {
        String other = token("10003");
        String me = token("10002");
        String tid = newPost(me, "4", "艾特测试帖", "看看谁回复了我");
        for (int i = 1; i < 16; i++) {
            say(other, tid, "-1", "第" + i + "条回复");
        }
        String hid = reply(other, tid, "-1", "第16条回复");
        call("bbs/tie_text.php", BBS, "id", "setZan", "tid", tid, "token", other);
        Window_home home = communityTab("10002");
        me = AppConfig.loginToken;
        ListView board = fragment(home, HomeFragment.class).getView().findViewById(R.id.ee);
        waitFor(() -> count(board) >= 7);
        assertTrue(row(board, 0).matches("@我的消息\\|回复我的和赞我的\\|\\d+\\|"));
        assertTrue(Integer.parseInt(row(board, 0).split("\\|")[2]) >= 17);
        tap(board, 0);
        Window_bbs_aite aite = start(Window_bbs_aite.class, started(Window_bbs_aite.class));
        Footer_ListView list = aite.findViewById(R.id.ee);
        waitFor(() -> count(list) == 15);
        assertTrue(row(list, 0).startsWith("小明赞了你的帖子|"));
        assertTrue(row(list, 0).endsWith("|艾特测试帖|"));
        assertTrue(row(list, 1).startsWith("小明回复了你：|"));
        assertTrue(row(list, 1).contains("|第16条回复|"));
        waitFor(() -> "0".equals(boardCount(AppConfig.loginToken, "0"))); // opening the list marked them read
        scrollToEnd(list);
        waitFor(() -> count(list) >= 17);
        assertTrue(row(list, 16).contains("|第1条回复|"));

        tap(list, 1);
        choose(0);
        assertEquals(tid, started(Window_bbs_tie_detailed.class).getStringExtra("tid"));
        tap(list, 1);
        choose(2);
        assertEquals("内容已复制", toast());
        assertEquals("第16条回复", clipboard());
        tap(list, 1);
        choose(1);
        assertTrue(dialogText().contains("回复内容涉及以下可举报"));
        ok();
        waitFor(() -> toast().equals("举报成功，感谢你的反馈"));
        assertEquals("你已经举报过了，请耐心等待处理", reportAgain(me, hid, "2"));
        tap(list, 0); // a like opens the post at once
        assertEquals(tid, started(Window_bbs_tie_detailed.class).getStringExtra("tid"));

        pull((SwipeRefreshLayout) aite.findViewById(R.id.hz));
        waitFor(() -> count(list) == 15);
        aite.findViewById(R.id.hx).performClick();
        started(Window_push_setting.class);
    }

    /** G18: my replies with their post titles; a row opens the post. */
    @Test
    public void myReplies() {
        String author = token("10002");
        String me = login("10003");
        String tid = newPost(author, "6", "我回复过的帖子", "等人来回复的帖子正文");
        reply(me, tid, "-1", "这是我写的回复");
        Window_reply_view view = start(Window_reply_view.class);
        ListView list = view.findViewById(R.id.ee);
        waitFor(() -> count(list) > 0);
        assertEquals("我回复的内容", ((TextView) view.findViewById(R.id.ak)).getText().toString());
        assertTrue(row(list, 0).contains("这是我写的回复"));
        assertTrue(row(list, 0).contains("我回复过的帖子"));
        tap(list, 0);
        assertEquals(tid, started(Window_bbs_tie_detailed.class).getStringExtra("tid"));
        assertFalse(view.isFinishing());
    }

    /** How many dialogs now showing say text; the shown ones are closed when close is set. */
    static int dialogsSaying(String text, boolean close) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
                n++;
                if (close) {
                    d.dismiss();
                }
            }
        }
        return n;
    }

    /** G1, G2, G4 with no network, with a refusal and with empty replies: each list says so and stops its spinners. */
    @Test
    public void sectionTabsOfflineAndEmpty() throws Exception {
        signOut();
        String retry = "网络好像不太通畅，请下拉刷新重试", home = "网络好像不太通畅，获取首页数据失败，请退出软件重试";
        String[] tabs = {"浮云官方公告", "玩基互动", "爆照交友", "投诉建议"};
        Class<?>[] pages = {NewPostFragment.class, NewThreadFragment.class, PostlistTypeFiveFragment.class, PostlistTypeSixFragment.class};
        offline();
        Window_home tab = communityTab(null);
        waitFor(() -> dialogsSaying(home, true) == 1);
        for (int p = 0; p < 4; p++) {
            find(tab.findViewById(R.id.es), tabs[p]).performClick();
            idle();
            View page = fragment(tab, pages[p].asSubclass(Fragment.class)).getView();
            waitFor(() -> page.findViewById(R.id.g8).getVisibility() == View.GONE);
            settle();
            dialogsSaying(retry, true);
            SwipeRefreshLayout layout = page.findViewById(R.id.hz);
            layout.setRefreshing(true);
            pull(layout);
            waitFor(() -> !layout.isRefreshing() && dialogsSaying(retry, true) == 1);
        }
        // a reply the server refuses, then an empty one: each says so and stops the spinner
        String[][] replies = {{"{\"msg\":\"false\",\"nr\":\"版块维护中\"}", "版块维护中"}, {"", retry}};
        for (String[] reply : replies) {
            replyWith(reply[0]);
            for (int p = 0; p < 4; p++) {
                SwipeRefreshLayout layout = fragment(tab, pages[p].asSubclass(Fragment.class)).getView().findViewById(R.id.hz);
                layout.setRefreshing(true);
                pull(layout);
                waitFor(() -> !layout.isRefreshing() && dialogsSaying(reply[1], true) == 1);
            }
        }
        tab.findViewById(R.id.f8).performClick();
        tab.findViewById(R.id.f6).performClick(); // the board counts reload, and an empty reply keeps them
        settle();
        communityTab(null);
        waitFor(() -> dialogsSaying(home, true) == 1);
    }

    /** G5 with no network, with empty replies and with a refusal: both lists say so and stop their spinners. */
    @Test
    public void boardPostsOfflineAndEmpty() throws Exception {
        AppConfig.boardTitle = "技巧分享";
        AppConfig.boardId = "7";
        String[] says = {"网络好像不太通畅，请下拉刷新重试", "网络好像不太通畅，请下拉刷新重试", "版块维护中"};
        for (int round = 0; round < 3; round++) {
            if (round < 2) {
                failingHost(round);
            } else {
                replyWith("{\"msg\":\"false\",\"nr\":\"版块维护中\"}");
            }
            Window_bbs_postlist board = start(Window_bbs_postlist.class);
            for (Class<? extends Fragment> cls : java.util.Arrays.asList(NewPostListFragment.class, HotPostListFragment.class)) {
                View page = fragment(board, cls).getView();
                waitFor(() -> page.findViewById(R.id.post_list_progress).getVisibility() == View.GONE);
                SwipeRefreshLayout layout = page.findViewById(R.id.post_list_refresh);
                layout.setRefreshing(true);
                pull(layout);
                waitFor(() -> !layout.isRefreshing());
            }
            assertEquals(4, dialogsSaying(says[round], true));
        }
    }

    /** G17 with no network, and a report the server answers with an empty body. */
    @Test
    public void atMessagesOfflineAndEmptyReport() throws Exception {
        String other = token("10003");
        String me = token("10002");
        say(other, newPost(me, "4", "艾特失败测试", "看看断网时怎样"), "-1", "一条要举报的回复");
        communityTab("10002");
        offline();
        Window_bbs_aite aite = start(Window_bbs_aite.class);
        SwipeRefreshLayout layout = aite.findViewById(R.id.hz);
        waitFor(() -> dialogsSaying("网络好像不太通畅，请下拉刷新重试", true) == 1);
        layout.setRefreshing(true);
        pull(layout);
        waitFor(() -> !layout.isRefreshing() && dialogsSaying("网络好像不太通畅，请下拉刷新重试", true) == 1);

        AppConfig.apiBaseUrl = "http://127.0.0.1:" + server.port() + "/";
        pull(layout);
        Footer_ListView list = aite.findViewById(R.id.ee);
        waitFor(() -> count(list) > 0);
        tap(list, indexOf(list, "一条要举报的回复"));
        choose(1);
        emptyReplies();
        ok();
        waitFor(() -> toast().equals("举报失败，请稍后再试"));
    }

    /** G18 with no network and with an empty reply: the screen says so and closes. */
    @Test
    public void myRepliesOfflineAndEmpty() throws Exception {
        login("10003");
        for (int round = 0; round < 2; round++) {
            failingHost(round);
            Window_reply_view view = start(Window_reply_view.class);
            waitFor(() -> dialogText().contains("网络好像不太通畅，请稍后再重试"));
            ok();
            assertTrue(view.isFinishing());
        }
    }
}
