package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of six public String fields, including zan_num and qq.
 */
public class huzanData2 {
    public String zan_num;
    public String lid;
    public String qq;
    public String msg;
    public String muserid;
    public String nr;
}
