package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of three public String fields: ret, access_token and openid.
 */
public class qqLoginData {
    public String ret;
    public String access_token;
    public String openid;
}
