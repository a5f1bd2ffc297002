/*
 * Plain holder for a reply's id, text and time strings.
 */
package com.telvoro.fuyun.model;

public class ReplyInfo {
    public String id;
    public String text;
    public String time;
}
