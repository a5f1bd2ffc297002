/*
 * Post-list response shape: msg and nr, plus info entries with a post's tid, title, text, time,
 * username, usertxUrl, images list, t_lll and t_pll.
 */
package com.telvoro.fuyun.community.json;

import java.util.List;

public class Postlist_data {
    public List<info> data;
    public String msg;
    public String nr;

    public class info{
        public List<String> images;
        public String t_lll;
        public String t_pll;
        public String text;
        public String tid;
        public String title;
        public String time;
        public String username;
        public String usertxUrl;
    }
}
