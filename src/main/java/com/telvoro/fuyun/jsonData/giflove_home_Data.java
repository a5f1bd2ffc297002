package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of six public String fields, including the love counters.
 */
public class giflove_home_Data {

    public String msg;
    public String nr;
    public String jinri_love;
    public String zong_love;
    public String zx_num;
    public String jinri_hulove;
}
