package com.telvoro.fuyun.jsonData;

/**
 * Holds six string fields; no field here is numeric or boolean.
 */
public class bangdData {
    
    public String msg;
    public String nr;
    public String setname;
    public String settx;
    public String userTxUrl;
    public String nickname;

}
