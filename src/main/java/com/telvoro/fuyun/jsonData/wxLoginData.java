package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of two public String fields, openid and refresh_token.
 */
public class wxLoginData {
    public String openid;

    public String refresh_token;
}
