package com.telvoro.fuyun.jsonData;

import java.util.List;

/**
 * Holder of nr and msg plus a list of info entries, each holding tid, hid, title and text.
 */
public class reply_view_Data {
    public String nr;
    public String msg;
    public List<info> data;
    public class info{
        public String tid;
        public String hid;
        public String title;
        public String text;
    }
}
