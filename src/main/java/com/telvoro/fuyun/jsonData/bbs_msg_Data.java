/*
 * Holder of msg and nr plus a list of info entries. Each entry holds String fields and a
 * medal_images list.
 */
package com.telvoro.fuyun.jsonData;

import java.util.List;

public class bbs_msg_Data {


    public String nr;
    public String msg;

    public List<info> data;
    /**
     * info is non-static, so building one directly in code needs an outer bbs_msg_Data instance.
     */
    public class info {
        public String text;
        public String hui_num;
        public String namecolor;
        public String usertxUrl;
        public String time;
        public String username;
        public String userid;
        public String hid;
        public String louc;
        public String tid;
        public List<String> medal_images;
    }

}
