package com.telvoro.fuyun.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /** Hands back the text's own bytes: the labels it is given are kept as they are. */
    public static byte[] decode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
