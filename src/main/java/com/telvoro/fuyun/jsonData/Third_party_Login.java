package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of four String fields and an int ret that defaults to 0.
 */
public class Third_party_Login {
    public  int ret;
    public  String openid;
    public  String access_token;
    public  String nickname;
    public  String figureurl_qq_2;
}
