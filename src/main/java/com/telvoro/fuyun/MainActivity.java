/*
 * Splash screen that prepares local files and stored login values, obtains runtime permissions,
 * asks the server for configuration and version data, then opens the home window. Control runs
 * initData, then checkPermissions (possibly through the permission dialog,
 * onRequestPermissionsResult and the settings screen via onActivityResult), then checkUpdate and
 * sendRequest, whose OkHttp callback saves the reply in responseBody and posts message 1 to
 * handler on the main thread. The handler copies the parsed reply into AppConfig and may show a
 * maintenance notice, an update prompt or a one-time announcement before calling
 * startProgress(100). startProgress animates the bar through message 99, and reaching 100 starts
 * Window_home and finishes this activity. responseBody, progressTarget and progressValue are
 * written on worker threads and read on the main thread.
 */
package com.telvoro.fuyun;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.jsonData.Update;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.MessageDialog;
import com.telvoro.fuyun.view.UpdateDownloadDialog;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;

public class MainActivity extends Activity {
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Proxy.NO_PROXY makes the client connect directly even when the device has a proxy
     * configured.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    private String requestUrl;
    private funNa apiKeyHelper = new funNa();
    /**
     * Written on the OkHttp callback thread just before the message that reads it is posted; one
     * field serves every request, so a second request in flight would overwrite it.
     */
    private String responseBody;
    private Gson gson = new Gson();
    private Thread progressThread;
    /**
     * Latest goal set by startProgress; running animation threads compare it with their own copy
     * to notice that a newer call has replaced them.
     */
    private int progressTarget;
    /**
     * Step last produced by an animation thread; message 99 copies it into the bar on the main
     * thread.
     */
    private int progressValue;
    /**
     * Created during field initialisation on the main thread, so the handler runs there; message 1
     * is the reply to checkUpdate (the value passed to sendRequest) and 99 is a progress tick.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Update myBean;
                    try {
                        // Gson returns null for an empty body, so null or a missing msg is turned
                        // into an exception and every unusable reply reaches the same error dialog
                        // below.
                        myBean = gson.fromJson(responseBody, Update.class);
                        if (myBean == null || myBean.msg == null) throw new JsonSyntaxException("empty reply");
                    }catch (Exception e){
                        MessageDialog tishim=new MessageDialog(MainActivity.this);
                        tishim.setNegativeText(null);
                        tishim.setGravity(Gravity.TOP | Gravity.LEFT);
                        // The raw reply text is appended to the message so the user can see what
                        // came back.
                        tishim.setMessage("网络好像不太通畅，获取数据失败，请切换WIFI/数据流量再进行尝试:\n"+responseBody);
                        tishim.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                MainActivity.this.finish();
                                //退出软件执行
                                System.gc();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        // Leaves the switch, so no further step or progress follows the error
                        // dialog.
                        break;
                    }
                    // msg is compared as the string "true"; any other value goes to the error
                    // branch that shows nr.
                    if(myBean.msg.equals("true")){
                        // Replacing "|" with "<br>" makes each separator a line break once
                        // showUpdateDialog passes the text through htmlToSpanned.
                        AppConfig.apiKey = myBean.newText.replace("|","<br>");
                        AppConfig.userKey = myBean.newWww;
                        AppConfig.portKey = myBean.filesize;
                        AppConfig.accountName = myBean.gif_filesize;
                        AppConfig.sessionSeed = myBean.douyin_filesize;
                        AppConfig.qmkgeFileSize = myBean.qmkge_filesize;
                        AppConfig.loginSession = myBean.gif_fileUrl;
                        AppConfig.douyinFileUrl = myBean.douyin_fileUrl;
                        AppConfig.signToken = myBean.qmkge_fileUrl;
                        AppConfig.bbsKey = myBean.qy_app;
                        AppConfig.asdKey = myBean.stop_text;
                        AppConfig.mphzKey = myBean.gg_html;//显示在对话框
                        AppConfig.mphzqKey = myBean.gg_id;//保存内容

                        AppConfig.uploadErrorText = myBean.qy_alipay;
                        AppConfig.dApiKey = myBean.alipay_paytype;

                        AppConfig.sharePicUrl = myBean.qy_wxpay;
                        AppConfig.sharePicPath = myBean.wxpay_paytype;
                        AppConfig.wxOpenId = myBean.qy_qqpay;
                        AppConfig.wxUnionId = myBean.qqpay_paytype;

                        AppConfig.shareDataList = myBean.share;

                        AppConfig.typeId = myBean.gifmsg_newworks;
                        AppConfig.styleId = myBean.qmkge_newworks;

                        // After these two lines a null field becomes "1" and any other value is
                        // kept; for example, a missing gifmsg_newworks gives typeId "1".
                        AppConfig.typeId = AppConfig.typeId == null ? "1" : myBean.gifmsg_newworks;
                        AppConfig.styleId = AppConfig.styleId == null ? "1" : myBean.qmkge_newworks;

                        // Any qy_app value other than "1" shows the maintenance text and stops
                        // here; the break skips the version check and the progress to 100, so the
                        // only way on is the dialog's exit button.
                        if(!AppConfig.bbsKey.equals("1")){
                            MessageDialog lsxz3=new MessageDialog(MainActivity.this);
                            lsxz3.setNegativeText(null);
                            lsxz3.setTitle("系统维护");
                            lsxz3.setSpannedMessage(CommonUtils.htmlToSpanned(MainActivity.this,AppConfig.asdKey));
                            lsxz3.show(false, false, new MessageDialog.DialogButtonListener(){
                                @Override
                                public void onPositiveClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                    MainActivity.this.finish();
                                    //退出软件执行
                                    System.gc();
                                }

                                @Override
                                public void onNegativeClick(Button button, AlertDialog dialog) {
                                    //解散
                                    dialog.dismiss();
                                }
                            });
                            break;
                        }

                        // accessToken holds this build's version name from initData; any
                        // difference from service_ver, not only a newer server version, brings up
                        // the update prompt, so "2.1" installed against "2.0" from the server
                        // still prompts.
                        if(!AppConfig.accessToken.equals(myBean.service_ver)){
                            showUpdateDialog();
                        }else{
                            //读取gg_id，没有或不相同则写入并提示，相同不提示
                            if(CommonUtils.readInternalFile(MainActivity.this,"gg_id") == null || !CommonUtils.readInternalFile(MainActivity.this,"gg_id").equals(AppConfig.mphzqKey)){
                                // The id is saved before the dialog is shown, so each announcement
                                // id appears only once even if the app is closed while the dialog
                                // is open.
                                CommonUtils.writeInternalFile(MainActivity.this,AppConfig.mphzqKey,"gg_id");
                                MessageDialog lsxz2=new MessageDialog(MainActivity.this);
                                lsxz2.setNegativeText(null);
                                lsxz2.setTitle("公告");
                                lsxz2.setSpannedMessage(CommonUtils.htmlToSpanned(MainActivity.this,AppConfig.mphzKey));
                                lsxz2.show(false, false, new MessageDialog.DialogButtonListener(){
                                    @Override
                                    public void onPositiveClick(Button button, AlertDialog dialog) {
                                        dialog.dismiss();
                                        // Only this button leads on to the home window; the
                                        // negative path just dismisses and leaves the bar where it
                                        // was.
                                        startProgress(100);
                                    }
                                    @Override
                                    public void onNegativeClick(Button button, AlertDialog dialog) {
                                        //解散
                                        dialog.dismiss();
                                    }
                                });
                            }else{
                                startProgress(100);
                            }
                        }
                    }else {
                        //错误信息
                        Log.e("nr",myBean.nr);
                        MessageDialog cwtc =new MessageDialog(MainActivity.this);
                        cwtc.setNegativeText(null);
                        // nr carries the server's error text whenever msg is anything but "true".
                        cwtc.setMessage(myBean.nr);
                        cwtc.show(false, false, new MessageDialog.DialogButtonListener(){
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                MainActivity.this.finish();
                                //退出软件执行
                                System.gc();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                //解散
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                case 99:
                    // View updates happen here on the main thread; the animation threads only set
                    // progressValue.
                    progressBar.setProgress(progressValue);
                    // Several ticks of 100 can arrive when more than one animation thread ran;
                    // isFinishing turns false to true after the first finish(), so Window_home is
                    // started once.
                    if (progressBar.getProgress() == 100 && !isFinishing()) {
                        /*启动主窗口*/
                        Intent it = new Intent();
                        it.setClass(MainActivity.this,Window_home.class);
                        startActivity(it);
                        // Replaces the default activity transition with a cross-fade.
                        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                        finish();		//销毁当前窗口类
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        setContentView(R.layout.ae);
        progressBar = (ProgressBar) findViewById(R.id.g_);
        statusText 	= (TextView) findViewById(R.id.jp);
        progressBar.setMax(100);

