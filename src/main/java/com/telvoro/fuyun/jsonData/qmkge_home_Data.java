package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of five public String fields, including the ping counters.
 */
public class qmkge_home_Data {

    public String msg;
    public String nr;
    public String jinri_ping;
    public String zong_ping;
    public String jinri_huping;
}
