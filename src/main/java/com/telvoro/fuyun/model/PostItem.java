package com.telvoro.fuyun.model;

import java.util.List;

/** One row of a post's reply list (adapter/PostAdapter). */
public class PostItem {
    public String id;
    public String userId;
    public String nickname;
    public String avatarUrl;
    public String content;
    public String color;
    public String time;
    public String tag;
    public String location;
    public String replyCount;
    public List<String> images;
}
