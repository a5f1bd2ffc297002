/*
 * Composes and submits a new forum thread. A tap on the send button checks the title and body
 * lengths, then compresses the selected images with Luban if there are any, and posts the text
 * with a signed query string. After the server returns a thread id, it uploads the compressed
 * images one request at a time and then opens the thread detail screen. Each network reply is
 * stored in the shared responseBody field and routed through the main-thread handler by a what
 * code: 1 for the text post and 2 for an image upload. select_result, compressedCount,
 * uploadIndex, errorcount and tid carry state between these asynchronous steps.
 */
package com.telvoro.fuyun;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.adapter.RemovableGridAdapter;
import com.telvoro.fuyun.jsonData.msgData;
import com.telvoro.fuyun.jsonData.new_theme_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.LoadingDialog2;
import com.telvoro.fuyun.view.MessageDialog;
import com.bumptech.glide.Glide;
import com.jaiky.imagespickers.ImageConfig;
import com.jaiky.imagespickers.ImageSelector;
import com.jaiky.imagespickers.ImageLoader;
import com.jaiky.imagespickers.preview.MultiImgShowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Window_bbs_new extends Activity implements View.OnClickListener{

    /**
     * Built with Proxy.NO_PROXY, so every request made by this screen goes directly and ignores
     * any proxy set on the device.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    //得到APPKey
    private funNa nativeKeys = new funNa();
    //JSON解析
    private Gson gson = new Gson();
    //ui变量区
    private TextView statusBarView,titleText;
    /**
     * One dialog instance serves the compression, posting and upload stages; each stage only
     * changes its message, and the error dialogs dismiss it once the user confirms.
     */
    private LoadingDialog2 loadingDialog = new LoadingDialog2();
    private ImageView backButton,sendButton,addImageButton;
    private GridView imageGrid;
    private EditText titleEdit,contentEdit;
    /**
     * Holds the paths of the original images picked by the user; getValues feeds the picker's
     * preselection, the preview screen and the compression step.
     */
    private RemovableGridAdapter imageAdapter;
    //结果
    private String responseBody;
    /**
     * Rebuilt from scratch before every request, because both the text post and each image upload
     * assign a fresh URL here.
     */
    private String requestUrl;
    //版块ID
    private String lid;
    //返回的帖子ID
    private String tid;
    //压缩后的图片路径
    private List<String> select_result=new ArrayList();
    //已处理的压缩图片计数
    private int compressedCount=0;
    //上传指针
    private int uploadIndex=0;
    //失败计数
    private int errorcount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up first, then lid is read from the intent; setListeners must run last
        // because it checks lid before wiring any listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a4);
        statusBarView=(TextView)findViewById(R.id.kj);
        titleText=(TextView)findViewById(R.id.ak);
        backButton=(ImageView)findViewById(R.id.c8);
        sendButton=(ImageView)findViewById(R.id.hx);
        addImageButton=(ImageView)findViewById(R.id.h8);
        titleEdit=(EditText)findViewById(R.id.iy);
        contentEdit=(EditText)findViewById(R.id.i1);
        imageGrid=(GridView)findViewById(R.id.cq);
        imageAdapter=new RemovableGridAdapter(Window_bbs_new.this,imageGrid);
        imageGrid.setAdapter(imageAdapter);
        //标题
        titleText.setText("发表新帖");
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        //接收参数
        Intent intent = getIntent();
        // The post list screen fills this extra from AppConfig.boardId, and it is sent as lid in
        // the thread request and in its signature.
        lid=intent.getStringExtra("lid");
        //设置沉侵式状态栏
        CommonUtils.applyStatusBarStyle(Window_bbs_new.this, statusBarView, getString(R.string.b8), getString(R.string.b7));
        setListeners();
    }
    //添加监听
    public void setListeners(){
        // An empty board id closes the screen and returns before any listener is attached, so
        // neither the grid nor the add-image button ever responds.
        if(lid.length()<1){finish();Toast.makeText(this, "LID为空", Toast.LENGTH_SHORT).show();return;}
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a thumbnail opens the preview with the whole path list and the tapped
                // index, so the preview can start on that image and still let the user page
                // through the rest.
                Intent intent = new Intent();
                intent.setClass(Window_bbs_new.this, MultiImgShowActivity.class);
                intent.putExtra("photos",imageAdapter.getValues());
                intent.putExtra("position",i);
                startActivity(intent);
            }
        });
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker allows multi-select up to 6 images and receives the current paths, so
                // images that are already chosen appear selected; its result arrives in
                // onActivityResult under ImageSelector.IMAGE_REQUEST_CODE.
                ImageConfig config=new ImageConfig.Builder(new GlideImageLoader())
                        .steepToolBarColor(Color.parseColor(getString(R.string.b7)))
                        .titleBgColor(Color.parseColor(getString(R.string.b7)))
                        .titleSubmitTextColor(getResources().getColor(R.color.eo))
                        .titleTextColor(getResources().getColor(R.color.eo))
                        .mutiSelect()
                        .mutiSelectMaxSize(6)
                        .pathList(imageAdapter.getValues()) //已选择的图片路径
                        .filePath("/Android/data/com.telvoro.fuyun/cache/") //缓存本地地址
                        .build();
                ImageSelector.open(Window_bbs_new.this,config);
            }
        });
    }
    //图片加载器
    public class GlideImageLoader implements ImageLoader {
        /**
         * The picker calls this to draw each thumbnail: Glide loads the path, shows the
         * placeholder drawable while loading, and center-crops the result into the cell.
         */
        @Override
        public void displayImage(Context context, String val, ImageView imageView) {
            Glide.with(context).load(val).placeholder(R.drawable.b5).centerCrop().into(imageView);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code is handled, and only when it returns RESULT_OK with data;
        // every other result falls straight through to the superclass call.
        switch (requestCode) {
            //相册
            case ImageSelector.IMAGE_REQUEST_CODE:
                if (resultCode == RESULT_OK&&data!=null) {
                    // Each returned path goes through addUnique one at a time rather than
                    // replacing the adapter's list.
                    for(String s:data.getStringArrayListExtra("select_result")) imageAdapter.addUnique(s);
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.c8:
                finish();
                break;
            case R.id.hx:
                // The checks run in order and each returns before any dialog is shown: a title of
                // 1 to 20 characters and a body of 5 to 500 characters. Example: a 4-character
                // body stops at the third check.
                if(titleEdit.getText().toString().length()<1){Toast.makeText(this,"请输入帖子标题",Toast.LENGTH_SHORT).show();return;}
                if(titleEdit.getText().toString().length()>20){Toast.makeText(this,"帖子标题超长，最高不能超过20字",Toast.LENGTH_SHORT).show();return;}
                if(contentEdit.getText().toString().length()<5){Toast.makeText(this,"请勿发表无意义的内容",Toast.LENGTH_SHORT).show();return;}
                if(contentEdit.getText().toString().length()>500){Toast.makeText(this,"帖子内容超长，最高不能超过500字",Toast.LENGTH_SHORT).show();return;}
                // Cleared before every attempt, so a retry after an error dialog does not carry
                // compressed paths over from the previous attempt.
                select_result.clear();
                // With images, compression runs first and its listener calls postNewThread;
                // without images, the post goes out at once with select_result empty.
                if(imageAdapter.getValues().size()>0){
                    loadingDialog.show(this,false,false).setMessage("正在处理图片...");
                    compressImages();//压缩
                }else{
                    loadingDialog.show(this,false,false).setMessage("正在发表...");
                    postNewThread();
                }
                break;
        }
    }
    //压缩图片
    public void compressImages(){
        // Every original path must exist and be a regular file before anything is handed to Luban.
        // A single missing or directory path stops the whole send with a dialog.
        List<String> list=imageAdapter.getValues();
        //判断文件是否完整
        boolean rt=true;
        for(String i:list){
            File file=new File(i);
            if((!file.exists())||file.isDirectory()){
                rt= false;
                break;
            }
        }
        if(!rt){
            MessageDialog dialog3 = new MessageDialog(this);
            dialog3.setNegativeText(null);
            dialog3.setMessage("你选择的图片中似乎有无效图片，请删除它们后再尝试发表帖子");
            dialog3.show(false, false, new MessageDialog.DialogButtonListener() {
                @Override
                public void onPositiveClick(Button positiveBtnView, AlertDialog dialog) {
                    // Confirming also dismisses the loading dialog, which returns the user to the
                    // editor so they can remove the bad images.
                    dialog.dismiss();
                    loadingDialog.dismiss();
                }
                @Override
                public void onNegativeClick(Button negativeBtn, AlertDialog dialog) {
                    dialog.dismiss();
                }
            });
        }else {Luban.with(Window_bbs_new.this).load(list).ignoreBy(200).setTargetDir(CommonUtils.getAppFilesDir()+"cache/").putGear(1).setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(File file) {
                select_result.add(file.toString());
                // Every image reports exactly once, on success or on error, so compressedCount counts finished
                // images. Posting starts only after the last one. Example: 3 images with one
                // failure posts with 2 entries in select_result.
                compressedCount++;
                if(compressedCount >= list.size()) {
                    // The counter is reset before posting, so a later send counts its own images
                    // from zero.
                    compressedCount = 0;
                    loadingDialog.setMessage("请稍等...");
                    postNewThread();
                }
            }
            @Override
            public void onError(Throwable e) {
                compressedCount++;
                if(compressedCount >= list.size()) {
                    compressedCount = 0;
                    loadingDialog.setMessage("请稍等...");
                    postNewThread();
                }
            }
        }).launch();}
    }
    //上传文本
    public void postNewThread(){
        // This checks the compressed outputs, not the originals. With no images, select_result is
        // empty, so the loop finds nothing and the post goes ahead.
        boolean rt=true;
        for(String i:select_result){
            File file=new File(i);
            if((!file.exists())||file.isDirectory()){
                rt= false;
                break;
            }
        }
        if(!rt){
            MessageDialog dialog3 = new MessageDialog(this);
            dialog3.setNegativeText(null);
            dialog3.setMessage("你选择的图片中似乎有无效图片，请删除它们后再尝试发表帖子");
            dialog3.show(false, false, new MessageDialog.DialogButtonListener() {
                @Override
                public void onPositiveClick(Button positiveBtnView, AlertDialog dialog) {
                    dialog.dismiss();
                    loadingDialog.dismiss();
                }
                @Override
                public void onNegativeClick(Button negativeBtn, AlertDialog dialog) {
                    dialog.dismiss();
                }
            });
        }else {
            String title=titleEdit.getText().toString(); //标题
            String nr=contentEdit.getText().toString(); //文本
            String token= AppConfig.loginToken; //token
            // code is the current time in seconds and auth is 32 random characters; both are sent
            // in the query and mixed into the signature.
            String code=Long.toString(CommonUtils.currentTimeSeconds());
            String auth=CommonUtils.randomCode(false,32);
            //签名
            String open=CommonUtils.md5("new"+lid+title+nr+token+code+auth+nativeKeys.getbbsKey(Window_bbs_new.this));
            requestUrl = AppConfig.apiBaseUrl + "/bbs/new_theme.php";
            requestUrl += "?id=new";
            requestUrl += "&lid="+lid;
            requestUrl += "&token="+token;
            requestUrl += "&code="+code;
            requestUrl += "&auth="+auth;
            requestUrl += "&open="+open;
            //提交
            FormBody.Builder formBody = new FormBody.Builder();
            // The form fields carry the URLEncoder output of the title and body, while the
            // signature above was computed over the unencoded strings.
            formBody.add("title",URLEncoder.encode(title));
            formBody.add("text",URLEncoder.encode(nr));
            Request request = new Request.Builder().url(requestUrl).post(formBody.build()).build();
            // The what value 1 routes the reply to the thread-creation branch of the handler.
            sendRequest(request, 1);
        }
    }
    //上传图片
    public void uploadNextImage(){
        // Progress is one-based. Example: uploadIndex = 0 of 3 images shows "1/3".
        loadingDialog.setMessage("正在上传("+(uploadIndex+1)+"/"+select_result.size()+")...");
        String token= AppConfig.loginToken; //token
        String code=Long.toString(CommonUtils.currentTimeSeconds());
        String auth=CommonUtils.randomCode(false,32);
        //签名
        String open=CommonUtils.md5("up_images"+tid+token+code+auth+nativeKeys.getbbsKey(Window_bbs_new.this));
        requestUrl = AppConfig.apiBaseUrl + "/bbs/update_images.php";
        requestUrl += "?id=up_images";
        requestUrl += "&tid="+tid;
        requestUrl += "&token="+token;
        requestUrl += "&code="+code;
        requestUrl += "&auth="+auth;
        requestUrl += "&open="+open;
        //初始化上传图片
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        try {
            // Each part gets a random name, an MD5 of 12 random characters plus ".png", and is
            // always labelled image/png whatever format the compressed file has.
            requestBody.addFormDataPart("images",CommonUtils.md5(CommonUtils.randomCode(false,12)) + ".png",
                    RequestBody.create(MediaType.parse("image/png"), readFileBytes(select_result.get(uploadIndex))));
        }catch (Exception e){
        }
        Request request = new Request.Builder().url(requestUrl).post(requestBody.build()).build();
        sendRequest(request,2);
    }
    //发送请求
    public void sendRequest(Request request, final int what){
        // The callback does not run on the UI thread. It stores the body in the shared field and
        // lets the main-thread handler act on the what code.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //没网络
                // The failure text stands in for the body, so the parser rejects it as a bad reply.
                responseBody=e.toString();
                handler.sendEmptyMessage(what);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a string on the callback thread before control passes to
                // the handler, because the response cannot be consumed later on the UI thread.
                responseBody=response.body().string();
                handler.sendEmptyMessage(what);
            }
        });
    }
    //回调
    private Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent intent=new Intent();
            new_theme_Data pagedata_new = null;
            msgData pagedata=null;
            switch (msg.what){
                case 1:
                    try {
                        // A reply that does not parse, or that parses without msg, is treated the
                        // same as a network failure and shows the retry dialog.
                        pagedata_new = gson.fromJson(responseBody, new_theme_Data.class);
                        if (pagedata_new == null || pagedata_new.msg == null) throw new JsonSyntaxException("empty reply");
                    }catch (Exception e){
                        MessageDialog dialog3 = new MessageDialog(Window_bbs_new.this);
                        dialog3.setNegativeText(null);
                        dialog3.setMessage("网络好像不太通畅，请稍后再重试发表新帖");
                        dialog3.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button positiveBtnView, AlertDialog dialog) {
                                dialog.dismiss();
                                loadingDialog.dismiss();
                            }
                            @Override
                            public void onNegativeClick(Button negativeBtn, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    }
                    //判断请求结果
                    if(pagedata_new.msg.equals("true")){
                        tid=pagedata_new.tid;
                        // When there are images, the upload chain starts at the current
                        // uploadIndex. Without images, the server's nr text is shown as a toast,
                        // the new thread opens, and this screen closes.
                        if(select_result.size()>0){
                            uploadNextImage();
                        }else{
                            loadingDialog.dismiss();
                            Toast.makeText(Window_bbs_new.this, pagedata_new.nr, Toast.LENGTH_SHORT).show();
                            intent.setClass(Window_bbs_new.this,Window_bbs_tie_detailed.class);
                            intent.putExtra("tid",tid);
                            startActivity(intent);
                            finish();
                        }
                    }else {
                        MessageDialog dialog3 = new MessageDialog(Window_bbs_new.this);
                        dialog3.setNegativeText(null);
                        // On refusal, the server's nr text is shown as the message, and both
                        // buttons dismiss the loading dialog so the user can edit and send again.
                        dialog3.setMessage(pagedata_new.nr);
                        dialog3.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button positiveBtnView, AlertDialog dialog) {
                                dialog.dismiss();
                                loadingDialog.dismiss();
                            }
                            @Override
                            public void onNegativeClick(Button negativeBtn, AlertDialog dialog) {
                                dialog.dismiss();
                                loadingDialog.dismiss();
                            }
                        });
                    }
                    break;
                case 2:
                    try {
                        pagedata = gson.fromJson(responseBody, msgData.class);
                        // An upload the server refused counts as failed, as an unreadable reply does.
                        if (pagedata == null || !"true".equals(pagedata.msg)) throw new JsonSyntaxException("upload refused");
                    }catch (Exception e){
                        errorcount++;
                    }
                    // uploadIndex runs from 0 to size-1. Example: with 3 images, replies at uploadIndex = 0 and 1
                    // trigger the next upload, and the reply at uploadIndex = 2 finishes.
                    if(uploadIndex<select_result.size()-1){
                        uploadIndex++;
                        uploadNextImage();
                    }else{
                        // The loading dialog closes only after the last upload reply. Example: 3
                        // uploads with one refused shows a count of 1, and only the positive
                        // button goes on to the thread.
                        loadingDialog.dismiss();
                        if(errorcount>0){
                            MessageDialog dialog3 = new MessageDialog(Window_bbs_new.this);
                            dialog3.setNegativeText(null);
                            dialog3.setTitle("发生错误");
                            dialog3.setMessage("帖子成功发表，但由于网络问题，"+errorcount+"张图片上传失败");
                            dialog3.show(false, false, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onPositiveClick(Button positiveBtnView, AlertDialog dialog) {
                                    dialog.dismiss();
                                    intent.setClass(Window_bbs_new.this,Window_bbs_tie_detailed.class);
                                    intent.putExtra("tid",tid);
                                    startActivity(intent);
                                    finish();
                                }
                                @Override
                                public void onNegativeClick(Button negativeBtn, AlertDialog dialog) {
                                    // The negative button only closes this dialog, which leaves
                                    // the user on the editor although the thread already exists.
                                    dialog.dismiss();
                                }
                            });
                        }else {
                            intent.setClass(Window_bbs_new.this,Window_bbs_tie_detailed.class);
                            intent.putExtra("tid",tid);
                            startActivity(intent);
                            finish();
                        }
                    }
                    break;
            }
            // Returning false also passes the message to the Handler's own handleMessage once this
            // callback finishes.
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the compressed copies in select_result are passed for deletion; the original picks
        // held by the adapter are not.
        CommonUtils.deleteFiles(select_result);
    }
    //不压缩转Byte[]
    public static byte[] readFileBytes(String filePath) {
        FileInputStream fis = null;
        byte[] photoByte = null;
        try{
            fis = new FileInputStream(filePath);
            photoByte = new byte[fis.available()];
            fis.read(photoByte);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        try{
            fis.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return photoByte;
    }
}
