// Stand-in for Xiaomi MiStat's HttpEventFilter: lets the app inspect or replace a recorded HTTP event.
package com.xiaomi.mistatistic.sdk.controller;

import com.xiaomi.mistatistic.sdk.data.HttpEvent;

public interface HttpEventFilter {
    HttpEvent onEvent(HttpEvent event);
}
