// Stands in for the app's PHP backend host: HTTP server, routing, request parsing and signature checks.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvoro.fuyun.util.funNa;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String BAD_SIGN = "请求校验失败，请检查手机时间后重试";
    static final String NO_LOGIN = "登录已失效，请重新登录";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern LENGTH = Pattern.compile("(?i)\r\ncontent-length:\\s*(\\d+)");

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** One request: path with repeated slashes collapsed, query and form fields by name, uploaded files. */
    static class Req {
        String method, path, base;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String p(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        String id() {
            return p("id");
        }

        /** Form text the app URL-encodes before the form encodes it again. */
        String twice(String k) {
            return decode(p(k));
        }

        /** Absolute URL on this host for a stored relative path. */
        String abs(String url) {
            if (url == null || url.startsWith("http://") || url.startsWith("https://")) return url;
            return base + (url.startsWith("/") ? url.substring(1) : url);
        }
    }

    /** A reply that is not JSON. */
    static class Raw {
        int status = 200;
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        Raw(int status, String type, byte[] body) {
            this(type, body);
            this.status = status;
        }
    }

    final Store store;
    private final HttpServer http;
    private final ServerSocket front;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new HashMap<>();

    private BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        store = Store.load();
        UserApi user = new UserApi(store);
        BbsApi bbs = new BbsApi(store);
        WorksApi works = new WorksApi(store);
        Pages pages = new Pages(store);
        routes.put("/userapi.php", user::userapi);
        routes.put("/photo.php", user::photo);
        routes.put("/autograph.php", user::autograph);
        routes.put("/crash.php", user::crash);
        routes.put("/d_api/wx_jump.php", user::wxJump);
        routes.put("/sns/oauth2/access_token", user::wechatToken);
        routes.put("/bbs/home_api.php", bbs::home);
        routes.put("/bbs/tie_list.php", bbs::tieList);
        routes.put("/bbs/tie_text.php", bbs::tieText);
        routes.put("/bbs/reply_list.php", bbs::replyList);
        routes.put("/bbs/reply_text.php", bbs::replyText);
        routes.put("/bbs/jubao_api.php", bbs::report);
        routes.put("/bbs/admin_api.php", bbs::admin);
        routes.put("/bbs/new_theme.php", bbs::newTheme);
        routes.put("/bbs/update_images.php", bbs::upImages);
        routes.put("/bbs/aite_listapi.php", bbs::aite);
        routes.put("/userport.php", works::userport);
        routes.put("/dynamic.php", works::dynamic);
        routes.put("/addworks.php", works::addworks);
        routes.put("/qmkge.php", r -> works.mutual(r, "kg"));
        routes.put("/gifmsg.php", r -> works.mutual(r, "ks"));
        routes.put("", pages::serve);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        System.setProperty("sun.net.httpserver.nodelay", "true");
        front = new ServerSocket(port, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
        pool.execute(this::accept);
    }

    // The JDK server reads a target like "//userapi.php" as a host name and finds no handler, so the
    // public port is a relay that hands each request on with repeated slashes in its path collapsed.
    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket c = front.accept();
                pool.execute(() -> relay(c));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void relay(Socket c) {
        try {
            Socket b = new Socket(http.getAddress().getAddress(), http.getAddress().getPort());
            b.setTcpNoDelay(true);
            c.setTcpNoDelay(true);
            pool.execute(() -> {
                try {
                    b.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException e) {
                    // either side went away
                } finally {
                    closeQuietly(b);
                    closeQuietly(c);
                }
            });
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = b.getOutputStream();
            String head;
            while ((head = readHead(in)) != null) {
                int sp1 = head.indexOf(' '), sp2 = head.indexOf(' ', sp1 + 1), eol = head.indexOf('\r');
                if (sp1 > 0 && sp2 > sp1 && sp2 < eol) {
                    String target = head.substring(sp1 + 1, sp2);
                    int q = target.indexOf('?');
                    String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
                    head = head.substring(0, sp1 + 1) + path + (q < 0 ? "" : target.substring(q)) + head.substring(sp2);
                }
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                if (head.toLowerCase().contains("transfer-encoding: chunked")) {
                    in.transferTo(out);
                    break;
                }
                Matcher m = LENGTH.matcher(head);
                long n = m.find() ? Long.parseLong(m.group(1)) : 0;
                byte[] buf = new byte[8192];
                while (n > 0) {
                    int k = in.read(buf, 0, (int) Math.min(buf.length, n));
                    if (k < 0) break;
                    out.write(buf, 0, k);
                    n -= k;
                }
                out.flush();
            }
            b.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(c);
        }
    }

    /** The request line and headers up to the blank line, or null at the end of the stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int ch, tail = 0;
        while ((ch = in.read()) >= 0) {
            o.write(ch);
            tail = tail << 8 | ch;
            if (tail == 0x0d0a0d0a) return o.toString(StandardCharsets.ISO_8859_1);
            if (o.size() > 65536) throw new IOException("header too long");
        }
        return null;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code issued to a phone (registration or password reset). */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.smsLog.get(phone);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Backend listening on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) {
        try {
            Req r = parse(ex);
            Object out;
            try {
                Handler h = routes.getOrDefault(r.path, routes.get(""));
                synchronized (store) {
                    out = h.handle(r);
                }
            } catch (Exception e) {
                e.printStackTrace();
                out = fail("服务器开小差了，请稍后再试");
            }
            send(ex, r, out);
        } catch (IOException e) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        // From the raw target: java.net.URI reads "//userapi.php" as a host name.
        String target = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
        int q = target.indexOf('?');
        r.path = decode(q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
        form(q < 0 ? null : target.substring(q + 1), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) multipart(body, ct, r);
        else if (body.length > 0 && (ct == null || ct.contains("x-www-form-urlencoded")))
            form(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    private void send(HttpExchange ex, Req r, Object out) throws IOException {
        Raw raw = out instanceof Raw ? (Raw) out
                : new Raw("application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        byte[] b = raw.body;
        int status = raw.status, from = 0, to = b.length - 1;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", raw.type);
        if (out instanceof Raw && status == 200) {
            h.set("Accept-Ranges", "bytes");
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, b.length - Integer.parseInt(m.group(2)));
                } else {
                    from = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                }
                if (from > to) {
                    h.set("Content-Range", "bytes */" + b.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                h.set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            }
        }
        int len = Math.max(0, to - from + 1);
        if ("HEAD".equals(r.method)) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, len == 0 ? -1 : len);
        if (len > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b, from, len);
            }
        }
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static void multipart(byte[] body, String ct, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\""), file = Pattern.compile("(?i)filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delim, start), head = indexOf(body, sep, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            Matcher n = name.matcher(headers);
            if (n.find()) {
                if (file.matcher(headers).find()) r.files.put(n.group(1), content);
                else r.p.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    /** Percent/plus decoding as PHP does it; malformed escapes stay as they are. */
    static String decode(String s) {
        if (s == null) return "";
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '+') {
                o.write(' ');
                i++;
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                o.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 3;
            } else {
                int cp = s.codePointAt(i);
                o.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
                i += Character.charCount(cp);
            }
        }
        return new String(o.toByteArray(), StandardCharsets.UTF_8);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The same secrets the app's funNa hands to its signers.
    static String userKey() {
        return new funNa().getUserAPIKey(null);
    }

    static String bbsKey() {
        return new funNa().getbbsKey(null);
    }

    static String asdKey() {
        return new funNa().getasdKey(null);
    }

    static String portKey() {
        return new funNa().getUserPortKey(null);
    }

    static String mphzqKey() {
        return new funNa().getmphzqKey(null);
    }

    static String dApiKey() {
        return new funNa().getDApiKey(null);
    }

    /** open = md5(parts + code + auth + key), compared without regard to hex case. */
    static boolean signed(Req r, String key, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) sb.append(s);
        sb.append(r.p("code")).append(r.p("auth")).append(key);
        return md5(sb.toString()).equalsIgnoreCase(r.p("open"));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String nr, Object... kv) {
        Map<String, Object> m = m("msg", "true", "nr", nr);
        m.putAll(m(kv));
        return m;
    }

    static Map<String, Object> fail(String nr, Object... kv) {
        Map<String, Object> m = m("msg", "false", "nr", nr);
        m.putAll(m(kv));
        return m;
    }

    static Map<String, Object> badSign() {
        return fail(BAD_SIGN);
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Rows [start, start+size) of a list; size is capped so a bad value cannot ask for everything. */
    static <T> List<T> page(List<T> all, int start, int size) {
        if (size <= 0 || size > 100) size = 50;
        start = Math.max(0, start);
        return start >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(start, Math.min(all.size(), start + size)));
    }
}
