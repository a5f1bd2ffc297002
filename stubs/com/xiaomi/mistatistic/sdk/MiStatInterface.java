// Stand-in for Xiaomi MiStat's MiStatInterface: statistics calls are accepted and nothing is recorded.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

public class MiStatInterface {
    public static final int UPLOAD_POLICY_REALTIME = 0;

    public static void initialize(Context context, String appId, String appKey, String channel) {
    }

    public static void setUploadPolicy(int policy, long interval) {
    }

    // Installs no uncaught-exception handler, so the app's own crash handler stays in charge.
    public static void enableExceptionCatcher(boolean enable) {
    }

    public static void recordPageStart(Context context, String pageName) {
    }

    public static void recordPageEnd() {
    }
}
