/*
 * Holder of String fields, two String lists and a boolean zan_status that defaults to false. The
 * lists stay null unless assigned.
 */
package com.telvoro.fuyun.jsonData;

import java.util.List;

public class bbs_text_Data {

    public String msg;
    public String username;
    public String usertxUrl;
    public String nameColor;
    public String l_exp;
    public String text;
    public List<String> medal_images;//用户勋章
    public List<String> images;//正文里面图片
    public String title;
    public String time;
    public String nr;
    public String zan_num;
    public boolean zan_status;//是否已经点过赞
}
