package com.telvoro.fuyun;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sevenheaven.iosswitch.ShSwitchView;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.Footer_ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.telvoro.fuyun.ProfileTest.USER;
import static com.telvoro.fuyun.ProfileTest.api;
import static com.telvoro.fuyun.ProfileTest.assertStarted;
import static com.telvoro.fuyun.ProfileTest.choose;
import static com.telvoro.fuyun.ProfileTest.idle;
import static com.telvoro.fuyun.ProfileTest.me;
import static com.telvoro.fuyun.ProfileTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D1-D12: account data, push settings and system messages against the replacement backend. */
public class UserDataTest extends AppTestBase {
    private ActivityController<Window_home> home;
    private ActivityController<Window_userData> data;

    @Test
    public void accountDataRows() {
        openUserData(register());
        JsonObject me = me();
        assertEquals("用户ID号|" + me.get("userid").getAsString() + "|", row(0));
        assertEquals("昵称|" + me.get("username").getAsString() + "|", row(2));
        assertEquals("性别|男生|", row(4));
        assertEquals("用户等级|", row(6));
        assertEquals("注册时间|" + me.get("zc_time").getAsString() + "|", row(8));
        assertEquals("绑定QQ|点击绑定QQ|", row(10));
        assertEquals("绑定微信|点击绑定微信|", row(12));
        assertEquals(me.get("username").getAsString(), ((TextView) data.get().findViewById(R.id.ak)).getText().toString());
    }

    @Test
    public void nicknameChangeAndItsChecks() {
        openUserData(register());
        tapRow(2);
        data.pause();
        Window_setName set = start(Window_setName.class, assertStarted(Window_setName.class));
        EditText name = set.findViewById(R.id.f4);
        assertEquals(AppConfig.shareText, name.getText().toString());
        for (String bad : new String[]{"", "一二三四五六七八九十一二三"}) {
            name.setText(bad);
            set.findViewById(R.id.hx).performClick();
            assertEquals("请输入正确的昵称(1-12个字符)", toast());
        }
        name.setText("  ");
        set.findViewById(R.id.hx).performClick();
        waitFor(() -> dialogText().contains("昵称长度应为1-12个字"));
        ok();
        String wanted = "t2名" + System.nanoTime() % 100000;
        name.setText(wanted.substring(0, 3) + "\n" + wanted.substring(3));
        set.findViewById(R.id.hx).performClick();
        waitFor(() -> toast().equals("昵称修改成功"));
        assertTrue(set.isFinishing());
        assertEquals(wanted, me().get("username").getAsString());
        assertEquals(wanted, AppConfig.shareText);
        data.resume();
        assertEquals("昵称|" + wanted + "|", row(2));
    }

    @Test
    public void genderChange() {
        openUserData(register());
        tapRow(4);
        choose(1);
        waitFor(() -> toast().equals("性别修改成功"));
        assertEquals("性别|女生|", row(4));
        assertEquals("女生", me().get("gender").getAsString());
    }

    @Test
    public void genderAndNicknameChangesShowNetworkFailures() throws IOException {
        openUserData(register());
        for (int round = 0; round < 2; round++) {
            failingHost(round);
            tapRow(4);
            choose(1);
            waitFor(() -> dialogText().contains("网络好像不太通畅，修改性别失败"));
            ok();
        }
        assertEquals("性别|男生|", row(4));

        Window_setName set = start(Window_setName.class);
        ((EditText) set.findViewById(R.id.f4)).setText("t2名");
        set.findViewById(R.id.hx).performClick();
        waitFor(() -> dialogText().contains("网络好像不太通畅，修改昵称失败"));
        ok();
        offline();
        set.findViewById(R.id.hx).performClick();
        waitFor(() -> dialogText().contains("网络好像不太通畅，修改昵称失败"));
        assertFalse(set.isFinishing());
    }

    @Test
    public void levelPageOpensForThisUser() throws Exception {
        openUserData(register());
        tapRow(6);
        Window_web web = start(Window_web.class, assertStarted(Window_web.class));
        assertTrue(screen(web).contains("我的等级"));
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(AppConfig.apiBaseUrl + "html/user_grade.php?token=" + AppConfig.loginToken, url);
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<h3>" + AppConfig.shareText + "</h3>"));
    }

    @Test
    public void bindAndUnbindQQ() {
        openUserData(register());
        tapRow(10);
        ProfileTest.answerQQ(data.get());
        waitFor(() -> row(10).equals("绑定QQ|已绑定|"));
        assertEquals("绑定成功", toast());
        assertEquals("1", me().get("isbdQQ").getAsString());

        tapRow(10);
        assertTrue(dialogText().contains("解绑QQ后将无法使用QQ快捷登录？"));
        ok();
        waitFor(() -> row(10).equals("绑定QQ|点击绑定QQ|"));
        assertEquals("解绑成功", toast());
        assertEquals("0", me().get("isbdQQ").getAsString());
        assertEquals("0", CommonUtils.readInternalFile(data.get(), "qq_openid"));
    }

    @Test
    public void bindAndUnbindWeChat() {
        openUserData(register());
        tapRow(12);
        data.pause();
        ProfileTest.answerWeChat("t2d6" + System.nanoTime());
        data.resume();
        waitFor(() -> row(12).equals("绑定微信|已绑定|"));
        assertEquals("绑定成功", toast());
        assertEquals("1", me().get("isbdWX").getAsString());

        tapRow(12);
        assertTrue(dialogText().contains("解绑微信后将无法使用微信快捷登录？"));
        ok();
        waitFor(() -> row(12).equals("绑定微信|点击绑定微信|"));
        assertEquals("解绑成功", toast());
        assertEquals("0", me().get("isbdWX").getAsString());
    }

