package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of three public String fields, including tid.
 */
public class new_theme_Data {
    
    public String msg;
    public String nr;
    public String tid; //本贴的id

}
