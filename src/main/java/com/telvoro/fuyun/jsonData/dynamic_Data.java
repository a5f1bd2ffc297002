package com.telvoro.fuyun.jsonData;

import java.util.List;

/**
 * Holder of msg and nr plus a list of info entries. Each entry has md5 and url as Strings, and
 * filesize and suolue_time as ints.
 */
public class dynamic_Data {

    public String msg;
    public String nr;
    public List<info> data;

    public class info {
        public String md5;
        public String url;
        public int filesize;
        public int suolue_time;
    }
}
