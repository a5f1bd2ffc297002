package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of three public String fields, including url.
 */
public class setUserTxData {

    public String msg;
    public String url;
    public String nr;
}
