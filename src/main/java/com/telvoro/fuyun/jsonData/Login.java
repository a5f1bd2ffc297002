/*
 * Plain holder with no methods or initial values. It has public String fields for a user's
 * account, counters and binding flags, plus medal_images as a List of String. Any field left unset
 * stays null.
 */
package com.telvoro.fuyun.jsonData;

import java.util.List;

public class Login {
    
    public String usertxUrl;
    public List<String> medal_images;
    public String gender;
    public String userid;
    public String jinyan_time;
    public String isbdWX;
    public String token;
    public String isbdQQ;
    public String nameColor;
    public String username;
    public String tie_msg_num;
    public String errorCode;
    public String zc_time;

    public String nr;

    public String msg;
    public String service_num;
    public String tie_num;
    public String tie_exp;
    public String tie_admin;
    public String money;
}
