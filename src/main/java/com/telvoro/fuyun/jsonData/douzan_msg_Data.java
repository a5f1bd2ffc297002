package com.telvoro.fuyun.jsonData;

import java.util.List;

/**
 * Holder of a String msg and a list of info entries, each with namelick and time.
 */
public class douzan_msg_Data {
    public String msg;
    public List<info> data;
    public class info{
        public String namelick;
        public String time;
    }
}
