package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of six public String fields, some already commented.
 */
public class gifmsg_url_Data {

    public String lid;      //主要id
    public String msg;      //是否成功
    public String muserid;  //用户的id
    public String videoid;
    public String nr;
    public String msg_text; //提示语
}
