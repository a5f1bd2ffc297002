package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of six public String fields, including the zan counters.
 */
public class huzanData {

    public String msg;
    public String nr;
    public String jinri_zan;
    public String zong_zan;
    public String zx_num;
    public String jinri_dianzan;

}
