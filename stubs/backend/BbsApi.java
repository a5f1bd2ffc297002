// Stands in for the forum scripts under bbs/: boards, thread lists, threads, likes, replies, reports, moderation, new threads, images and @-messages.
package backend;

import static backend.BackendServer.*;

import backend.BackendServer.Req;
import backend.Store.Aite;
import backend.Store.Post;
import backend.Store.Reply;
import backend.Store.Report;
import backend.Store.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BbsApi {
    private static final String GONE = "帖子不存在或已被删除";
    private final Store s;

    BbsApi(Store s) {
        this.s = s;
    }

    Object home(Req r) {
        String tk = r.p("token");
        if (!"get_homeData".equals(r.id())) return fail("不支持的操作");
        if (!signed(r, bbsKey(), "get_homeData", tk)) return badSign();
        User u = s.user(tk);
        JsonObject rows = s.obj("home_rows");
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(m("title", "@我的消息", "msg", Store.str(rows, "aite", ""), "hot_num", String.valueOf(u == null ? 0 : u.aiteUnread), "post_id", "0"));
        data.add(m("title", "任务大厅", "msg", Store.str(rows, "task", ""), "hot_num", "0", "post_id", "0"));
        for (JsonElement e : s.arr("boards")) {
            JsonObject b = e.getAsJsonObject();
            String lid = Store.str(b, "post_id", "");
            int n = 0;
            for (Post p : s.posts.values()) if (!p.removed && p.lid.equals(lid)) n++;
            data.add(m("title", Store.str(b, "title", ""), "msg", Store.str(b, "msg", ""), "hot_num", String.valueOf(n), "post_id", lid));
        }
        return m("msg", "true", "data", data);
    }

    Object tieList(Req r) {
        String start = r.p("start"), end = r.p("end");
        List<Post> list = new ArrayList<>();
        if ("postlist".equals(r.id())) {
            String t = r.p("t_type"), hot = r.p("ishot"), pt = r.p("p_type");
            if (!signed(r, bbsKey(), "postlist", t, hot, pt, start, end)) return badSign();
            if (!s.isBoard(t)) return fail("版块不存在");
            for (Post p : s.posts.values()) if (!p.removed && p.lid.equals(t)) list.add(p);
            if ("hot".equals(hot) || "2".equals(pt))
                list.sort(Comparator.comparingInt((Post p) -> p.zans.size() * 3 + s.children(p.tid, 0).size() * 2 + p.views).reversed()
                        .thenComparingInt(p -> -p.tid));
            else list.sort(Comparator.comparingInt(p -> -p.tid));
        } else if ("user_postlist".equals(r.id())) {
            String tk = r.p("token");
            if (!signed(r, bbsKey(), "user_postlist", tk, start, end)) return badSign();
            User u = s.user(tk);
            if (u == null) return fail(NO_LOGIN);
            for (Post p : s.posts.values()) if (!p.removed && p.uid.equals(u.id)) list.add(0, p);
        } else {
            return fail("不支持的操作");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Post p : page(list, num(start, 0), num(end, 30))) {
            User a = s.users.get(p.uid);
            rows.add(m("tid", String.valueOf(p.tid), "title", p.title, "text", p.text, "username", a.name,
                    "usertxUrl", r.abs(a.avatar), "t_lll", String.valueOf(p.views), "t_pll", String.valueOf(replyTotal(p)),
                    "time", Store.ago(p.time), "images", abs(r, p.images)));
        }
        return ok("", "data", rows);
    }

    private int replyTotal(Post p) {
        int n = 0;
        for (Reply x : s.replies.values()) if (x.tid == p.tid) n++;
        return n;
    }

    private static List<String> abs(Req r, List<String> urls) {
        List<String> out = new ArrayList<>();
        for (String u : urls) out.add(r.abs(u));
        return out;
    }

    private Post post(String tid) {
        Post p = s.posts.get(num(tid, -1));
        return p == null || p.removed ? null : p;
    }

    Object tieText(Req r) {
        String tid = r.p("tid"), tk = r.p("token");
        String id = r.id();
        if (!"getContent".equals(id) && !"setZan".equals(id)) return fail("不支持的操作");
        if (!signed(r, bbsKey(), id, tid, tk)) return badSign();
        Post p = post(tid);
        User u = s.user(tk);
        if (id.equals("getContent")) {
            if (p == null) return fail(GONE);
            p.views++;
            User a = s.users.get(p.uid);
            return ok("", "username", a.name, "usertxUrl", r.abs(a.avatar), "nameColor", a.nameColor,
                    "l_exp", String.valueOf(a.exp), "title", p.title, "text", p.text, "time", Store.date(p.time, "yyyy-MM-dd HH:mm"),
                    "zan_num", String.valueOf(p.zans.size()), "zan_status", u != null && p.zans.contains(u.id),
                    "medal_images", abs(r, a.medals), "images", abs(r, p.images));
        }
        if (u == null) return fail("登录后才能点赞");
        if (p == null) return fail(GONE);
        if (!p.zans.add(u.id)) return fail("你已经赞过这个帖子了");
        if (!u.id.equals(p.uid)) s.aite(s.users.get(p.uid), "2", u, "", p.tid, 0);
        return ok("点赞成功");
    }

    Object replyList(Req r) {
        String end = r.p("end");
        List<Reply> list;
        switch (r.id()) {
            case "reply_array": {
                String tid = r.p("tid");
                if (!signed(r, bbsKey(), "reply_array", tid, end)) return badSign();
                Post p = post(tid);
                if (p == null) return fail(GONE);
                list = s.children(p.tid, 0);
                break;
            }
            case "reply_against": {
                String hid = r.p("hid");
                if (!signed(r, bbsKey(), "reply_against", hid, end)) return badSign();
                Reply parent = s.replies.get(num(hid, -1));
                if (parent == null || post(String.valueOf(parent.tid)) == null) return fail("这条回复不存在或已被删除");
                list = s.children(parent.tid, parent.hid);
                break;
            }
            case "user_reply_array": {
                String tk = r.p("token");
                if (!signed(r, bbsKey(), "user_reply_array", tk, end)) return badSign();
                User u = s.user(tk);
                if (u == null) return fail(NO_LOGIN);
                List<Reply> mine = new ArrayList<>();
                for (Reply x : s.replies.values()) if (x.uid.equals(u.id) && post(String.valueOf(x.tid)) != null) mine.add(0, x);
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Reply x : page(mine, num(end, 0), 15))
                    rows.add(m("tid", String.valueOf(x.tid), "hid", String.valueOf(x.hid), "title", s.posts.get(x.tid).title, "text", x.text));
                return ok("", "data", rows);
            }
            default:
                return fail("不支持的操作");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Reply x : page(list, num(end, 0), 15)) {
            User a = s.users.get(x.uid);
            List<String> medals = abs(r, a.medals);
            if (a.id.equals(s.posts.get(x.tid).uid)) medals.add(0, r.abs("medal/louzhu_logo.png"));
            rows.add(m("hid", String.valueOf(x.hid), "tid", String.valueOf(x.tid), "userid", a.id, "usertxUrl", r.abs(a.avatar),
                    "username", a.name, "namecolor", a.nameColor, "time", Store.ago(x.time), "louc", x.floor + "楼",
                    "text", x.text, "hui_num", String.valueOf(s.children(x.tid, x.hid).size()), "medal_images", medals));
        }
        return ok("", "data", rows);
    }

    Object replyText(Req r) {
        if (!"set_reply".equals(r.id())) return fail("不支持的操作");
        String tid = r.p("tid"), hid = r.p("hid"), text = r.twice("text"), aite = r.p("aite"), ahid = r.p("a_hid"), tk = r.p("token");
        if (!signed(r, bbsKey(), "set_reply", tid, hid, text, aite, ahid, tk)) return badSign();
        User u = s.user(tk);
        if (u == null) return fail("登录后才能评论");
        if (s.muted(u)) return fail("你已被禁言，" + s.muteText(u) + "后解除");
        text = text.trim();
        if (text.isEmpty() || text.length() > 500) return fail("评论内容应为1-500个字");
        Reply parent = null;
        if (!"-1".equals(hid) && !hid.isEmpty()) {
            parent = s.replies.get(num(hid, -1));
            if (parent != null && parent.parent != 0) parent = s.replies.get(parent.parent);
            if (parent == null) return fail("这条回复不存在或已被删除");
        }
        Post p = post(parent != null ? String.valueOf(parent.tid) : tid);
        if (p == null) return fail(GONE);
        Reply x = s.newReply(p, parent, u.id, text, Store.now());
        u.exp += 2;
        Set<String> told = new HashSet<>();
        told.add(u.id);
        String owner = parent != null ? parent.uid : p.uid;
        if (told.add(owner)) s.aite(s.users.get(owner), "1", u, text, p.tid, x.hid);
        if (s.users.containsKey(aite) && told.add(aite)) s.aite(s.users.get(aite), "1", u, text, p.tid, x.hid);
        return ok("评论成功", "landlord", u.id.equals(p.uid), "louc", x.floor + "楼");
    }

    Object report(Req r) {
        if (!"report".equals(r.id())) return fail("不支持的操作");
        String sid = r.p("sid"), cation = r.p("cation"), tk = r.p("token");
        if (!signed(r, bbsKey(), "report", sid, cation, tk)) return badSign();
        User u = s.user(tk);
        if (u == null) return fail("登录后才能举报");
        boolean exists = "1".equals(cation) ? post(sid) != null
                : "2".equals(cation) && s.replies.containsKey(num(sid, -1));
        if (!exists) return fail("举报的内容不存在或已被删除");
        for (Report x : s.reports)
            if (x.sid.equals(sid) && x.cation.equals(cation) && x.uid.equals(u.id)) return fail("你已经举报过了，请耐心等待处理");
        Report x = new Report();
        x.sid = sid;
        x.cation = cation;
        x.uid = u.id;
        x.time = Store.now();
        s.reports.add(x);
        return ok("举报成功，感谢你的反馈");
    }

    Object admin(Req r) {
        String id = r.id(), sid = r.p("sid"), reason = r.p("type"), tk = r.p("token");
        if (!signed(r, asdKey(), id, sid, reason, tk)) return badSign();
        User u = s.user(tk);
        if (u == null) return fail(NO_LOGIN);
        if (!u.admin) return fail("你没有管理权限");
        if (!"violation_post".equals(id)) return fail("不支持的操作");
        Post p = post(sid);
        if (p == null) return fail("帖子不存在或已经处理过了");
        if (reason.trim().length() < 2) return fail("请填写违规原因");
        p.removed = true;
        s.reports.removeIf(x -> "1".equals(x.cation) && x.sid.equals(sid));
        User a = s.users.get(p.uid);
        s.notice(a, "帖子违规通知", "你的帖子《" + Pages.esc(p.title) + "》因“" + Pages.esc(reason) + "”已被管理员删除。");
        if (!a.admin) a.muteUntil = Math.max(a.muteUntil, Store.now() + 3600L * num(Store.str(s.seed, "violation_mute_hours", "24"), 24));
        return ok("处理成功，帖子已删除");
    }

    Object newTheme(Req r) {
        if (!"new".equals(r.id())) return fail("不支持的操作");
        String lid = r.p("lid"), title = r.twice("title"), text = r.twice("text"), tk = r.p("token");
        if (!signed(r, bbsKey(), "new", lid, title, text, tk)) return badSign();
        User u = s.user(tk);
        if (u == null) return fail("登录后才能发帖");
        if (s.muted(u)) return fail("你已被禁言，" + s.muteText(u) + "后解除");
        if (!s.isBoard(lid)) return fail("版块不存在");
        title = title.trim();
        text = text.trim();
        if (title.isEmpty() || title.length() > 20) return fail("标题应为1-20个字");
        if (text.length() < 5 || text.length() > 500) return fail("内容应为5-500个字");
        Post p = s.newPost(lid, u.id, title, text, Store.now());
        u.exp += 5;
        return ok("发表成功", "tid", String.valueOf(p.tid));
    }

    Object upImages(Req r) {
        if (!"up_images".equals(r.id())) return fail("不支持的操作");
        String tid = r.p("tid"), tk = r.p("token");
        if (!signed(r, bbsKey(), "up_images", tid, tk)) return badSign();
        User u = s.user(tk);
        if (u == null) return fail(NO_LOGIN);
        Post p = post(tid);
        if (p == null || !p.uid.equals(u.id)) return fail("只能给自己的帖子上传图片");
        byte[] img = r.files.get("images");
        String ext = UserApi.imageExt(img);
        if (ext == null) return fail("没有收到有效的图片");
        String name = "uploads/tie_" + p.tid + "_" + s.nextUpload++ + ext;
        s.uploads.put(name, img);
        p.images.add(name);
        return ok("图片上传成功");
    }

    Object aite(Req r) {
        if (!"getContext".equals(r.id())) return fail("不支持的操作");
        String tk = r.p("token"), end = r.p("end");
        if (!signed(r, bbsKey(), "getContext", tk, end)) return badSign();
        User u = s.user(tk);
        if (u == null) return fail(NO_LOGIN);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Aite a : page(u.aite, num(end, 0), 15)) {
            User from = s.users.get(a.from);
            Post p = s.posts.get(a.tid);
            rows.add(m("type", a.type, "userid", from.id, "username", from.name, "usertxUrl", r.abs(from.avatar), "text", a.text,
                    "tid", String.valueOf(a.tid), "hid", String.valueOf(a.hid), "time", Store.ago(a.time),
                    "title", p == null || p.removed ? "该帖子已被删除" : p.title));
        }
        return m("msg", true, "nr", "", "data", rows);
    }
}