        AppConfig.hasNetwork = true;

        initData();
    }

    //初始化数据
    public void initData(){
        // Version name of this build, later compared with the server's service_ver.
        AppConfig.accessToken = CommonUtils.getVersionName(this);
        // Each stored value may be null when its file has never been written, as the null checks
        // on gg_id elsewhere show for the same reader.
        AppConfig.userId = CommonUtils.readInternalFile(this,"userid");
        AppConfig.savedPassword = CommonUtils.readInternalFile(this,"passwd");
        AppConfig.loginType = CommonUtils.readInternalFile(this,"logintype");
        AppConfig.osVersion = CommonUtils.readInternalFile(this,"qq_openid");
        AppConfig.channelName = CommonUtils.readInternalFile(this,"qq_access_token");
        AppConfig.qqLoginKey = CommonUtils.readInternalFile(this,"wx_openid");
        AppConfig.versionTag = CommonUtils.readInternalFile(this,"wx_refresh_token");

        // First-run setup runs until the .install marker exists; the marker is written last, so if
        // an earlier step throws, the setup runs again on the next launch.
        if(!CommonUtils.fileExists(CommonUtils.getAppFilesDir()+"files/.install")){
            CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath()+"/Android/data/com.telvoro.fuyun/");
            CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath()+"/Android/data/com.telvoro.fuyun/files/");
            CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath()+"/Android/data/com.telvoro.fuyun/files/collect/");
            CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath()+"/1\u6d6e\u4e91\u52a9\u624b/");
            // A first run defaults the login type to "user" both in storage and in memory, so the
            // in-memory value matches without re-reading the file.
            CommonUtils.writeInternalFile(MainActivity.this,"user","logintype");
            AppConfig.loginType = "user";
            CommonUtils.writeAppFile(".install","ok");
        }

        // Checked on every launch, not only the first, so the cache directory is recreated if it
        // has been deleted.
        File f = new File(CommonUtils.getExternalStoragePath()+"/Android/data/com.telvoro.fuyun/cache/");
        if(!f.exists()){
            CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath()+"/Android/data/com.telvoro.fuyun/cache/");
        }
        // The bar moves to 30 while permissions are checked and does not wait for them.
        startProgress(30);
        checkPermissions();
    }

    public void checkPermissions(){
        // Array order fixes indexes 0, 1 and 2 used by checkSelfPermission, buildPermissionMessage
        // and grantResults, so all of them must change together.
        final String[] permissions=new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION};
        // Below API 23 permissions are granted at install time, so the flow goes straight to the
        // server request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /*权限的授权状态：PERMISSION_GRANTED（已授权）:0、PERMISSION_DENIED(未授权):-1*/
            int perInt0=ContextCompat.checkSelfPermission(MainActivity.this,permissions[0]);
            int perInt1=ContextCompat.checkSelfPermission(MainActivity.this,permissions[1]);
            int perInt2=ContextCompat.checkSelfPermission(MainActivity.this,permissions[2]);

            if(perInt0==PackageManager.PERMISSION_GRANTED
                    && perInt1==PackageManager.PERMISSION_GRANTED
                    && perInt2==PackageManager.PERMISSION_GRANTED){
                checkUpdate();
            }else{
                MessageDialog zq=new MessageDialog(MainActivity.this);
                zq.setTitle("权限请求");
                zq.setPositiveText("下一步");
                zq.setMessage("软件需要以下权限才能正常运行：\n\n"+buildPermissionMessage(perInt0,perInt1,perInt2)+"\n请点击下一步，允许请求权限");
                zq.setGravity(Gravity.TOP | Gravity.LEFT);
                zq.show(false, false, new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onPositiveClick(Button button,AlertDialog dialog) {
                        dialog.dismiss();
                        // 321 is the request code that onRequestPermissionsResult matches.
                        ActivityCompat.requestPermissions(MainActivity.this,permissions,321);
                    }
                    @Override
                    public void onNegativeClick(Button button,AlertDialog dialog) {
                        dialog.dismiss();
                        // Declining at this point closes the splash, so the app never reaches the
                        // server request without the permissions on API 23 and above.
                        MainActivity.this.finish();
                        //退出软件执行
                        System.gc();
                    }
                });
            }
        }else {
            checkUpdate();
        }
    }

    /**
     * Adds one bullet line per permission whose state is not granted, in array order; all granted
     * gives an empty string, and (0, -1, 0) gives only the second line. It accepts grantResults
     * entries too because they use the same constants.
     */
    public String buildPermissionMessage(int perInt0,int perInt1,int perInt2){
        String str_msg="";
        if(perInt0!=PackageManager.PERMISSION_GRANTED){
            str_msg+="·访问手机信息权限\n";
        }
        if(perInt1!=PackageManager.PERMISSION_GRANTED){
            str_msg+="·访问照片权限\n";
        }
        if(perInt2!=PackageManager.PERMISSION_GRANTED){
            str_msg+="·定位权限\n";
        }
        return str_msg;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //自定义回调参数：这里的requestCode,就是自定义回调参数值
        /*判断是否是我自定义的requestCode值*/
        if (requestCode== 321){
            // An interrupted request comes back with no results: ask again as on the first launch.
            if (grantResults.length < 3) {
                checkPermissions();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // All three must be granted; denying even one leads to the settings dialog instead
                // of the request dialog.
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED
                        && grantResults[1]==PackageManager.PERMISSION_GRANTED
                        && grantResults[2]==PackageManager.PERMISSION_GRANTED){
                    //获得授权，需要进行的操作
                    checkUpdate();
                }else{
                    //被禁止授权
                    MessageDialog zq=new MessageDialog(MainActivity.this);
                    zq.setTitle("权限请求");
                    zq.setPositiveText("下一步");
                    zq.setMessage("软件需要以下权限才能正常运行：\n\n"+
                            buildPermissionMessage(grantResults[0],grantResults[1],grantResults[2])+
                            "\n请点击下一步，去设置界面开启允许权限");
                    zq.setGravity(Gravity.TOP | Gravity.LEFT);
                    zq.show(false, false, new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onPositiveClick(Button button,AlertDialog dialog) {
                            dialog.dismiss();
                            Intent intent=new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(),null));
                            // The settings screen returns no permission result, so request code
                            // 124 sends control to onActivityResult, which reads the permission
                            // states again itself.
                            startActivityForResult(intent,124);
                        }
                        @Override
                        public void onNegativeClick(Button button,AlertDialog dialog) {
                            dialog.dismiss();
                            MainActivity.this.finish();
                            //退出软件执行
                            System.gc();
                        }
                    });
                }
            }else {
                checkUpdate();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored because leaving the settings screen never reports the
        // permission states; they are read fresh from the system below.
        if(requestCode==124){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String[] permissions=new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    /*权限的授权状态：PERMISSION_GRANTED（已授权）:0、PERMISSION_DENIED(未授权):-1*/
                    int perInt0=ContextCompat.checkSelfPermission(MainActivity.this,permissions[0]);
                    int perInt1=ContextCompat.checkSelfPermission(MainActivity.this,permissions[1]);
                    int perInt2=ContextCompat.checkSelfPermission(MainActivity.this,permissions[2]);
                    if(perInt0==PackageManager.PERMISSION_GRANTED
                            && perInt1==PackageManager.PERMISSION_GRANTED
                            && perInt2==PackageManager.PERMISSION_GRANTED){
                        checkUpdate();
                    }else{
                        //被禁止授权
                        MessageDialog zq=new MessageDialog(MainActivity.this);
                        zq.setTitle("权限请求");
                        zq.setPositiveText("下一步");
                        zq.setMessage("软件需要以下权限才能正常运行：\n\n"+
                                buildPermissionMessage(perInt0,perInt1,perInt2)+
                                "\n请点击下一步，允许请求权限");
                        zq.setGravity(Gravity.TOP | Gravity.LEFT);
                        zq.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button,AlertDialog dialog) {
                                dialog.dismiss();
                                Intent intent=new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(),null));
                                // Reopening the same settings page makes a loop that ends only
                                // when all three are granted or the user taps the negative button.
                                startActivityForResult(intent,124);
                            }
                            @Override
                            public void onNegativeClick(Button button,AlertDialog dialog) {
                                dialog.dismiss();
                                MainActivity.this.finish();
                                //退出软件执行
                                System.gc();
                            }
                        });
                    }
                }
            }else {
                checkUpdate();
            }
        }
    }

    public void checkUpdate(){
        // Stored in AppConfig as well as used here, so later code can read the same device id.
        AppConfig.deviceId = CommonUtils.getDeviceId(this);
        String imei=AppConfig.deviceId;
        // code is the current time in seconds and auth is 32 random characters; open is the MD5 of
        // "update", imei, code, auth and the key from apiKeyHelper joined in that order, so
        // changing any value or the order changes the digest.
        String code=Long.toString(CommonUtils.currentTimeSeconds());
        String auth=CommonUtils.randomCode(false,32);
        String open=CommonUtils.md5("update"+imei+code+auth+apiKeyHelper.getUserAPIKey(this));
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        requestUrl += "?id=update";
        requestUrl += "&imei="+imei;
        requestUrl += "&code="+code;
        requestUrl += "&auth="+auth;
        requestUrl += "&open="+open;
        // Parameters are appended to the URL as they are; the request is a plain GET.
        Request request = new Request.Builder().url(requestUrl).build();
        // what=1 selects the reply-parsing branch of handler.
        sendRequest(request,1);
        // Called right after enqueueing, so the animation to 70 runs while the request is in
        // flight and the reply may be handled before or after it ends.
        startProgress(70);
    }

    public void sendRequest(Request request,final int what){
        // enqueue runs the callbacks on an OkHttp worker thread; both paths post the same what, so
        // the handler gets exactly one message per request.
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure stands in for the body, which the parser rejects as unreadable.
                responseBody = e.toString();
                handler.sendEmptyMessage(what);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls onResponse for any HTTP status, so an error page body is also
                // passed to the parser; string() reads the whole body and closes it.
                responseBody = response.body().string();
                handler.sendEmptyMessage(what);
            }

        });
    }


    //显示更新框
    public void showUpdateDialog(){
        // The negative button is left enabled here, unlike the other dialogs, so the user can skip
        // the update and go on to showNotice.
        MessageDialog tishi=new MessageDialog(MainActivity.this);
        tishi.setPositiveText("开始更新");
        tishi.setTitle("发现新版本");
        tishi.setGravity(Gravity.TOP | Gravity.LEFT);
        tishi.setSpannedMessage(CommonUtils.htmlToSpanned(MainActivity.this,AppConfig.apiKey));
        tishi.show(false, false, new MessageDialog.DialogButtonListener(){
            @Override
            public void onPositiveClick(Button button, AlertDialog dialog) {
                dialog.dismiss();
                // This path does not call startProgress, so the splash stays on screen while the
                // download dialog runs.
                new UpdateDownloadDialog(MainActivity.this);
            }
            @Override
            public void onNegativeClick(Button button, AlertDialog dialog) {
                //解散
                dialog.dismiss();
                showNotice();
            }
        });
    }

    /**
     * Same announcement logic as the version-match branch in handler; the two copies must stay
     * alike so an announcement is shown once whichever path is taken.
     */
    public void showNotice(){
        //读取gg_id，没有或不相同则写入并提示，相同不提示
        if(CommonUtils.readInternalFile(MainActivity.this,"gg_id") == null || !CommonUtils.readInternalFile(MainActivity.this,"gg_id").equals(AppConfig.mphzqKey)){
            CommonUtils.writeInternalFile(MainActivity.this,AppConfig.mphzqKey,"gg_id");
            MessageDialog lsxz2=new MessageDialog(MainActivity.this);
            lsxz2.setNegativeText(null);
            lsxz2.setTitle("公告");
            lsxz2.setSpannedMessage(CommonUtils.htmlToSpanned(MainActivity.this,AppConfig.mphzKey));
            lsxz2.show(false, false, new MessageDialog.DialogButtonListener(){
                @Override
                public void onPositiveClick(Button button, AlertDialog dialog) {
                    dialog.dismiss();
                    startProgress(100);
                }
                @Override
                public void onNegativeClick(Button button, AlertDialog dialog) {
                    //解散
                    dialog.dismiss();
                }
            });
        }else{
            startProgress(100);
        }
    }

    /**
     * Each call starts a new thread; an older thread sees progressTarget change and stops at its
     * next step. Example: with the bar at 30, startProgress(70) counts 30 to 70, about 41 steps of
     * 8 ms, roughly a third of a second; if startProgress(100) arrives at 50, the old thread exits
     * and the new one counts from the bar's current value.
     */
    public void startProgress(int pro){
        progressTarget = pro;
        progressThread = new Thread(new Runnable(){
            @Override
            public void run() {
                int myTarget=progressTarget;
                // The displayed value lags progressValue by any ticks still queued, so a new
                // thread may repeat a few values already produced.
                int now = progressBar.getProgress();
                // The bound reads progressTarget live, but the check below leaves the loop as soon
                // as it differs from myTarget, so a thread never counts past its own target.
                for(int i=now;i<=progressTarget;i++){
                    if(myTarget!=progressTarget){
                        //当爹的要停止循环，因为又执行了新的start
                        break;
                    }
                    progressValue = i;
                    try {
                        // 8 ms per step, so a full run from 0 to 100 takes at least 0.8 seconds.
                        Thread.sleep(8);//延迟8毫秒
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The message carries no value; the handler reads progressValue when it runs,
                    // so queued ticks may show the same, newest value.
                    handler.sendEmptyMessage(99);
                }
            }
        });
        progressThread.start();
    }
}
