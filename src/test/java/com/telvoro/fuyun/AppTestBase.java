package com.telvoro.fuyun;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the replacement backend in-process on a free port with the app pointed at it,
 * the runtime permissions the user allowed, and helpers that let the looper and the server answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer server;
    private static ServerSocket replyHost;
    private static volatile byte[] hostReply;

    @Before
    public void startHost() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + server.port() + "/";
        AppConfig.wechatApiUrl = AppConfig.apiBaseUrl;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper until the condition holds; replies arrive on OkHttp's own threads. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Lets pending replies arrive without waiting for anything in particular. */
    protected static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** All visible text under a view, in order, joined by "|". */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText() {
        Dialog d = dialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    protected static String toast() {
        String t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Presses the positive button of the dialog on top and lets what it starts run. */
    protected static void ok() {
        dialog().findViewById(R.id.be).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the next started intent opens: its activity's class name, or its address. */
    protected static String startedClass() {
        Intent next = nextStarted();
        return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getClassName();
    }

    /** The text of the TextView with this id on the screen. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The help picture opened in Window_suspension, which shows the given drawable. */
    protected static boolean showsPicture(int res) {
        Intent shown = nextStarted();
        if (shown == null || !Window_suspension.class.getName().equals(shown.getComponent().getClassName())) {
            return false;
        }
        ImageView image = start(Window_suspension.class, shown).findViewById(R.id.dg);
        return shadowOf(image.getDrawable()).getCreatedFromResId() == res;
    }

    /** Points the app at a port where nothing listens, so each request fails as with no network. */
    protected static void offline() {
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/";
    }

    /** The host a failure round needs: round 0 refuses the connection, any later round answers empty. */
    protected static void failingHost(int round) throws IOException {
        if (round == 0) {
            offline();
        } else {
            emptyReplies();
        }
    }

    /** Points the app at a host that answers every request with 200 and an empty body. */
    protected static void emptyReplies() throws IOException {
        replyWith("");
    }

    /** Points the app at a host that answers every request with 200 and the given body. */
    protected static void replyWith(String body) throws IOException {
        hostReply = body.getBytes(StandardCharsets.UTF_8);
        if (replyHost == null) {
            replyHost = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread host = new Thread(() -> {
                while (!replyHost.isClosed()) {
                    try (Socket s = replyHost.accept()) {
                        InputStream in = s.getInputStream();
                        StringBuilder head = new StringBuilder();
                        int ch;
                        while ((ch = in.read()) >= 0 && !head.append((char) ch).toString().endsWith("\r\n\r\n")) {
                        }
                        Matcher m = Pattern.compile("(?i)content-length:\\s*(\\d+)").matcher(head);
                        in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0);
                        answerOk(s, hostReply);
                    } catch (IOException e) {
                        // the client went away; take the next one
                    }
                }
            });
            host.setDaemon(true);
            host.start();
        }
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + replyHost.getLocalPort() + "/";
    }

    /** Answers the request on s with 200 and the body, then the connection closes. */
    private static void answerOk(Socket s, byte[] body) throws IOException {
        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        s.getOutputStream().write(body);
    }

    /** A host that holds each request it takes until release opens, then answers it with the backend's reply to the same path. */
    protected static ServerSocket holdingHost(String backend, CountDownLatch release) throws IOException {
        ServerSocket host = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread answer = new Thread(() -> {
            while (!host.isClosed()) {
                try (Socket s = host.accept()) {
                    String path = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
                    release.await();
                    answerOk(s, fetch(backend + path.substring(1)));
                } catch (Exception e) {
                    // closed, or the client went away
                }
            }
        });
        answer.setDaemon(true);
        answer.start();
        return host;
    }

    /** Signs a seed user in as the login screen does and fills AppConfig from the reply. */
    protected static JsonObject signIn(String userid, String password) {
        String passwd = CommonUtils.md5(password);
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        String open = CommonUtils.md5("u_login" + userid + passwd + code + auth
                + new funNa().getUserAPIKey(RuntimeEnvironment.getApplication()));
        JsonObject login = get("userapi.php?id=u_login&userid=" + userid + "&passwd=" + passwd
                + "&code=" + code + "&auth=" + auth + "&open=" + open);
        AppConfig.isLoggedIn = true;
        AppConfig.userId = login.get("userid").getAsString();
        AppConfig.loginToken = login.get("token").getAsString();
        AppConfig.shareText = login.get("username").getAsString();
        AppConfig.nameColor = login.get("nameColor").getAsString();
        AppConfig.pageEnd = login.get("jinyan_time").getAsString();
        AppConfig.adminFlag = login.get("tie_admin").getAsString();
        return login;
    }

    protected static void signOut() {
        AppConfig.isLoggedIn = false;
        AppConfig.loginToken = null;
        AppConfig.userId = null;
        AppConfig.adminFlag = "0";
    }

    /** Plays Android's part for FileDownloader: binds its download service inside this one process. */
    protected static void hostDownloadService() {
        FileDownloader.setup(RuntimeEnvironment.getApplication());
        FileDownloader.getImpl().unBindService(); // a binding left by an earlier test belongs to a gone app
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), FileDownloadService.SeparateProcessService.class);
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
        // Service and app share one JVM here: the service took the app's message receiver, so give it back.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /** A plain GET on the replacement backend, for checking what it now holds. */
    protected static JsonObject get(String path) {
        return JsonParser.parseString(new String(fetch(AppConfig.apiBaseUrl + path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    protected static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The first view under root, depth first, that the predicate accepts. */
    protected static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
