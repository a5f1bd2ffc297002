/*
 * Plain holder for a numeric status code and a message.
 */
package com.telvoro.fuyun.model;

public class StatusInfo {
    public int code;
    public String message;
}
