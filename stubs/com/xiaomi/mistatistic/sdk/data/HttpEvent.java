// Stand-in for Xiaomi MiStat's HttpEvent: one recorded HTTP request.
package com.xiaomi.mistatistic.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpEvent {
    private final String url;

    public HttpEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("url", url);
    }
}
