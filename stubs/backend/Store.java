// Stands in for the backend's database: users, sessions, posts, replies, messages, works and uploads, seeded from seed.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class Store {
    static class User {
        String id, phone, passwd, name, gender = "男生", nameColor = "#212121", avatar, qq, wx;
        String zanPush = "1", msgPush = "1";
        int money, exp, serviceUnread, aiteUnread;
        long reg, muteUntil, lastShare;
        boolean admin;
        final List<String> medals = new ArrayList<>();
        final List<Notice> service = new ArrayList<>();
        final List<Aite> aite = new ArrayList<>();
    }

    static class Notice {
        String title, text;
        long time;
    }

    /** An @-message: type "1" = someone replied to you, "2" = someone liked your post. */
    static class Aite {
        String type, from, text;
        int tid, hid;
        long time;
    }

    static class Post {
        int tid, views;
        String lid, uid, title, text;
        long time;
        boolean removed;
        final List<String> images = new ArrayList<>();
        final Set<String> zans = new LinkedHashSet<>();
    }

    /** parent 0 = a reply to the thread, otherwise the hid of the reply it answers. */
    static class Reply {
        int hid, tid, parent, floor;
        String uid, text;
        long time;
    }

    static class Report {
        String sid, cation, uid;
        long time;
    }

    /** A work offered for mutual comments or submitted in advance: kind kg (K歌 share id), ks (Kuaishou photo id), dy (Douyin uid). */
    static class Work {
        String kind, id, owner;
        long time;
    }

    /** One comment handed out: from commented on the work target of user to. */
    static class Ping {
        String kind, from, to, target;
        int lid;
        long time;
    }

    private static final SecureRandom RND = new SecureRandom();
    JsonObject seed;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Reply> replies = new LinkedHashMap<>();
    final List<Report> reports = new ArrayList<>();
    final List<Work> works = new ArrayList<>();
    final List<Ping> pings = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<String> crashes = new ArrayList<>();
    final List<String[]> points = new ArrayList<>();
    final Map<String, String> sms = new HashMap<>();
    final Map<String, String> smsLog = new HashMap<>();
    final Map<String, String> wxPairs = new HashMap<>();
    int nextUser = 10001, nextPost = 101, nextReply = 501, nextPing = 1, nextUpload = 1;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String date(long t, String fmt) {
        SimpleDateFormat f = new SimpleDateFormat(fmt);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return f.format(new Date(t * 1000));
    }

    static String ago(long t) {
        long d = now() - t;
        if (d < 60) return "刚刚";
        if (d < 3600) return d / 60 + "分钟前";
        if (d < 86400) return d / 3600 + "小时前";
        return date(t, "yyyy-MM-dd HH:mm");
    }

    static boolean today(long t) {
        return date(t, "yyyyMMdd").equals(date(now(), "yyyyMMdd"));
    }

    static String randomHex(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append(Integer.toHexString(RND.nextInt(16)));
        return sb.toString();
    }

    static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    JsonArray arr(String k) {
        return seed.has(k) ? seed.getAsJsonArray(k) : new JsonArray();
    }

    JsonObject obj(String k) {
        return seed.has(k) ? seed.getAsJsonObject(k) : new JsonObject();
    }

    static Store load() {
        Store s = new Store();
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IllegalStateException("/backend/seed.json is not on the class path");
            s.seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long t = now() - 3 * 86400;
        for (JsonElement e : s.arr("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = str(o, "id", null);
            u.phone = str(o, "phone", null);
            u.passwd = o.has("password") ? BackendServer.md5(str(o, "password", "")) : null;
            u.name = str(o, "name", "用户" + u.id);
            u.gender = str(o, "gender", u.gender);
            u.nameColor = str(o, "nameColor", u.nameColor);
            u.avatar = str(o, "avatar", "tx/u" + u.id + ".png");
            u.money = Integer.parseInt(str(o, "money", "0"));
            u.exp = Integer.parseInt(str(o, "exp", "0"));
            u.admin = o.has("admin") && o.get("admin").getAsBoolean();
            u.muteUntil = o.has("mute_hours") ? now() + 3600L * o.get("mute_hours").getAsInt() : 0;
            if (o.has("medals")) for (JsonElement m : o.getAsJsonArray("medals")) u.medals.add(m.getAsString());
            u.reg = t;
            s.users.put(u.id, u);
            s.nextUser = Math.max(s.nextUser, Integer.parseInt(u.id) + 1);
            s.welcome(u);
        }
        JsonArray seedPosts = s.arr("posts");
        long step = 3 * 86400 / Math.max(1, seedPosts.size() + 1);
        for (JsonElement e : seedPosts) {
            JsonObject o = e.getAsJsonObject();
            t += step;
            Post p = s.newPost(str(o, "lid", "3"), str(o, "uid", "10001"), str(o, "title", ""), str(o, "text", ""), t);
            p.views = Integer.parseInt(str(o, "views", "0"));
            if (o.has("images")) for (JsonElement i : o.getAsJsonArray("images")) p.images.add(i.getAsString());
            if (o.has("zans")) for (JsonElement z : o.getAsJsonArray("zans")) p.zans.add(z.getAsString());
            long rt = t;
            if (o.has("replies")) for (JsonElement re : o.getAsJsonArray("replies")) {
                JsonObject ro = re.getAsJsonObject();
                Reply top = s.newReply(p, null, str(ro, "uid", "10001"), str(ro, "text", ""), rt += 60);
                if (ro.has("subs")) for (JsonElement se : ro.getAsJsonArray("subs")) {
                    JsonObject so = se.getAsJsonObject();
                    s.newReply(p, top, str(so, "uid", "10001"), str(so, "text", ""), rt += 60);
                }
            }
        }
        for (JsonElement e : s.arr("kg_songs")) if (e.getAsJsonObject().has("owner")) s.addWork("kg", str(e.getAsJsonObject(), "shareid", ""), str(e.getAsJsonObject(), "owner", null));
        for (JsonElement e : s.arr("ks_photos")) {
            JsonObject o = e.getAsJsonObject();
            if ("video".equals(str(o, "type", "video"))) s.addWork("ks", str(o, "photoId", ""), str(o, "owner", null));
        }
        return s;
    }

    void welcome(User u) {
        JsonObject w = obj("welcome");
        if (w.has("title")) notice(u, str(w, "title", ""), str(w, "text", ""));
    }

    void notice(User u, String title, String text) {
        Notice n = new Notice();
        n.title = title;
        n.text = text;
        n.time = now();
        u.service.add(0, n);
        u.serviceUnread++;
    }

    void aite(User to, String type, User from, String text, int tid, int hid) {
        Aite a = new Aite();
        a.type = type;
        a.from = from.id;
        a.text = text;
        a.tid = tid;
        a.hid = hid;
        a.time = now();
        to.aite.add(0, a);
        to.aiteUnread++;
    }

    User newUser(String phone, String passwd, String name, String gender) {
        User u = new User();
        while (users.containsKey(String.valueOf(nextUser))) nextUser++;
        u.id = String.valueOf(nextUser++);
        u.phone = phone;
        u.passwd = passwd;
        u.name = name != null ? name : "用户" + u.id;
        u.gender = gender;
        u.avatar = "tx/u" + u.id + ".png";
        u.reg = now();
        users.put(u.id, u);
        welcome(u);
        return u;
    }

    Post newPost(String lid, String uid, String title, String text, long time) {
        Post p = new Post();
        p.tid = nextPost++;
        p.lid = lid;
        p.uid = uid;
        p.title = title;
        p.text = text;
        p.time = time;
        posts.put(p.tid, p);
        return p;
    }

    Reply newReply(Post p, Reply parent, String uid, String text, long time) {
        Reply r = new Reply();
        r.hid = nextReply++;
        r.tid = p.tid;
        r.parent = parent == null ? 0 : parent.hid;
        r.floor = children(p.tid, r.parent).size() + 1;
        r.uid = uid;
        r.text = text;
        r.time = time;
        replies.put(r.hid, r);
        return r;
    }

    /** Replies of a thread (parent 0) or of one reply, oldest first. */
    List<Reply> children(int tid, int parent) {
        List<Reply> out = new ArrayList<>();
        for (Reply r : replies.values()) if (r.tid == tid && r.parent == parent) out.add(r);
        return out;
    }

    void addWork(String kind, String id, String owner) {
        Work w = new Work();
        w.kind = kind;
        w.id = id;
        w.owner = owner;
        w.time = now();
        works.add(w);
    }

    Work work(String kind, String id) {
        for (Work w : works) if (w.kind.equals(kind) && w.id.equals(id)) return w;
        return null;
    }

    String newSession(User u) {
        String token = randomHex(32);
        sessions.put(token, u.id);
        return token;
    }

    /** The signed-in user of a token; null, "" and "null" mean not logged in. */
    User user(String token) {
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    User byAccount(String account) {
        for (User u : users.values()) if (account.equals(u.id) || account.equals(u.phone)) return u;
        return null;
    }

    User byThird(String type, String openid) {
        for (User u : users.values())
            if (openid.equals("tencent".equals(type) ? u.qq : u.wx)) return u;
        return null;
    }

    /** QQ pairs come from the QQ stand-in on the device: any real pair. WeChat pairs must be ones the OAuth stand-in issued. */
    boolean thirdOk(String type, String openid, String token) {
        if (openid.isEmpty() || token.isEmpty() || "null".equals(openid) || "null".equals(token)) return false;
        if ("tencent".equals(type)) return true;
        return "weixin".equals(type) && token.equals(wxPairs.get(openid));
    }

    String issueSms(String phone) {
        String code = String.format("%06d", RND.nextInt(1000000));
        sms.put(phone, code);
        smsLog.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return code;
    }

    boolean useSms(String phone, String code) {
        if (code.isEmpty() || !code.equals(sms.get(phone))) return false;
        sms.remove(phone);
        return true;
    }

    boolean muted(User u) {
        return u.muteUntil > now();
    }

    String muteText(User u) {
        return muted(u) ? date(u.muteUntil, "yyyy-MM-dd HH:mm") : "0";
    }

    int postCount(User u) {
        int n = 0;
        for (Post p : posts.values()) if (!p.removed && p.uid.equals(u.id)) n++;
        return n;
    }

    int replyCount(User u) {
        int n = 0;
        for (Reply r : replies.values()) if (r.uid.equals(u.id)) n++;
        return n;
    }

    boolean isBoard(String lid) {
        for (JsonElement e : arr("boards")) if (lid.equals(str(e.getAsJsonObject(), "post_id", ""))) return true;
        return false;
    }
}
