package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of six public String fields, including kgeid.
 */
public class qmkge_url_Data {

    public String kgeid;
    public String nr;
    public String lid;
    public String muserid;
    public String msg;
    public String text;
}
