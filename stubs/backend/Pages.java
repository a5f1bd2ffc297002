// Stands in for the backend's html pages, images, medals, videos and update APK, and for the K歌, Kuaishou and Douyin share pages the app reads.
package backend;

import static backend.BackendServer.*;

import backend.BackendServer.Raw;
import backend.BackendServer.Req;
import backend.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

class Pages {
    private static final String HTML = "text/html; charset=utf-8";
    private final Store s;
    private final Map<String, byte[]> cache = new HashMap<>();

    Pages(Store s) {
        this.s = s;
    }

    Object serve(Req r) {
        String p = r.path;
        switch (p) {
            case "/html/help_document.php":
                return help(r.p("cation"));
            case "/html/user_grade.php":
                return grade(s.user(r.p("token")));
            case "/ks/photo":
            case "/i/photo/lwx":
                return kuaishou(r.p("photoId"));
            default:
        }
        if (p.startsWith("/uploads/") && s.uploads.containsKey(p.substring(1))) {
            byte[] b = s.uploads.get(p.substring(1));
            return new Raw(b[0] == 'G' ? "image/gif" : (b[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg", b);
        }
        if (p.matches("/video/[^/]+\\.mp4")) {
            JsonObject v = find(s.arr("videos"), "md5", p.substring(7, p.length() - 4));
            if (v != null) return new Raw("video/mp4", cached(p, () -> video(v.get("filesize").getAsInt())));
        }
        if (p.matches("/app/[^/]+\\.apk")) return new Raw("application/vnd.android.package-archive", cached(p, Pages::apk));
        if (p.matches("/(images|medal|tx|port/\\d+)/[^/]+\\.png")) return new Raw("image/png", cached(p, () -> png(p)));
        if (p.startsWith("/kg/s/")) return kg(p.substring(6));
        if (p.startsWith("/kg/u/")) return page("全民K歌", "<title>全民K歌 - " + esc(p.substring(6)) + "的个人主页</title>", "");
        if (p.startsWith("/dy/")) return douyin(p.substring(4));
        return new Raw(404, "application/json; charset=utf-8", GSON.toJson(fail("请求的地址不存在")).getBytes(StandardCharsets.UTF_8));
    }

    private byte[] cached(String key, Supplier<byte[]> make) {
        return cache.computeIfAbsent(key, x -> make.get());
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) if (value.equals(Store.str(e.getAsJsonObject(), key, null))) return e.getAsJsonObject();
        return null;
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Raw page(String title, String head, String body) {
        String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n"
                + (head.contains("<title>") ? "" : "<title>" + esc(title) + "</title>\n") + head + "\n</head>\n<body>\n" + body + "\n</body>\n</html>\n";
        return new Raw(HTML, html.getBytes(StandardCharsets.UTF_8));
    }

    private Raw help(String cation) {
        JsonObject all = s.obj("help");
        if (!all.has(cation)) return page("帮助", "", "<p>没有找到这篇帮助文档。</p>");
        JsonObject h = all.getAsJsonObject(cation);
        return page(Store.str(h, "title", ""), "", "<h3>" + esc(Store.str(h, "title", "")) + "</h3>\n" + Store.str(h, "html", ""));
    }

    private Raw grade(User u) {
        if (u == null) return page("我的等级", "", "<p>请先登录后再查看等级。</p>");
        JsonArray levels = s.arr("levels");
        StringBuilder rows = new StringBuilder();
        int mine = levels.size();
        for (int i = 0; i < levels.size(); i++) {
            int top = levels.get(i).getAsInt();
            if (u.exp <= top && mine == levels.size()) mine = i;
            rows.append("<tr><td>Lv").append(i + 1).append("</td><td>").append(i == 0 ? 0 : levels.get(i - 1).getAsInt() + 1)
                    .append(" - ").append(top).append("</td></tr>\n");
        }
        return page("我的等级", "", "<h3>" + esc(u.name) + "</h3>\n<p>当前等级：Lv" + Math.min(mine + 1, levels.size())
                + "，经验值：" + u.exp + "</p>\n<p>发帖+5经验，回复+2经验。</p>\n<table border=\"1\">\n<tr><th>等级</th><th>经验值</th></tr>\n" + rows + "</table>");
    }

    /** 全民K歌 work page: the title in a description meta, the share id in inline JSON; an unknown work gives the "《》" page. */
    private Raw kg(String shareid) {
        JsonObject song = find(s.arr("kg_songs"), "shareid", shareid);
        if (song == null) return page("全民K歌", "<meta name=\"description\" content=\"《》\">", "<p>作品不存在或已被删除</p>");
        String title = esc(Store.str(song, "title", "")), singer = esc(Store.str(song, "singer", ""));
        return page("全民K歌 - " + singer, "<meta name=\"description\" content=\"" + singer + "演唱的《" + title + "》，快来听听吧\">",
                "<script>window.__DATA__={\"detail\":{\"shareid\":\"" + esc(shareid) + "\",\"song_name\":\"" + title + "\",\"nick\":\"" + singer + "\"}};</script>");
    }

    /** Kuaishou work page: "type":"video" or "type":"images"; unknown → 作品不存在. */
    private Raw kuaishou(String photoId) {
        JsonObject photo = find(s.arr("ks_photos"), "photoId", photoId);
        String type = photo != null ? Store.str(photo, "type", "video") : s.work("ks", photoId) != null ? "video" : null;
        if (type == null) return page("快手", "", "<p>作品不存在</p>");
        return page("快手", "", "<script>var photo={\"type\":\"" + type + "\",\"photoId\":\"" + esc(photoId) + "\"};</script>");
    }

    /** Douyin share page: {"uid":"..."}; unknown → the "gone" text. */
    private Raw douyin(String id) {
        JsonObject v = find(s.arr("dy_videos"), "id", id);
        if (v == null) return page("抖音", "", "<p>介个视频跟隔壁老王跑了</p>");
        return page("抖音", "", "<script>var author={\"uid\":\"" + esc(Store.str(v, "uid", "")) + "\",\"nickname\":\""
                + esc(Store.str(v, "nickname", "")) + "\"};</script>");
    }

    /** A plain coloured PNG with the file name on it. */
    private static byte[] png(String path) {
        boolean medal = path.startsWith("/medal/"), big = path.startsWith("/images/");
        int w = medal ? 60 : big ? 480 : 200, h = medal ? 60 : big ? 320 : 200;
        String hash = md5(path), label = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(hash.substring(0, 6), 16)).darker());
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, medal ? 12 : 20));
        FontMetrics fm = g.getFontMetrics();
        if (label.length() > 12) label = label.substring(0, 12);
        g.drawString(label, Math.max(2, (w - fm.stringWidth(label)) / 2), (h + fm.getAscent()) / 2 - 2);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A blank MP4 of the given size: an ftyp box followed by one free box. */
    private static byte[] video(int size) {
        ByteBuffer b = ByteBuffer.allocate(Math.max(size, 64));
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(b.capacity() - 24).put("free".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    private static byte[] apk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry("README.txt"));
                z.write("update package placeholder\n".getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
