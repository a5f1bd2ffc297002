package com.telvoro.fuyun;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jaiky.imagespickers.ImageSelectorActivity;
import com.liji.imagezoom.util.ImageZoomActivity;
import com.telvoro.fuyun.adapter.RemovableGridAdapter;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.view.Footer_ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static com.telvoro.fuyun.CommunityTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Post screen jobs: reading, liking, replying, reporting, moderating, sub-replies and writing a post. */
public class PostTest extends AppTestBase {
    private static final String REPORTED = "举报成功，感谢你的反馈";
    private static final String AGAIN = "你已经举报过了，请耐心等待处理";

    /** Opens a post as a list row does and waits for its text and replies. */
    private static Window_bbs_tie_detailed open(String tid) {
        Window_bbs_tie_detailed td = start(Window_bbs_tie_detailed.class, new Intent().putExtra("tid", tid));
        waitFor(() -> td.findViewById(R.id.g5).getVisibility() == View.VISIBLE
                && header(td).findViewById(R.id.f1).getVisibility() == View.GONE);
        return td;
    }

    /** The header a list carries above its rows (the post itself, or the reply a sheet is about). */
    private static View header(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    private static View header(Activity td) {
        return header((ListView) td.findViewById(R.id.ee));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.c1)).setText(text);
    }

    private static void send(Activity a) {
        ShadowToast.reset();
        a.findViewById(R.id.g4).performClick();
        idle();
    }

    /** Taps reply i of a post and returns the sheet of its replies once they are in. */
    private static Dialog sheet(ListView list, int i, int rows) {
        tap(list, i);
        Dialog sheet = dialog();
        waitFor(() -> count(sheet.findViewById(R.id.ee)) == rows);
        return sheet;
    }

    private static String repeat(int n) {
        return String.join("", java.util.Collections.nCopies(n, "长"));
    }

    /** G6, G7: a post with author, colour, likes and its replies, 15 a page; copying the text; no tid. */
    @Test
    public void readPostWithReplies() {
        signOut();
        String author = token("10002"), other = token("10003");
        String tid = newPost(author, "4", "读帖测试", "正文内容在这里，长按可以复制");
        for (int i = 1; i <= 16; i++) {
            say(other, tid, "-1", "第" + i + "楼的回复");
        }
        Window_bbs_tie_detailed td = open(tid);
        View head = header(td);
        assertEquals("读帖测试", text(head, R.id.iy));
        assertEquals("正文内容在这里，长按可以复制", text(head, R.id.i1));
        assertEquals("小红", text(head, R.id.er));
        assertEquals(Color.parseColor("#8E24AA"), ((TextView) head.findViewById(R.id.er)).getCurrentTextColor());
        assertEquals("0", text(head, R.id.kc));
        assertEquals(View.GONE, td.findViewById(R.id.a6).getVisibility()); // not a moderator
        Footer_ListView list = td.findViewById(R.id.ee);
        assertEquals(15, count(list));
        assertTrue(row(list, 0).startsWith("小明|1楼|"));
        assertTrue(row(list, 0).contains("|第1楼的回复|"));
        scrollToEnd(list);
        waitFor(() -> count(list) == 16);
        assertTrue(row(list, 15).contains("|16楼|"));
        assertTrue(row(list, 15).contains("|第16楼的回复|"));

        head.findViewById(R.id.i1).performLongClick();
        assertEquals("帖子内容已复制", toast());
        assertEquals("正文内容在这里，长按可以复制", clipboard());
        Window_bbs_tie_detailed none = start(Window_bbs_tie_detailed.class);
        assertEquals("打开帖子失败，因为tid为空", toast());
        assertTrue(none.isFinishing());
    }

    /** G8: a like counts once, on the screen and on the server; a second like is refused. */
    @Test
    public void likePost() {
        String author = token("10002");
        String me = login("10003");
        String tid = newPost(author, "5", "点赞测试", "给这个帖子点个赞吧");
        Window_bbs_tie_detailed first = open(tid), second = open(tid);
        Button like = first.findViewById(R.id.bw);
        like.performClick();
        waitFor(() -> toast().equals("点赞成功"));
        assertEquals("1", text(header(first), R.id.kc));
        assertEquals("已赞", like.getText().toString());
        assertFalse(like.isEnabled());
        assertTrue(content(me, tid).get("zan_status").getAsBoolean());

        Button again = second.findViewById(R.id.bw);
        again.performClick();
        waitFor(() -> toast().equals("你已经赞过这个帖子了"));
        assertEquals("赞", again.getText().toString());
        assertTrue(again.isEnabled());
        Button reopened = open(tid).findViewById(R.id.bw);
        assertEquals("已赞", reopened.getText().toString());
        assertFalse(reopened.isEnabled());
    }

    /** G9: a reply reaches the server intact (double-encoded form text) and @-tells the author; login and ban. */
    @Test
    public void replyToPost() {
        String author = token("10002");
        login("10003");
        String tid = newPost(author, "4", "回复测试", "来回复这个帖子吧");
        Window_bbs_tie_detailed td = open(tid);
        String text = "好+1 100% a&b=c";
        type(td, text);
        send(td);
        waitFor(() -> toast().equals("评论成功"));
        Footer_ListView list = td.findViewById(R.id.ee);
        assertTrue(row(list, 0).startsWith("小明|1楼|刚才|" + text + "|"));
        assertEquals("", text(td, R.id.c1));
        assertEquals(text, replies(tid, 0).get(0).getAsJsonObject().get("text").getAsString());
        JsonObject told = aites(author).get(0).getAsJsonObject();
        assertEquals("1", told.get("type").getAsString());
        assertEquals(text, told.get("text").getAsString());
        assertEquals(tid, told.get("tid").getAsString());

        signOut();
        send(td);
        assertEquals("登录软件后才能评论", toast());
        started(Window_login.class);

        login("10004");
        assertNotEquals("0", AppConfig.pageEnd);
        Window_bbs_tie_detailed muted = open(tid);
        assertEquals(View.GONE, muted.findViewById(R.id.c1).getVisibility());
        assertEquals(View.GONE, muted.findViewById(R.id.g4).getVisibility());
        assertEquals("你已被禁言，" + AppConfig.pageEnd + "后解除", text(muted, R.id.dw));
        muted.findViewById(R.id.dw).performClick();
        assertTrue(dialogText().contains(AppConfig.pageEnd + "后解除禁言"));
    }

    /** G10: reporting a post; logged out the report asks for a login. */
    @Test
    public void reportPost() {
        String author = token("10002");
        String me = login("10003");
        String tid = newPost(author, "6", "举报测试", "这个帖子会被举报一次");
        Window_bbs_tie_detailed td = open(tid);
        td.findViewById(R.id.dx).performClick();
        assertTrue(dialogText().startsWith("违规举报|帖子内容涉及以下可举报"));
        ok();
        waitFor(() -> toast().equals(REPORTED));
        assertEquals(AGAIN, reportAgain(me, tid, "1"));

        signOut();
        td.findViewById(R.id.dx).performClick();
        ok();
        started(Window_login.class);
    }

    /** G11: the long-press menu of a reply: copy, report, replies; the own just-posted row is refused. */
    @Test
    public void replyMenu() {
        String other = token("10003");
        String me = login("10002");
        String tid = newPost(me, "4", "长按回复测试", "长按下面的回复试试");
        String hid = reply(other, tid, "-1", "可以复制的回复");
        Window_bbs_tie_detailed td = open(tid);
        Footer_ListView list = td.findViewById(R.id.ee);
        longTap(list, 0);
        assertEquals("回复小明|违规举报|复制评论内容|", dialogText());
        choose(2);
        assertEquals("内容已复制", toast());
        assertEquals("可以复制的回复", clipboard());
        longTap(list, 0);
        choose(1);
        assertTrue(dialogText().contains("评论内容涉及以下可举报"));
        ok();
        waitFor(() -> toast().equals(REPORTED));
        assertEquals(AGAIN, reportAgain(me, hid, "2"));
        longTap(list, 0);
        choose(0);
        assertTrue(dialogText().contains("|回复小明:|"));
        dialog().dismiss();

        type(td, "我刚发的回复");
        send(td);
        waitFor(() -> toast().equals("评论成功"));
        longTap(list, 0);
        choose(0);
        assertEquals("请重新进入本帖子页面再尝试回复", toast());
        longTap(list, 0);
        choose(1);
        assertEquals("请重新进入本帖子页面再尝试举报", toast());
    }

    /** G12: a moderator removes a post; a second screen on the removed post is told and can try again. */
    @Test
    public void moderatePost() {
        String admin = login("10001");
        String tid = newPost(admin, "7", "违规帖子", "这个帖子会被管理员处理掉");
        Window_bbs_tie_detailed later = open(tid), td = open(tid);
        assertEquals(View.VISIBLE, td.findViewById(R.id.a6).getVisibility());
        td.findViewById(R.id.a6).performClick();
        Dialog box = dialog();
        box.findViewById(R.id.b3).performClick();
        box.findViewById(R.id.at).performClick();
        waitFor(() -> toast().equals("处理成功，帖子已删除"));
        assertFalse(box.isShowing());
        assertTrue(td.isFinishing());
        assertEquals("帖子不存在或已被删除", content(admin, tid).get("nr").getAsString());

        later.findViewById(R.id.a6).performClick();
        Dialog box2 = dialog();
        box2.findViewById(R.id.b4).performClick();
        assertFalse(((CheckBox) box2.findViewById(R.id.b3)).isChecked());
        box2.findViewById(R.id.at).performClick();
        waitFor(() -> toast().equals("帖子不存在或已经处理过了"));
        Button at = box2.findViewById(R.id.at);
        assertEquals("我确定违规，开始处理", at.getText().toString());
        assertTrue(at.isEnabled());
        assertFalse(later.isFinishing());
    }

    /** G13, G14: the replies of a reply, 15 a page; replying from the bar and to a row with "@name". */
    @Test
    public void repliesToAReply() {
        String author = token("10002"), admin = token("10001");
        login("10003");
        String tid = newPost(author, "4", "楼中楼测试", "回复里面还有回复");
        String hid = reply(author, tid, "-1", "楼主的回复");
        for (int i = 1; i <= 15; i++) {
            say(author, "-1", hid, "楼中楼" + i);
        }
        say(admin, "-1", hid, "管理员路过");
        Window_bbs_tie_detailed td = open(tid);
        Dialog sheet = sheet(td.findViewById(R.id.ee), 0, 15);
        Footer_ListView subs = sheet.findViewById(R.id.ee);
        assertTrue(texts(header(subs)).startsWith("小红|举报|"));
        assertTrue(texts(header(subs)).endsWith("|楼主的回复|"));
        assertTrue(row(subs, 0).contains("|楼中楼1|"));
        scrollToEnd(subs);
        waitFor(() -> count(subs) == 16);
        assertTrue(row(subs, 15).contains("|管理员路过|"));

        TextView bar = sheet.findViewById(R.id.c1);
        assertEquals("回复小红:", bar.getText().toString());
        bar.performClick();
        Dialog box = dialog();
        String text = "楼中楼+1 100%";
        ((EditText) box.findViewById(R.id.c1)).setText(text);
        ShadowToast.reset();
        box.findViewById(R.id.g4).performClick();
        waitFor(() -> toast().equals("评论成功"));
        assertFalse(box.isShowing());
        assertTrue(row(subs, 0).startsWith("小明|"));
        assertTrue(row(subs, 0).contains("|" + text + "|"));
        assertEquals(text, subReplies(hid, 15).get(1).getAsJsonObject().get("text").getAsString());
        assertEquals(text, aites(author).get(0).getAsJsonObject().get("text").getAsString());

        longTap(subs, indexOf(subs, "管理员路过"));
        choose(0);
        Dialog box2 = dialog();
        EditText input = box2.findViewById(R.id.c1);
        assertEquals("@浮云小管家 ", input.getText().toString());
        input.append("谢谢");
        ShadowToast.reset();
        box2.findViewById(R.id.g4).performClick();
        waitFor(() -> toast().equals("评论成功"));
        assertEquals("@浮云小管家 谢谢", aites(admin).get(0).getAsJsonObject().get("text").getAsString());
    }

    /** G15: a muted or signed-out user's menu of a sub-reply (no reply entry): report that row, copy it; the header reports the parent. */
    @Test
    public void reportAndCopySubReply() {
        String author = token("10002");
        String tid = newPost(author, "5", "楼中楼举报", "举报楼中楼的测试");
        String hid = reply(author, tid, "-1", "上层回复");
        String sub = reply(author, "-1", hid, "会被举报的楼中楼");
        String me = login("10004");
        Window_bbs_tie_detailed td = open(tid);
        Dialog sheet = sheet(td.findViewById(R.id.ee), 0, 1);
        Footer_ListView subs = sheet.findViewById(R.id.ee);
        TextView bar = sheet.findViewById(R.id.c1);
        assertEquals("你已被禁言，" + AppConfig.pageEnd + "后解除", bar.getText().toString());
        assertFalse(bar.isEnabled());

        longTap(subs, 0);
        assertEquals("违规举报|复制评论内容|", dialogText());
        choose(1);
        assertEquals("内容已复制", toast());
        assertEquals("会被举报的楼中楼", clipboard());
        longTap(subs, 0);
        choose(0);
        assertTrue(dialogText().contains("评论内容涉及以下可举报"));
        ok();
        waitFor(() -> toast().equals(REPORTED));
        assertEquals(AGAIN, reportAgain(me, sub, "2"));
        ShadowToast.reset();
        header(subs).findViewById(R.id.dx).performClick();
        ok();
        waitFor(() -> toast().equals(REPORTED));
        assertEquals(AGAIN, reportAgain(me, hid, "2"));

        signOut();
        AppConfig.pageEnd = null; // never signed in
        longTap(subs, 0);
        assertEquals("违规举报|复制评论内容|", dialogText());
        choose(0);
        ok();
        started(Window_login.class);
    }

    /** G13, G14 without the network, then with empty replies: the sheet, its report and the reply box each say they failed. */
    @Test
    public void replySheetFailures() throws Exception {
        String author = token("10002");
        login("10003");
        String tid = newPost(author, "4", "楼中楼失败", "断网时的楼中楼");
        reply(author, tid, "-1", "上层回复");
        Window_bbs_tie_detailed td = open(tid);
        for (int round = 0; round < 2; round++) {
            failingHost(round);
            int shown = ShadowDialog.getShownDialogs().size();
            tap(td.findViewById(R.id.ee), 0);
            Dialog sheet = ShadowDialog.getShownDialogs().get(shown); // the refusal may already be on top
            waitFor(() -> dialogText().contains("获取回复列表失败，请退出再重试"));
            ok();
            ShadowToast.reset();
            header((ListView) sheet.findViewById(R.id.ee)).findViewById(R.id.dx).performClick();
            ok();
            waitFor(() -> toast().equals("举报失败，请稍后再试"));
            sheet.findViewById(R.id.c1).performClick();
            Dialog box = dialog();
            ((EditText) box.findViewById(R.id.c1)).setText("发不出去的回复");
            ShadowToast.reset();
            box.findViewById(R.id.g4).performClick();
            Dialog loading = dialog();
            waitFor(() -> toast().equals("评论失败，请稍后再试"));
            assertFalse(loading.isShowing());
            assertTrue(box.isShowing());
        }
    }

    /** G14, G15 at once: a report goes out while the next page of replies loads; each reply reaches its own handler. */
    @Test
    public void reportWhileRepliesLoad() throws Exception {
        String author = token("10002");
        String tid = newPost(author, "4", "翻页时举报", "翻页的同时举报");
        String hid = reply(author, tid, "-1", "被举报的回复");
        for (int i = 1; i <= 16; i++) {
            say(author, "-1", hid, "楼中楼" + i);
        }
        login("10003");
        Window_bbs_tie_detailed td = open(tid);
        Footer_ListView subs = sheet(td.findViewById(R.id.ee), 0, 15).findViewById(R.id.ee);
        header(subs).findViewById(R.id.dx).performClick();
        ok();
        scrollToEnd(subs);
        Thread.sleep(1000); // both replies are in before the sheet handles either
        waitFor(() -> count(subs) == 16 && toast().equals(REPORTED));
    }

    /** G12 without the network, then with an empty reply: the moderator is told and can submit again. */
    @Test
    public void moderateFailures() throws Exception {
        String admin = login("10001");
        String tid = newPost(admin, "7", "处理失败", "断网时处理帖子");
        Window_bbs_tie_detailed td = open(tid);
        td.findViewById(R.id.a6).performClick();
        Dialog box = dialog();
        box.findViewById(R.id.b3).performClick();
        Button at = box.findViewById(R.id.at);
        offline();
        for (int round = 0; round < 2; round++) {
            ShadowToast.reset();
            at.performClick();
            waitFor(() -> toast().equals("网络好像不太通畅，请稍后再重试"));
            assertEquals("我确定违规，开始处理", at.getText().toString());
            assertTrue(at.isEnabled());
            emptyReplies();
        }
        assertTrue(box.isShowing());
        assertFalse(td.isFinishing());
    }

    private static byte[] png(int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** G16: a new post with two picked images; a refused first send, then the server holds the post and each image once. */
    @Test
    public void newPostWithImages() throws Exception {
        String me = login("10003");
        ArrayList<String> picked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + i + ".png");
            Files.write(f.toPath(), png(8 + 4 * i));
            picked.add(f.getPath());
        }
        Window_bbs_new bn = start(Window_bbs_new.class, new Intent().putExtra("lid", "7"));
        bn.findViewById(R.id.h8).performClick();
        shadowOf(bn).receiveResult(started(ImageSelectorActivity.class), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", picked));
        ArrayList<String> shown = ((RemovableGridAdapter) ((GridView) bn.findViewById(R.id.cq)).getAdapter()).getValues();
        assertEquals(2, shown.size());
        ((EditText) bn.findViewById(R.id.iy)).setText("新帖+1 100%");
        ((EditText) bn.findViewById(R.id.i1)).setText("带两张图片的新帖子 a&b=c");

        AppConfig.loginToken = "expired";
        bn.findViewById(R.id.hx).performClick();
        waitFor(() -> dialogText().contains("登录后才能发帖"));
        ok();
        AppConfig.loginToken = me;
        bn.findViewById(R.id.hx).performClick();
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = nextStarted()) != null);
        assertEquals(Window_bbs_tie_detailed.class.getName(), opened[0].getComponent().getClassName());
        assertTrue(bn.isFinishing());
        String tid = opened[0].getStringExtra("tid");
        JsonObject held = content(me, tid);
        assertEquals("新帖+1 100%", held.get("title").getAsString());
        assertEquals("带两张图片的新帖子 a&b=c", held.get("text").getAsString());
        JsonArray urls = held.getAsJsonArray("images");
        assertEquals(2, urls.size());
        for (int i = 0; i < 2; i++) {
            try (InputStream in = new URL(urls.get(i).getAsString()).openStream()) {
                assertArrayEquals(Files.readAllBytes(new File(shown.get(i)).toPath()), in.readAllBytes()); // in grid order
            }
            assertTrue(new File(picked.get(i)).exists()); // the user's own photos stay
        }

        Window_bbs_tie_detailed td = start(Window_bbs_tie_detailed.class, opened[0]);
        waitFor(() -> td.findViewById(R.id.g5).getVisibility() == View.VISIBLE);
        GridView grid = header(td).findViewById(R.id.dd);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        started(ImageZoomActivity.class);
    }

    /** Input checks: title 1-20 and text 5-500 of a new post, reply 2-500, sub-reply 2+, moderation reason 2+. */
    @Test
    public void inputChecks() {
        String author = token("10002");
        login("10003");
        String tid = newPost(author, "7", "长度检查", "检查回复长度的帖子");
        String hid = reply(author, tid, "-1", "一条回复");
        String before = boardCount("null", "7");
        Window_bbs_new bn = start(Window_bbs_new.class, new Intent().putExtra("lid", "7"));
        String[][] cases = {{"", "正文够五个字了", "请输入帖子标题"}, {repeat(21), "正文够五个字了", "帖子标题超长，最高不能超过20字"},
                {"标题", "四个字的", "请勿发表无意义的内容"}, {"标题", repeat(501), "帖子内容超长，最高不能超过500字"}};
        for (String[] c : cases) {
            ((EditText) bn.findViewById(R.id.iy)).setText(c[0]);
            ((EditText) bn.findViewById(R.id.i1)).setText(c[1]);
            bn.findViewById(R.id.hx).performClick();
            assertEquals(c[2], toast());
        }
        assertEquals(before, boardCount("null", "7"));

        Window_bbs_tie_detailed td = open(tid);
        type(td, "短");
        send(td);
        settle();
        assertEquals(0, ShadowToast.shownToastCount());
        type(td, repeat(501));
        send(td);
        assertEquals("评论内容超长，最大限制500字", toast());
        assertEquals(1, replies(tid, 0).size());
        Dialog sheet = sheet(td.findViewById(R.id.ee), 0, 0);
        sheet.findViewById(R.id.c1).performClick();
        Dialog box = dialog();
        ((EditText) box.findViewById(R.id.c1)).setText("短");
        box.findViewById(R.id.g4).performClick();
        settle();
        assertTrue(box.isShowing());
        assertEquals(0, subReplies(hid, 0).size());

        login("10001");
        Window_bbs_tie_detailed admin = open(tid);
        admin.findViewById(R.id.a6).performClick();
        Dialog reason = dialog();
        reason.findViewById(R.id.at).performClick();
        assertEquals("请选择违规理由", toast());
        reason.findViewById(R.id.b7).performClick();
        assertEquals(View.VISIBLE, reason.findViewById(R.id.c1).getVisibility());
        ((EditText) reason.findViewById(R.id.c1)).setText("短");
        reason.findViewById(R.id.at).performClick();
        assertEquals("请输入违规的理由(最少2个字)", toast());
        settle();
        assertEquals("true", content("null", tid).get("msg").getAsString());
    }

    /** G6-G10 with no network and with empty replies: the post screen and its like, report and reply say so. */
    @Test
    public void postOfflineAndEmpty() throws Exception {
        String author = token("10002");
        login("10003");
        String tid = newPost(author, "5", "断网测试", "看看断网时帖子页怎样");
        Window_bbs_tie_detailed td = open(tid);
        for (int round = 0; round < 2; round++) {
            failingHost(round);
            Window_bbs_tie_detailed failed = start(Window_bbs_tie_detailed.class, new Intent().putExtra("tid", tid));
            waitFor(() -> dialogsSaying("网络好像不太通畅，请稍后再重试", false) == 1 && dialogsSaying("获取回复列表失败，请退出再重试", false) == 1);
            assertEquals(View.GONE, failed.findViewById(R.id.eh).getVisibility());
            ok();
            assertTrue(failed.isFinishing());
            dialogsSaying("", true);

            ShadowToast.reset();
            td.findViewById(R.id.bw).performClick();
            waitFor(() -> toast().equals("赞失败，请稍后再试"));
            assertTrue(td.findViewById(R.id.bw).isEnabled());
            ShadowToast.reset();
            td.findViewById(R.id.dx).performClick();
            ok();
            waitFor(() -> toast().equals("举报失败，请稍后再试"));
            type(td, "断网时的回复");
            send(td);
            waitFor(() -> toast().equals("评论失败，请稍后再试"));
            assertEquals(0, dialogsSaying("", false));
        }
    }

    /** G16 failures: an image the server refuses is counted; a post that gets no reply or an empty one is told and can be sent again. */
    @Test
    public void newPostFailures() throws Exception {
        String me = login("10003");
        File good = new File(RuntimeEnvironment.getApplication().getCacheDir(), "good.png");
        File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.png");
        Files.write(good.toPath(), png(8));
        Files.write(bad.toPath(), "not a picture".getBytes());
        ArrayList<String> picked = new ArrayList<>(java.util.Arrays.asList(good.getPath(), bad.getPath()));
        Window_bbs_new bn = start(Window_bbs_new.class, new Intent().putExtra("lid", "7"));
        bn.findViewById(R.id.h8).performClick();
        shadowOf(bn).receiveResult(started(ImageSelectorActivity.class), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", picked));
        ((EditText) bn.findViewById(R.id.iy)).setText("一张坏图");
        ((EditText) bn.findViewById(R.id.i1)).setText("第二张图服务器不收");
        bn.findViewById(R.id.hx).performClick();
        waitFor(() -> dialogText().contains("帖子成功发表，但由于网络问题，1张图片上传失败"));
        ok();
        String tid = started(Window_bbs_tie_detailed.class).getStringExtra("tid");
        assertEquals(1, content(me, tid).getAsJsonArray("images").size());

        for (int round = 0; round < 2; round++) {
            failingHost(round);
            Window_bbs_new again = start(Window_bbs_new.class, new Intent().putExtra("lid", "7"));
            ((EditText) again.findViewById(R.id.iy)).setText("发不出去");
            ((EditText) again.findViewById(R.id.i1)).setText("这个帖子没有收到回复");
            again.findViewById(R.id.hx).performClick();
            waitFor(() -> dialogText().contains("网络好像不太通畅，请稍后再重试发表新帖"));
            ok();
            assertEquals(0, dialogsSaying("", false));
            assertFalse(again.isFinishing());
        }
    }
}
