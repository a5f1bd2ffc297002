/*
 * Plain holder of four public String fields, including imageUrl and num.
 */
package com.telvoro.fuyun.home_GN_Data;

public class mpzan_msg_Data {

    public String imageUrl;
    public String time;
    public String text;
    public String num;
}
