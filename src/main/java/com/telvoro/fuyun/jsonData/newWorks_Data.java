package com.telvoro.fuyun.jsonData;

/**
 * Holder of four Strings and a double current, which defaults to 0.0.
 */
public class newWorks_Data {
    
    public String hint;
    public String msg;
    public String nr;
    public double current;
    public String tips;

}
