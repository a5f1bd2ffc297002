package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of six public String fields, including the fans counters.
 */
public class giffans_home_Data {
    public String nr;
    public String msg;
    public String jinri_fans;
    public String zong_fans;
    public String zx_num;
    public String jinri_hufans;
}
