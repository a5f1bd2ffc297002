package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of five public String fields.
 */
public class douzan_url_Data {

    public String nr;
    public String msg;
    public String muserid;//用户id
    public String lid;//主要ID
    public String videoid;//视频id

}
