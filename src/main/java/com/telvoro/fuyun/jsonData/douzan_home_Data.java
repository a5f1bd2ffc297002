/*
 * Plain holder of five public String fields, including the zan counters.
 */
package com.telvoro.fuyun.jsonData;

public class douzan_home_Data {

    public String msg;
    public String nr;
    public String jinri_zan;
    public String zong_zan;
    public String jinri_huzan;
}
