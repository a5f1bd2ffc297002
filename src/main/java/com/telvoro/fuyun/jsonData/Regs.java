package com.telvoro.fuyun.jsonData;

/**
 * Plain holder of two public String fields, msg and nr.
 */
public class Regs {
    public String msg;
    public String nr;
}
