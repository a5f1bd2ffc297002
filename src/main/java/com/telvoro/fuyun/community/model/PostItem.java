package com.telvoro.fuyun.community.model;

import java.util.List;

/** One thread row; ThreadAdapter and TieListAdapter each fill their own set of these fields. */
public class PostItem {
    public String tid;
    public String title;
    public String content;
    public String time;

    // ThreadAdapter
    public String avatarUrl;
    public String username;
    public String replyCount;
    public String viewCount;
    public List<String> imageUrls;

    // TieListAdapter
    public String headImg;
    public String userName;
    public String lll;
    public String pll;
    public List<String> images;
}
