package com.telvoro.fuyun.jsonData;

import java.util.List;

/**
 * Holder of msg and nr plus a list of info entries, each holding one url.
 */
public class userPort_Data {
    
    public String msg;
    public List<info> data;
    public String nr;
    public class info{
        public String url;
    }
}
