/*
 * Holder of a String nr, a boolean msg and a list of info entries with string fields.
 */
package com.telvoro.fuyun.jsonData;

import java.util.List;

public class aite_Data {

    public String nr;
    /**
     * msg starts as true, so it keeps that value unless something assigns it.
     */
    public boolean msg=true;
    public List<info> data;

    /**
     * info is an inner, non-static class, so creating one in code needs an enclosing aite_Data
     * instance.
     */
    public class info {
        public String title;
        public String type;
        public String usertxUrl;
        public String time;
        public String username;
        public String text;
        public String userid;
        public String hid;
        public String tid;
    }
}
