/*
 * Mutable row data for MessageAdapter, where count is text that is parsed only for some titles.
 */
package com.telvoro.fuyun.community.model;

public class MessageItem {
    public int iconRes;
    public String title;
    public String subtitle;
    public String count;
    public String link;
}
