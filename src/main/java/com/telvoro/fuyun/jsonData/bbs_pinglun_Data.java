/*
 * Holder of three String fields and a boolean landlord, which defaults to false.
 */
package com.telvoro.fuyun.jsonData;

public class bbs_pinglun_Data {

    public String nr;
    public String msg;
    public boolean landlord;
    public String louc;
}
