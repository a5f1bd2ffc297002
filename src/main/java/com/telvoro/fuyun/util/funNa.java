package com.telvoro.fuyun.util;

import android.content.Context;

/** Signing keys appended to the md5 input of the backend requests, one per API family. */
public class funNa {

    public String getUserAPIKey(Context context) {
        return "fyUserApiKey2017";
    }

    public String getbbsKey(Context context) {
        return "fyBbsKey2017";
    }

    public String getasdKey(Context context) {
        return "fyAsdKey2017";
    }

    public String getUserPortKey(Context context) {
        return "fyUserPortKey2017";
    }

    public String getmphzqKey(Context context) {
        return "fyMphzqKey2017";
    }

    public String getDApiKey(Context context) {
        return "fyDApiKey2017";
    }
}
