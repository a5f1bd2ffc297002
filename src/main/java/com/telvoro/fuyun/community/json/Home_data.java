/*
 * Response shape: a top-level msg and info entries with hot_num, msg, title and post_id strings.
 */
package com.telvoro.fuyun.community.json;

import java.util.List;

public class Home_data {
    public List<info> data;
    public String msg;

    public class info{
        public String hot_num;
        public String msg;
        public String title;
        public String post_id;
    }
}
