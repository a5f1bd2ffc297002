package com.telvoro.fuyun.util;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.telvoro.fuyun.jsonData.push_Data;
import com.telvoro.fuyun.jsonData.share_Data;

import java.util.ArrayList;
import java.util.List;

/** App-wide state shared between screens. */
public class AppConfig {

    // Backend base (ends in "/") and the WeChat OAuth base
    public static String apiBaseUrl = "http://127.0.0.1:8090/";
    public static String wechatApiUrl = "https://api.weixin.qq.com/";
    public static final String wechatAppId = "wx0000000000000000";
    public static final String qqAppId = "1100000000";

    // Version check (Update reply)
    public static String accessToken;
    public static String deviceId;
    public static boolean hasNetwork = false;
    public static String apiKey;
    public static String userKey;
    public static String portKey;
    public static String accountName;
    public static String sessionSeed;
    public static String qmkgeFileSize;
    public static String loginSession;
    public static String douyinFileUrl;
    public static String signToken;
    public static String bbsKey;
    public static String asdKey;
    public static String mphzKey;
    public static String mphzqKey;
    public static String uploadErrorText;
    public static String dApiKey;
    public static String sharePicUrl;
    public static String sharePicPath;
    public static String wxOpenId;
    public static String wxUnionId;
    public static List<share_Data> shareDataList = new ArrayList<>();
    public static String typeId;
    public static String styleId;

    // Signed-in user
    public static String userId;
    public static String savedPassword;
    public static String loginType;
    public static String osVersion;
    public static String channelName;
    public static String qqLoginKey;
    public static String versionTag;
    public static String wechatOpenId;
    public static String qqAccessToken;
    public static Context appContext;
    public static IWXAPI wxApi;
    public static boolean isLoggedIn = false;
    public static String money;
    public static String postCount;
    public static String shareTitle;
    public static String shareText;
    public static String nameColor;
    public static List<String> pendingFilePaths = new ArrayList<>();
    public static String loginToken;
    public static String pushChannelId;
    public static String updateUrl;
    public static String pageEnd;
    public static String downloadPath;
    public static String deviceImei;
    public static String deviceModel;
    public static String adminFlag = "0";
    public static int intCounter = 0;
    public static String avatarUrl;
    public static String wechatCode;
    public static boolean wechatShareDone = false;
    public static boolean deleteOverlayShown = false;

    // Forum section and Window_web
    public static String boardTitle;
    public static String boardId;
    public static String alText;
    public static String webTitle;
    public static String webUrl;

    public static AccessibilityService assistantService;
    public static List<push_Data> pushDataList = new ArrayList<>();
}
