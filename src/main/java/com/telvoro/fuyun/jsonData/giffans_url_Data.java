package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of five public String fields.
 */
public class giffans_url_Data {
    public String lid;
    public String msg;
    public String muserid;
    public String nr;
    public String url;
}
