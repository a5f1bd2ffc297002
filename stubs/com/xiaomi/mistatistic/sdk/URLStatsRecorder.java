// Stand-in for Xiaomi MiStat's URLStatsRecorder: keeps the filter, records no HTTP events.
package com.xiaomi.mistatistic.sdk;

import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;

public class URLStatsRecorder {
    static HttpEventFilter eventFilter;

    public static void enableAutoRecord() {
    }

    public static void setEventFilter(HttpEventFilter filter) {
        eventFilter = filter;
    }
}
