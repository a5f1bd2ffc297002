package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of five public String fields, including url and tid.
 */
public class push_Data {

    public String name;
    public String url;
    public String notifyId; //通知ID
    public String message;
    public String tid;

}
