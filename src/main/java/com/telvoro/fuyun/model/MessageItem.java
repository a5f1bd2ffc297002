package com.telvoro.fuyun.model;

/** One row of the "@我的消息" list (adapter/MessageAdapter). */
public class MessageItem {
    public String type;
    public String id;
    public String nickname;
    public String avatarUrl;
    public String text;
    public String subtitle;
    public String topic;
    public String time;
    public String location;
}
