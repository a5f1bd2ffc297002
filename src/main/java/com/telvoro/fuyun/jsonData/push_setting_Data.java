package com.telvoro.fuyun.jsonData;

/**
 * Holder of a boolean msg and two String push settings.
 */
public class push_setting_Data {

    public boolean msg;
    public String zan_push;
    public String msg_push;
}
