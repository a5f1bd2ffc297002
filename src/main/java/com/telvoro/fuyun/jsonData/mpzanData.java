package com.telvoro.fuyun.jsonData;

import java.util.List;

/**
 * Holder of a String msg and a list of info entries. Each entry has four Strings: num, namelick,
 * qq and time.
 */
public class mpzanData {
    public String msg;
    public List<info> data;
    public class info{
        public String num;
       public String namelick;
       public String qq;
       public String time;
    }
}
