/*
 * Plain holder of two public String fields, time and text.
 */
package com.telvoro.fuyun.home_GN_Data;

public class douzan_msg_Data {

    public String time;
    public String text;
}
