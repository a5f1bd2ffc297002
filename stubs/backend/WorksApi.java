// Stands in for userport.php, dynamic.php, addworks.php, qmkge.php and gifmsg.php: avatar and video catalogues, work submissions and mutual comments.
package backend;

import static backend.BackendServer.*;

import backend.BackendServer.Req;
import backend.Store.Ping;
import backend.Store.User;
import backend.Store.Work;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WorksApi {
    private final Store s;

    WorksApi(Store s) {
        this.s = s;
    }

    Object userport(Req r) {
        if (!"get_port".equals(r.id())) return fail("不支持的操作");
        String c = r.p("cation"), start = r.p("start"), end = r.p("end");
        if (!signed(r, portKey(), "get_port", c, start, end, r.p("token"))) return badSign();
        JsonObject ports = s.obj("ports");
        if (!ports.has(c)) return fail("头像分类不存在");
        int count = ports.getAsJsonObject(c).get("count").getAsInt(), from = Math.max(0, num(start, 0)), size = num(end, 50);
        if (size <= 0 || size > 100) size = 50;
        if (from > 0 && from >= count) return ok("没有更多头像啦");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = from; i < Math.min(count, from + size); i++) rows.add(m("url", r.abs("port/" + c + "/" + (i + 1) + ".png")));
        return ok("", "data", rows);
    }

    Object dynamic(Req r) {
        if (!"get_dynamic".equals(r.id())) return fail("不支持的操作");
        String start = r.p("start"), end = r.p("end"), tk = r.p("token");
        if (!signed(r, portKey(), "get_dynamic", start, end, tk)) return badSign();
        if (s.user(tk) == null) return fail(NO_LOGIN);
        List<Map<String, Object>> rows = new ArrayList<>();
        JsonArray videos = s.arr("videos");
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < videos.size(); i++) idx.add(i);
        for (int i : page(idx, num(start, 0), num(end, 50))) {
            JsonObject v = videos.get(i).getAsJsonObject();
            String md5 = Store.str(v, "md5", "");
            rows.add(m("md5", md5, "url", r.abs("video/" + md5 + ".mp4"), "filesize", v.get("filesize").getAsInt(),
                    "suolue_time", v.get("suolue_time").getAsInt()));
        }
        return rows.isEmpty() ? ok("没有更多视频啦") : ok("", "data", rows);
    }

    /** Work kind of a Window_news_ready send type. */
    private static String kind(String type) {
        switch (type) {
            case "1":
            case "2":
            case "3":
                return "ks";
            case "4":
                return "kg";
            case "5":
                return "dy";
            default:
                return null;
        }
    }

    Object addworks(Req r) {
        String type = r.p("type"), tk = r.p("token"), k = mphzqKey();
        switch (r.id()) {
            case "get_data": {
                if (!signed(r, k, "get_data", type, tk)) return badSign();
                if (s.user(tk) == null) return fail(NO_LOGIN);
                JsonObject all = s.obj("works_info");
                if (!all.has(type)) return fail("不支持的作品类型");
                JsonObject info = all.getAsJsonObject(type);
                int n = 0;
                for (Work w : s.works) if (w.kind.equals(kind(type))) n++;
                double current = Math.min(100.0, Math.round(n * 1000.0 / Math.max(1, info.get("goal").getAsInt())) / 10.0);
                return ok("", "tips", Store.str(info, "tips", ""), "hint", Store.str(info, "hint", ""), "current", current);
            }
            case "new_works": {
                String str = r.p("str");
                if (!signed(r, k, "new_works", type, str, tk)) {
                    str = decode(str);
                    if (!signed(r, k, "new_works", type, str, tk)) return badSign();
                }
                User u = s.user(tk);
                if (u == null) return fail(NO_LOGIN);
                String kind = kind(type), id = str.trim();
                if (kind == null) return fail("不支持的作品类型");
                if ("1".equals(type)) {
                    Matcher m = Pattern.compile("photoId=(\\d{5,})").matcher(id);
                    id = m.find() ? m.group(1) : "";
                }
                if (kind.equals("ks") ? !id.matches("\\d{5,}") : id.isEmpty()) return fail("作品ID不正确，请检查作品链接");
                if (s.work(kind, id) != null) return fail("这个作品已经提交过了");
                s.addWork(kind, id, u.id);
                return ok("作品提交成功，准备阶段结束后会自动开始互评");
            }
            default:
                return fail("不支持的操作");
        }
    }

    /** qmkge.php (kind kg, K歌 share ids) and gifmsg.php (kind ks, Kuaishou photo ids): counters, recent list, next work to comment on. */
    Object mutual(Req r, String kind) {
        boolean kg = kind.equals("kg");
        String id = r.id(), uid = r.p("userid"), tk = r.p("token"), k = mphzqKey();
        boolean pingList = id.equals("getpinglist");
        if (!pingList && !id.equals("getmsglist") && !id.equals(kg ? "kGeData" : "gifData")) return fail("不支持的操作");
        String own = r.p(kg ? "ikgeid" : "ivideoid"), n = r.p("num");
        if (pingList ? !signed(r, k, id, uid, tk, n, own) : !signed(r, k, id, uid, tk)) return badSign();
        User u = s.user(tk);
        if (u == null || !u.id.equals(uid)) return fail(NO_LOGIN);
        if (id.equals("getmsglist")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = s.pings.size() - 1; i >= 0 && rows.size() < 30; i--) {
                Ping p = s.pings.get(i);
                if (p.kind.equals(kind) && u.id.equals(p.to)) rows.add(m("namelick", s.users.get(p.from).name, "time", Store.ago(p.time)));
            }
            return ok("", "data", rows);
        }
        if (!pingList) {
            int total = 0, today = 0, back = 0, active = 0;
            for (Ping p : s.pings) {
                if (!p.kind.equals(kind)) continue;
                if (p.from.equals(u.id)) {
                    total++;
                    if (Store.today(p.time)) today++;
                }
                if (u.id.equals(p.to) && Store.today(p.time)) back++;
            }
            if (kg) return ok("", "zong_ping", String.valueOf(total), "jinri_ping", String.valueOf(today), "jinri_huping", String.valueOf(back));
            for (Work w : s.works) if (w.kind.equals(kind) && !u.id.equals(w.owner)) active++;
            return ok("", "zong_msg", String.valueOf(total), "jinri_msg", String.valueOf(today), "jinri_humsg", String.valueOf(back),
                    "zx_num", String.valueOf(active));
        }
        own = own.trim();
        if (own.isEmpty()) return fail("请先填写你自己的作品");
        if (num(n, 0) <= 0) return fail("评论数量不正确");
        Work mine = s.work(kind, own);
        if (mine == null) s.addWork(kind, own, u.id);
        else if (mine.owner == null) mine.owner = u.id;
        // Never the caller's own work: prefer works not yet handed to this caller, then owners who gave most back.
        List<Work> pool = new ArrayList<>();
        for (Work w : s.works) if (w.kind.equals(kind) && w.owner != null && !w.owner.equals(u.id) && !w.id.equals(own)) pool.add(w);
        pool.sort(Comparator.comparingInt((Work w) -> handed(kind, u.id, w.id)).thenComparingInt(w -> -balance(kind, w.owner)));
        Work target = pool.isEmpty() ? null : pool.get(0);
        if (target == null) return fail("暂时没有可以互评的作品，请稍后再试");
        Ping p = new Ping();
        p.kind = kind;
        p.from = u.id;
        p.to = target.owner;
        p.target = target.id;
        p.lid = s.nextPing++;
        p.time = Store.now();
        s.pings.add(p);
        JsonArray words = s.obj("comments").getAsJsonArray(kind);
        String text = words == null || words.size() == 0 ? "支持一下！" : words.get(ThreadLocalRandom.current().nextInt(words.size())).getAsString();
        if (kg) return ok("", "kgeid", target.id, "text", text, "lid", String.valueOf(p.lid), "muserid", target.owner);
        return ok("", "videoid", target.id, "msg_text", text, "lid", String.valueOf(p.lid), "muserid", target.owner);
    }

    private int handed(String kind, String from, String work) {
        int n = 0;
        for (Ping p : s.pings) if (p.kind.equals(kind) && p.from.equals(from) && p.target.equals(work)) n++;
        return n;
    }

    /** Comments a user gave minus comments the user got. */
    private int balance(String kind, String user) {
        int n = 0;
        for (Ping p : s.pings) {
            if (!p.kind.equals(kind)) continue;
            if (p.from.equals(user)) n++;
            if (user.equals(p.to)) n--;
        }
        return n;
    }
}
