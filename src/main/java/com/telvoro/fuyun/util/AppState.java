package com.telvoro.fuyun.util;

/** State shared between the comment screens and the assistant (accessibility) service. */
public class AppState {

    /** Task for the assistant service (6 = 全民K歌 comment round, 7 = 快手 comment round). */
    public static int serviceTask;

    /** 1 while the assistant service is connected. */
    public static int serviceConnected;

    /** A comment round is in progress. */
    public static boolean roundRunning;

    /** The typed link, then the user's own share id. */
    public static String shareId;

    /** Target work id. */
    public static String targetWorkId;

    /** Comment text the service types. */
    public static String commentText;

    /** Target lid. */
    public static String targetLid;

    /** Target owner's user id. */
    public static String targetUserId;

    /** The WeChat red-packet tool is on (Window_wx_hbbk); the service reads it. */
    public static boolean redPacketOn;
}
