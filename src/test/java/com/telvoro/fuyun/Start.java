package com.telvoro.fuyun;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvoro.fuyun.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its phone host does, with Robolectric as the host: starts the replacement
 * backend, answers "allow" to the permission prompt, launches MainActivity, lets the looper run,
 * taps OK on the dialogs it shows, and prints what each screen and dialog shows until
 * Window_home is up.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        BackendServer server = BackendServer.start(0);
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + server.port() + "/";
        AppConfig.wechatApiUrl = AppConfig.apiBaseUrl;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Activity current = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(current);
        Dialog shown = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("[dialog] " + texts(dialog.getWindow().getDecorView()));
                View ok = dialog.findViewById(R.id.be);
                if (ok != null) {
                    ok.performClick(); // the user reads the notice and taps OK
                }
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
                if (current instanceof Window_home) {
                    for (int j = 0; j < 40; j++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(50);
                    }
                    print(current);
                    break;
                }
                print(current);
            }
            Thread.sleep(50);
        }
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("[screen " + activity.getClass().getSimpleName() + "] "
                + texts(activity.getWindow().getDecorView()));
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
