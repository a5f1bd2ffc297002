package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of six public String fields, including the msg counters.
 */
public class gifmsg_home_Data {

    public String nr;
    public String msg;
    public String jinri_msg;
    public String zong_msg;
    public String zx_num;
    public String jinri_humsg;
}
