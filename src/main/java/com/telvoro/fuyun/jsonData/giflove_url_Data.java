package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of five public String fields.
 */
public class giflove_url_Data {
    public String lid;
    public String msg;
    public String muserid;
    public String nr;
    public String videoid;
}