    @Test
    public void logout() {
        Window_userData d = openUserData(register());
        d.findViewById(R.id.at).performClick();
        idle();
        assertTrue(dialogText().contains("退出登录后将无法使用浮云助手，你确定要退出吗？"));
        ok();
        assertEquals("已退出登录", toast());
        assertTrue(d.isFinishing());
        assertFalse(AppConfig.isLoggedIn);
        assertEquals("", AppConfig.loginToken);
        assertEquals("user", CommonUtils.readInternalFile(d, "logintype"));
        assertEquals("", CommonUtils.readInternalFile(d, "passwd"));
        home.resume();
        idle();
        assertEquals(View.VISIBLE, ProfileTest.pv(home.get(), R.id.at).getVisibility());
    }

    @Test
    public void pushSettingsShownAndChanged() {
        ProfileTest.freshUser();
        api("userapi.php", USER, "set_push_data", "token", AppConfig.loginToken, "type", "1", "value", "0");
        Window_bbs_aite aite = start(Window_bbs_aite.class);
        aite.findViewById(R.id.hx).performClick();
        Window_push_setting push = start(Window_push_setting.class, assertStarted(Window_push_setting.class));
        ShSwitchView zan = push.findViewById(R.id.kd);
        ShSwitchView msg = push.findViewById(R.id.f2);
        waitFor(msg::isOn);
        assertFalse(zan.isOn());
        zan.performClick();
        waitFor(() -> pushData().get("zan_push").getAsString().equals("1"));
        msg.performClick();
        waitFor(() -> pushData().get("msg_push").getAsString().equals("0"));
    }

    @Test
    public void pushSettingsAndMessagesShowNetworkFailures() throws IOException {
        ProfileTest.freshUser();
        for (int round = 0; round < 2; round++) {
            failingHost(round);
            Window_push_setting push = start(Window_push_setting.class);
            waitFor(() -> dialogText().contains("网络好像不太通畅，获取数据失败"));
            ok();
            assertTrue(push.isFinishing());
        }

        // a change that cannot be saved
        startHost();
        Window_push_setting again = start(Window_push_setting.class);
        ShSwitchView msg = again.findViewById(R.id.f2);
        waitFor(msg::isOn);
        offline();
        msg.performClick();
        waitFor(() -> dialogText().contains("网络好像不太通畅"));
        ok();
        assertTrue(again.isFinishing());
        startHost();
        assertEquals("1", pushData().get("msg_push").getAsString());

        offline();
        start(Window_service_message.class);
        waitFor(() -> dialogText().contains("网络好像不太通畅，请下拉刷新重试"));
    }

    @Test
    public void systemMessagesPagedAndMarkedRead() {
        // 16 posts removed by a moderator leave 16 notices beside the welcome one
        ProfileTest.freshUser();
        List<String> tids = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            tids.add(ProfileTest.newPost("t2违规帖" + i));
        }
        String passwd = CommonUtils.md5("123456");
        String admin = api("userapi.php", USER, "u_login", "userid", "10001", "passwd", passwd).get("token").getAsString();
        for (String tid : tids) {
            api("bbs/admin_api.php", new funNa().getasdKey(null), "violation_post", "sid", tid, "type", "t2测试违规", "token", admin);
        }
        assertEquals("17", me().get("service_num").getAsString());

        Window_service_message sm = start(Window_service_message.class);
        Footer_ListView list = sm.findViewById(R.id.ee);
        waitFor(() -> messages(list) == 15);
        assertTrue(screen(sm), screen(sm).startsWith("系统消息|帖子违规通知|"));
        assertTrue(screen(sm), screen(sm).contains("|你的帖子《t2违规帖15》因“t2测试违规”已被管理员删除。|"));
        waitFor(() -> me().get("service_num").getAsString().equals("0"));

        scrollToEnd(list);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> messages(list) == 17);
        scrollToEnd(list);
        assertTrue(screen(sm), screen(sm).contains("欢迎加入浮云助手|"));
    }

    /** Window_home; the user signs in on Window_login, opens 个人中心 and taps the account header. */
    private Window_userData openUserData(String account) {
        signOut();
        AppConfig.loginType = "";
        AppConfig.wechatCode = null;
        home = Robolectric.buildActivity(Window_home.class).setup();
        Window_login login = start(Window_login.class);
        idle();
        ((EditText) login.findViewById(R.id.dz)).setText(account);
        ((EditText) login.findViewById(R.id.dy)).setText("123456");
        login.findViewById(R.id.hx).performClick();
        waitFor(login::isFinishing);
        home.get().findViewById(R.id.f7).performClick();
        idle();
        ProfileTest.pv(home.get(), R.id.em).performClick();
        home.pause();
        data = Robolectric.buildActivity(Window_userData.class, assertStarted(Window_userData.class)).setup();
        return data.get();
    }

    /** What row pos of the account list shows. */
    private String row(int pos) {
        ListView list = data.get().findViewById(R.id.ee);
        return texts(list.getAdapter().getView(pos, null, list));
    }

    private void tapRow(int pos) {
        ListView list = data.get().findViewById(R.id.ee);
        list.performItemClick(null, pos, pos);
        idle();
    }

    private static JsonObject pushData() {
        return api("userapi.php", USER, "get_push_data", "token", AppConfig.loginToken);
    }

    private static int messages(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The user flings the list to its last message (the footer is not selectable); the next frame lays it out. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(messages(list) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
