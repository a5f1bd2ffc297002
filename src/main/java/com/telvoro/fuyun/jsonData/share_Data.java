package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of four public String fields that describe one share entry.
 */
public class share_Data {
    
    public String title;
    public String summary;
    public String url;
    public String images_url;
}
