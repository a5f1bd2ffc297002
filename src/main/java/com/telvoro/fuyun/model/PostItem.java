package com.telvoro.fuyun.model;

import java.util.List;

/** One row of a post's reply list (adapter/PostAdapter). */
public class PostItem {
    public String id;
    public String threadId;
    public String userId;
    public String avatarUrl;
    public String nickname;
    public String color;
    public String time;
    public String floor;
    public String text;
    public String replyCount;
    public List<String> images;
}
