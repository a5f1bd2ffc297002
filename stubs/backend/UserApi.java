// Stands in for userapi.php, photo.php, autograph.php, crash.php, d_api/wx_jump.php and WeChat's sns/oauth2/access_token.
package backend;

import static backend.BackendServer.*;

import backend.BackendServer.Raw;
import backend.BackendServer.Req;
import backend.Store.Notice;
import backend.Store.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

class UserApi {
    static final List<String> GENDERS = Arrays.asList("男生", "女生", "妖怪");
    static final List<String> POINTS = Arrays.asList("520", "584", "634", "734", "927", "1030", "1223", "1314", "1388");
    private final Store s;

    UserApi(Store s) {
        this.s = s;
    }

    Object userapi(Req r) {
        String k = userKey(), tk = r.p("token");
        switch (r.id()) {
            case "update": {
                if (!signed(r, k, "update", r.p("imei"))) return badSign();
                Map<String, Object> m = ok("");
                JsonObject up = s.obj("update");
                for (String key : up.keySet()) m.put(key, up.get(key).getAsString());
                m.put("newWww", r.abs((String) m.get("newWww")));
                List<Map<String, Object>> share = new ArrayList<>();
                for (JsonElement e : s.arr("share")) {
                    JsonObject o = e.getAsJsonObject();
                    share.add(m("title", Store.str(o, "title", ""), "summary", Store.str(o, "summary", ""),
                            "url", r.abs(Store.str(o, "url", "")), "images_url", r.abs(Store.str(o, "images_url", ""))));
                }
                m.put("share", share);
                return m;
            }
            case "u_login": {
                String id = r.p("userid"), pw = r.p("passwd");
                if (!signed(r, k, "u_login", id, pw)) return fail(BAD_SIGN, "errorCode", "10000");
                User u = s.byAccount(id);
                if (u == null) return fail("账号不存在，请先注册", "errorCode", "10002");
                if (u.passwd == null || !u.passwd.equalsIgnoreCase(pw)) return fail("密码错误", "errorCode", "10001");
                return profile(r, u, s.newSession(u), "登录成功");
            }
            case "u_regs": {
                String phone = r.p("userid"), pw = r.p("passwd"), code = r.p("smscode"), g = r.p("gender");
                if (!signed(r, k, "u_regs", phone, pw, code, r.p("uuid"), g)) return badSign();
                if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号");
                if (s.byAccount(phone) != null) return fail("该手机号已经注册过了，请直接登录");
                if (!pw.matches("[0-9a-fA-F]{32}")) return fail("密码格式不正确");
                if (!s.useSms(phone, code)) return fail("验证码错误或已失效，请重新获取");
                s.newUser(phone, pw.toLowerCase(), null, GENDERS.contains(g) ? g : "男生");
                return ok("注册成功，请登录");
            }
            case "getRegCode":
            case "getModifyPasswdCode": {
                String phone = r.p("phone");
                if (!signed(r, k, r.id(), phone)) return badSign();
                if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号");
                boolean known = s.byAccount(phone) != null;
                if (r.id().equals("getRegCode") && known) return fail("该手机号已经注册过了，请直接登录");
                if (r.id().equals("getModifyPasswdCode") && !known) return fail("该手机号还没有注册");
                s.issueSms(phone);
                return ok("验证码已发送，请注意查收短信");
            }
            case "modify_passwd": {
                String phone = r.p("phone"), pw = r.p("newpasswd"), type = r.p("type"), code = r.p("smscode");
                if (!signed(r, k, "modify_passwd", phone, pw, type, code)) return badSign();
                User u = s.byAccount(phone);
                if (u == null || !phone.equals(u.phone)) return fail("该手机号还没有注册");
                if (!"sms".equals(type) || !s.useSms(phone, code)) return fail("验证码错误或已失效，请重新获取");
                if (!pw.matches("[0-9a-fA-F]{32}")) return fail("密码格式不正确");
                u.passwd = pw.toLowerCase();
                s.sessions.values().removeIf(u.id::equals);
                return ok("密码修改成功，请使用新密码登录");
            }
            case "third_login": {
                String type = r.p("Logintype"), openid = r.p("openid"), at = r.p("access_token");
                if (!signed(r, k, "third_login" + type, openid, at)) return badSign();
                if (!s.thirdOk(type, openid, at)) return fail("授权已失效，请重新登录");
                User u = s.byThird(type, openid);
                if (u == null) {
                    u = s.newUser(null, null, null, "男生");
                    u.name = ("tencent".equals(type) ? "QQ用户" : "微信用户") + u.id;
                    if ("tencent".equals(type)) u.qq = openid;
                    else u.wx = openid;
                }
                return profile(r, u, s.newSession(u), "登录成功");
            }
            case "u_setuserData": {
                String uid = r.p("userid"), type = r.p("type"), str = r.p("str");
                if (!signed(r, k, "u_setuserData", uid, tk, type, str)) return badSign();
                User u = s.user(tk);
                if (u == null || !u.id.equals(uid)) return fail(NO_LOGIN);
                if ("nc".equals(type)) {
                    str = str.trim();
                    if (str.isEmpty() || str.codePointCount(0, str.length()) > 12) return fail("昵称长度应为1-12个字");
                    for (User o : s.users.values()) if (o != u && str.equals(o.name)) return fail("这个昵称已经被别人使用了");
                    u.name = str;
                    return ok("昵称修改成功");
                }
                if ("greder".equals(type)) {
                    if (!GENDERS.contains(str)) return fail("性别只能是男生、女生或妖怪");
                    u.gender = str;
                    return ok("性别修改成功");
                }
                return fail("不支持修改这项资料");
            }
            case "u_get_data": {
                if (!signed(r, k, "u_get_data", tk)) return badSign();
                User u = s.user(tk);
                return u == null ? fail(NO_LOGIN) : profile(r, u, null, "");
            }
            case "share_d": {
                if (!signed(r, k, "share_d", tk)) return badSign();
                User u = s.user(tk);
                if (u == null) return fail(NO_LOGIN);
                if (Store.today(u.lastShare)) return ok("分享成功");
                u.lastShare = Store.now();
                u.money++;
                return ok("分享成功，获得1钻石");
            }
            case "binding": {
                String uid = r.p("userid"), type = r.p("type"), openid = r.p("openid"), at = r.p("access_token");
                if (!signed(r, k, "binding", uid, tk, type, openid, at)) return badSign();
                User u = s.user(tk);
                if (u == null || !u.id.equals(uid)) return fail(NO_LOGIN);
                String label = "tencent".equals(type) ? "QQ" : "微信";
                if (!s.thirdOk(type, openid, at)) return fail(label + "授权失败，请重新授权");
                User other = s.byThird(type, openid);
                if (other != null && other != u) return fail("这个" + label + "已经绑定了其他账号");
                if ("tencent".equals(type)) u.qq = openid;
                else u.wx = openid;
                return ok("绑定成功", "setname", "0", "settx", "0", "nickname", "", "userTxUrl", "");
            }
            case "unbing": {
                String type = r.p("type"), uid = r.p("userid");
                if (!signed(r, k, "unbing", type, uid, tk)) return badSign();
                User u = s.user(tk);
                if (u == null || !u.id.equals(uid)) return fail(NO_LOGIN);
                boolean qq = "tencent".equals(type);
                if (!qq && !"weixin".equals(type)) return fail("不支持解绑这种账号");
                if ((qq ? u.qq : u.wx) == null) return fail("还没有绑定" + (qq ? "QQ" : "微信"));
                if (u.passwd == null && (qq ? u.wx : u.qq) == null) return fail("这是你唯一的登录方式，不能解绑");
                if (qq) u.qq = null;
                else u.wx = null;
                return ok("解绑成功");
            }
            case "get_push_data": {
                if (!signed(r, k, "get_push_data", tk)) return badSign();
                User u = s.user(tk);
                return u == null ? fail(NO_LOGIN) : m("msg", true, "zan_push", u.zanPush, "msg_push", u.msgPush);
            }
            case "set_push_data": {
                String type = r.p("type"), value = r.p("value");
                if (!signed(r, k, "set_push_data", tk, type, value)) return badSign();
                User u = s.user(tk);
                if (u == null) return fail(NO_LOGIN);
                if (!"1".equals(value) && !"0".equals(value)) return fail("设置值不正确");
                if ("1".equals(type)) u.zanPush = value;
                else if ("2".equals(type)) u.msgPush = value;
                else return fail("设置项不存在");
                return m("msg", true);
            }
            case "getServiceMessage": {
                if (!signed(r, k, "getServiceMessage", tk, r.p("end"))) return badSign();
                User u = s.user(tk);
                if (u == null) return fail(NO_LOGIN);
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Notice n : page(u.service, num(r.p("end"), 0), 15))
                    rows.add(m("title", n.title, "text", n.text, "time", Store.date(n.time, "yyyy-MM-dd HH:mm")));
                return m("msg", true, "data", rows);
            }
            case "deleteServiceMessage": {
                if (!signed(r, k, "deleteServiceMessage", tk)) return badSign();
                User u = s.user(tk);
                if (u == null) return fail(NO_LOGIN);
                u.serviceUnread = 0;
                return m("msg", true);
            }
            case "deleteAite": {
                if (!signed(r, k, "deleteAite", tk)) return badSign();
                User u = s.user(tk);
                if (u == null) return fail(NO_LOGIN);
                u.aiteUnread = 0;
                return m("msg", true, "nr", "");
            }
            default:
                return fail("不支持的操作");
        }
    }

    /** The Login reply (u_login, third_login) or, without a token, its u_get_data subset. */
    private Map<String, Object> profile(Req r, User u, String token, String nr) {
        List<String> medals = new ArrayList<>();
        for (String m : u.medals) medals.add(r.abs(m));
        Map<String, Object> m = ok(nr, "userid", u.id);
        if (token != null) m.put("token", token);
        m.putAll(m("username", u.name, "money", String.valueOf(u.money), "tie_num", String.valueOf(s.postCount(u)),
                "tie_msg_num", String.valueOf(s.replyCount(u)), "nameColor", u.nameColor, "medal_images", medals,
                "gender", u.gender, "tie_exp", String.valueOf(u.exp), "jinyan_time", s.muteText(u),
                "zc_time", Store.date(u.reg, "yyyy-MM-dd"), "isbdQQ", u.qq == null ? "0" : "1",
                "isbdWX", u.wx == null ? "0" : "1", "tie_admin", u.admin ? "1" : "0", "usertxUrl", r.abs(u.avatar),
                "service_num", String.valueOf(u.serviceUnread)));
        return m;
    }

    Object photo(Req r) {
        String k = userKey(), uid = r.p("userid"), tk = r.p("token");
        User u;
        switch (r.id()) {
            case "setPhoto": {
                if (!signed(r, k, "setPhoto", uid, tk)) return badSign();
                if ((u = s.user(tk)) == null || !u.id.equals(uid)) return fail(NO_LOGIN);
                byte[] img = r.files.get("images");
                String ext = imageExt(img);
                if (ext == null) return fail("没有收到有效的图片，请重新选择");
                String name = "uploads/tx_" + u.id + "_" + s.nextUpload++ + ext;
                s.uploads.put(name, img);
                u.avatar = name;
                return ok("头像设置成功", "url", r.abs(name));
            }
            case "setPhotoUrl": {
                String type = r.p("type"), openid = r.p("openid"), at = r.p("access_token");
                if (!signed(r, k, "setPhotoUrl", uid, tk, type, openid, at)) return badSign();
                if ((u = s.user(tk)) == null || !u.id.equals(uid)) return fail(NO_LOGIN);
                if (!s.thirdOk(type, openid, at)) return fail("授权失败，请重新授权");
                u.avatar = "tx/" + ("tencent".equals(type) ? "qq_" : "wx_") + md5(openid).substring(0, 12) + ".png";
                return ok("头像设置成功", "url", r.abs(u.avatar));
            }
            default:
                return fail("不支持的操作");
        }
    }

    /** ".png"/".jpg"/".gif" for bytes that really are an image, else null. */
    static String imageExt(byte[] b) {
        try {
            if (b == null || b.length < 4 || ImageIO.read(new ByteArrayInputStream(b)) == null) return null;
        } catch (Exception e) {
            return null;
        }
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P') return ".png";
        if (b[0] == 'G' && b[1] == 'I') return ".gif";
        return ".jpg";
    }

    Object autograph(Req r) throws Exception {
        String name = r.p("name"), color = r.p("color");
        if (!"get_auto".equals(r.id())) return fail("不支持的操作");
        if (!signed(r, userKey(), "get_auto", name, color)) return badSign();
        name = name.trim();
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 8) return fail("名字长度应为1-8个字");
        Color c;
        try {
            c = Color.decode(color.trim());
        } catch (Exception e) {
            c = Color.BLACK;
        }
        Font font = new Font(fontFor(name), Font.BOLD | Font.ITALIC, 96);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int w = fm.stringWidth(name) + 80, h = fm.getHeight() + 60;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 60));
        g.drawString(name, 44, 34 + fm.getAscent());
        g.setColor(c);
        g.drawString(name, 40, 30 + fm.getAscent());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Raw("image/png", out.toByteArray());
    }

    /** A font family of this machine that has glyphs for the text, else the logical serif font. */
    private static String fontFor(String text) {
        if (new Font(Font.SERIF, Font.PLAIN, 12).canDisplayUpTo(text) < 0) return Font.SERIF;
        for (String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
            if (new Font(f, Font.PLAIN, 12).canDisplayUpTo(text) < 0) return f;
        return Font.SERIF;
    }

    Object crash(Req r) {
        if (!"uploadCrash".equals(r.id())) return fail("不支持的操作");
        String b64 = r.p("crash_text").replaceAll("[\\r\\n\\t]", "").replace(' ', '+');
        String text;
        try {
            text = new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return fail("崩溃信息格式不正确");
        }
        if (text.trim().isEmpty()) return fail("没有收到崩溃信息");
        s.crashes.add(text);
        return ok("感谢反馈，我们会尽快修复");
    }

    Object wxJump(Req r) {
        if (!"setPoints".equals(r.id())) return fail("不支持的操作");
        String tk = r.p("token"), session = r.twice("session"), points = r.p("points");
        if (!signed(r, dApiKey(), "setPoints", tk, session, points)) return badSign();
        User u = s.user(tk);
        if (u == null) return fail(NO_LOGIN);
        if (!POINTS.contains(points)) return fail("不支持这个分数");
        if (session.trim().length() < 10) return fail("session不正确，请重新获取");
        s.points.add(new String[]{u.id, session, points, String.valueOf(Store.now())});
        return ok("冲榜成功|分数：" + points + "|请到游戏排行榜查看");
    }

    /** WeChat OAuth code exchange: one stable openid per code, with a refresh_token remembered for it. */
    Object wechatToken(Req r) {
        String code = r.p("code");
        if (code.isEmpty() || "null".equals(code)) return m("errcode", 40029, "errmsg", "invalid code");
        String openid = "wx_" + md5(code).substring(0, 16), refresh = "RT" + md5("refresh" + code).substring(0, 24);
        s.wxPairs.put(openid, refresh);
        return m("access_token", "AT" + md5("access" + code).substring(0, 24), "expires_in", 7200,
                "refresh_token", refresh, "openid", openid, "scope", "snsapi_userinfo");
    }
}
