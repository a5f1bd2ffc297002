/*
 * Plain holder of two public String fields, msg and nr.
 */
package com.telvoro.fuyun.jsonData;

public class GetYZM {
    
    public String msg;
    public String nr;
}
