package com.telvoro.fuyun.community.model;

import java.util.List;

/** One thread row of ThreadAdapter or TieListAdapter. */
public class PostItem {
    public String tid;
    public String title;
    public String content;
    public String time;
    public String avatarUrl;
    public String username;
    public String replyCount;
    public String viewCount;
    public List<String> imageUrls;
}
