/*
 * Sets up process-wide services when the application process starts: it stores itself as a static
 * singleton, installs the crash handler, then registers for push messages and starts usage
 * statistics. getInstance throws until onCreate has stored the instance, so it must not be called
 * before the application is created. The statistics setup reads a channel value from the manifest
 * metadata through getMetaDataString. Push registration runs only in the process whose name equals
 * the package name, while the SDK logger and statistics hooks are installed in every process that
 * creates this Application.
 */
package com.telvoro.fuyun;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.URLStatsRecorder;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import org.json.JSONException;

public class CrashApplication extends Application {
    /**
     * Set once in onCreate and stays null until then.
     */
    private static CrashApplication instance = null;


    /**
     * Throws instead of returning null, so a caller that runs before onCreate fails here with a
     * clear message rather than later with a null pointer.
     */
    public static CrashApplication getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Application is not created.");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashHandler.getInstance().initialize(getApplicationContext());

        initMiPush();
        initMiStat();
    }

    public void initMiStat() {
        // The last argument is the manifest metadata value under "channel"; see getMetaDataString
        // for what arrives when the lookup fails.
        com.xiaomi.mistatistic.sdk.MiStatInterface.initialize(getApplicationContext(), "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY", getMetaDataString("channel"));
        // Passed as they stand to the statistics SDK's upload policy.
        com.xiaomi.mistatistic.sdk.MiStatInterface.setUploadPolicy(0, 0L);
        com.xiaomi.mistatistic.sdk.MiStatInterface.enableExceptionCatcher(true);
        URLStatsRecorder.enableAutoRecord();
        // The filter logs each recorded HTTP event's URL with its JSON form and returns the same
        // event; if toJSON throws, only the stack trace is printed and the event still passes
        // through.
        URLStatsRecorder.setEventFilter(new com.xiaomi.mistatistic.sdk.controller.HttpEventFilter() {
            @Override
            public com.xiaomi.mistatistic.sdk.data.HttpEvent onEvent(com.xiaomi.mistatistic.sdk.data.HttpEvent event) {
                try {
                    Log.d("MI_STAT", event.getUrl() + " result =" + event.toJSON());
                } catch ( JSONException e) {
                    e.printStackTrace();
                }
                return event;
            }
        });
    }

    public void initMiPush() {
        // Android creates the Application once per process, so this check keeps push registration
        // to the process named exactly after the package.
        if (isMainProcess()) {
            MiPushClient.registerPush(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        }
        // SDK log lines go to Logcat under the package-name tag; the overload with a Throwable
        // hands it to Log.d so its stack trace is printed too.
        com.xiaomi.mipush.sdk.Logger.setLogger(this, new com.xiaomi.channel.commonutils.logger.LoggerInterface() {
            @Override
            public void log(String content, Throwable t) {
                Log.d("com.telvoro.fuyun", content, t);
            }

            @Override
            public void log(String s) {
                Log.d("com.telvoro.fuyun", s);
            }
        });
    }

    public PackageInfo getOwnPackageInfo() {
        return getPackageInfo(getPackageName());
    }

    /**
     * Returns null when the package is not installed, so callers must check for null; flags 0 asks
     * for no optional sections.
     */
    public PackageInfo getPackageInfo(String packageName) {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(packageName, 0);
        } catch ( PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Starts from "" so the not-found path returns an empty string; a key missing from the
     * metadata bundle yields whatever Bundle.getString gives for an absent key, which is null.
     */
    public String getMetaDataString(String key) {
        String value = "";
        try {
            value = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        // Matches only the entry whose pid is this process and whose name equals the package name;
        // a secondary process named "package:suffix" fails the equals test.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
