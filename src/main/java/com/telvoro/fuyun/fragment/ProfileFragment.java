/*
 * Shows the user's profile screen, with avatar, nickname, ID and a grid menu of counters and
 * actions, and lets the user change the avatar either by uploading a picked image or by taking it
 * from a QQ or WeChat login. Each server call builds a URL signed with an md5 over the action
 * name, its parameters, a seconds timestamp, a 32-character random string and a per-user key from
 * signer. The call runs asynchronously on OkHttp, stores the reply text in the shared responseBody
 * field and posts a message number to messageHandler, which parses the reply on the handler's
 * thread. Login state and cached profile values live in static AppConfig fields, which onResume
 * and refreshMenu read back into the views. WeChat login returns through onResume: a pending
 * AppConfig.wechatCode is exchanged for a token (message 3), and setPhotoUrl then reports the
 * avatar result as message 1.
 */
package com.telvoro.fuyun.fragment;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.Window_login;
import com.telvoro.fuyun.Window_reply_view;
import com.telvoro.fuyun.Window_service_message;
import com.telvoro.fuyun.Window_userData;
import com.telvoro.fuyun.Window_user_tie_array;
import com.telvoro.fuyun.gridmenu.GridMenuAdapter;
import com.telvoro.fuyun.jsonData.Login;
import com.telvoro.fuyun.jsonData.Third_party_Login;
import com.telvoro.fuyun.jsonData.setUserTxData;
import com.telvoro.fuyun.jsonData.wxLoginData;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.ChoiceDialog;
import com.telvoro.fuyun.view.CircleImageView;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.LoadingDialog2;
import com.telvoro.fuyun.view.MessageDialog;
import com.telvoro.fuyun.view.ShareDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jaiky.imagespickers.ImageSelector;
import com.jaiky.imagespickers.ImageSelectorActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Reply text of the latest request, written on an OkHttp worker thread just before a message
     * is posted. One field serves every request, so the handler always parses the body that was
     * stored last.
     */
    private String responseBody;
    private GridView menuGrid;
    private CircleImageView avatarView;
    private LinearLayout userInfoLayout;
    private Button loginButton;
    private TextView nicknameView;
    private TextView idView;
    /**
     * Supplies the per-user API key that ends every md5 signature string built below.
     */
    private funNa signer = new funNa();
    /**
     * Rebuilt by each request method: first set to the base URL, then the query parameters are
     * appended in order.
     */
    private String requestUrl;
    /**
     * Built with Proxy.NO_PROXY, so requests go out directly even when the device has a proxy
     * configured.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    /**
     * One dialog shared by the upload, login and share flows; each flow shows it, and the matching
     * reply, error or cancel path, or onResume, dismisses it.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();
    private Tencent tencent;
    private com.google.gson.Gson gson = new com.google.gson.Gson();
    private GridMenuAdapter menuAdapter;
    /**
     * Created fresh each time cache clearing starts from grid position 4; messages 5 and 6 dismiss
     * it, so those messages only arrive after it has been set.
     */
    private LoadingDialog2 progressDialog;
    /**
     * Paths collected by the cache-clearing thread. Message 5 reports the size and then empties
     * the list, so the next run counts from zero.
     */
    private List<String> cacheFiles = new ArrayList<>();
    /**
     * Lets the image picker draw its thumbnails through Glide, center-cropped, with drawable b5
     * shown until each image loads.
     */
    public class GlideImageLoader implements com.jaiky.imagespickers.ImageLoader {
        @Override
        public void displayImage(Context context, String path, ImageView imageView) {
            Glide.with(context).load(path).placeholder(R.drawable.b5).centerCrop().into(imageView);
        }
    }
    /**
     * Created without an explicit Looper, so it is bound to the thread that builds the fragment.
     * Network callbacks post here, so the dialogs, toasts and adapter updates run on that thread
     * and not on OkHttp's.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every branch needs the activity for dialogs, toasts or Glide, so a reply that
            // arrives after the fragment has detached is dropped.
            if (getActivity() == null) return false;
            MessageDialog messageDialog = new MessageDialog(getActivity());
            //处理子线程发送过来的消息
            switch (msg.what) {
                // Message 1 is the result of an avatar change, from uploadAvatar or setPhotoUrl. A
                // null reply or a null msg is turned into a JsonSyntaxException, so it takes the
                // same error-dialog path as unparseable text.
                case 1:
                    loadingDialog.dismiss();
                    setUserTxData photoReply;
                    try {
                        photoReply = gson.fromJson(responseBody, setUserTxData.class);
                        if (photoReply == null || photoReply.msg == null) throw new com.google.gson.JsonSyntaxException("empty reply");
                    }catch (Exception e) {
                        messageDialog.setIcon(0);
                        messageDialog.setTitle("发生错误");
                        messageDialog.setMessage("网络好像不太通畅，设置头像失败，请稍后重试一次");
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    }
                    // Only the exact string "true" counts as success. The new URL is then stored
                    // and loaded with a timestamp signature and no disk cache, so Glide fetches
                    // the image again even when the URL has not changed. nr is the server's text,
                    // shown in both cases.
                    if (photoReply.msg.equals("true")) {
                        AppConfig.avatarUrl = photoReply.url;
                        Glide.with(getActivity()).load(AppConfig.avatarUrl).signature(new StringSignature(String.valueOf(System.currentTimeMillis()))).diskCacheStrategy(DiskCacheStrategy.NONE).into(avatarView);
                        Toast.makeText(getActivity(), photoReply.nr, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), photoReply.nr, Toast.LENGTH_SHORT).show();
                    }
                    // refreshMenu reloads the avatar only while intCounter equals 1, so resetting
                    // it here stops further reloads after a reply.
                    AppConfig.intCounter = 0;
                    break;
                // Message 4 is the reply to fetchUserInfo. Parse failures are ignored without a
                // dialog, which leaves the counters as they were.
                case 4:
                    Login login;
                    try {
                        login = gson.fromJson(responseBody, Login.class);
                        if (login == null) throw new com.google.gson.JsonSyntaxException("empty reply");
                    }catch (Exception e) {
                        break;
                    }
                    // Missing numbers become "-" so the grid shows a dash rather than null. A
                    // missing username keeps the previous nickname held in AppConfig.shareText.
                    AppConfig.money = login.money != null ? login.money : "-";
                    AppConfig.postCount = login.tie_num != null ? login.tie_num : "-";
                    AppConfig.shareTitle = login.tie_msg_num != null ? login.tie_msg_num : "-";
                    AppConfig.shareText = login.username != null ? login.username : AppConfig.shareText;
                    // Indexes follow the order in which refreshMenu adds items: 0 回复 (carrying
                    // tie_msg_num through AppConfig.shareTitle), 1 帖子, 2 钻石 and 5 系统消息. Items 3
                    // and 4 are actions and are left alone.
                    menuAdapter.updateItem(0, AppConfig.shareTitle);
                    menuAdapter.updateItem(1, AppConfig.postCount);
                    menuAdapter.updateItem(2, AppConfig.money);
                    // A missing service_num becomes "0", so the system-message badge reads zero
                    // instead of null.
                    String serviceNum = login.service_num != null ? login.service_num : "0";
                    menuAdapter.updateItem(5, serviceNum);
                    break;
                // Message 3 is the WeChat token exchange. The loading dialog is dismissed only on
                // failure; on success it stays up until setPhotoUrl's reply arrives as message 1.
                case 3:
                    wxLoginData wxData;
                    try {
                        wxData = gson.fromJson(responseBody, wxLoginData.class);
                        if (wxData == null) throw new com.google.gson.JsonSyntaxException("empty reply");
                    }catch (Exception e) {
                        loadingDialog.dismiss();
                        messageDialog.setIcon(0);
                        messageDialog.setTitle("发生错误");
                        messageDialog.setMessage("网络好像不太通畅，登录失败，请稍后重试一次");
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    }
                    AppConfig.versionTag = wxData.refresh_token;
                    AppConfig.wechatOpenId = wxData.openid;
                    // Clearing the code stops onResume from exchanging the same code again on the
                    // next resume.
                    AppConfig.wechatCode = null;
                    // Sends openid and refresh_token to the server as the "weixin" avatar source;
                    // the reply comes back as message 1.
                    setPhotoUrl("weixin", AppConfig.wechatOpenId, AppConfig.versionTag);
                    break;
                // Message 99 is posted only by uploadAvatar's onFailure. Failures inside
                // sendRequest arrive under their own numbers, with the exception text as the body.
                case 99:
                    loadingDialog.dismiss();
                    messageDialog.setIcon(0);
                    messageDialog.setTitle("发生错误");
                    messageDialog.setMessage("网络好像不太通畅，设置头像失败，请稍后重试一次");
                    messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onPositiveClick(Button button, AlertDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegativeClick(Button button, AlertDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    break;
                // Message 5 follows a run that found files; the count shown is taken before the
                // list is cleared. For example, three cached files give "共清除3个".
                case 5:
                    Toast.makeText(getActivity(), "清除完毕，共清除" + cacheFiles.size() + "个缓存文件", Toast.LENGTH_SHORT).show();
                    cacheFiles.clear();
                    progressDialog.dismiss();
                    break;
                // Message 6 follows a run that found no plain files in the cache folder.
                case 6:
                    progressDialog.dismiss();
                    messageDialog.setIcon(0);
                    messageDialog.setMessage("很干净，没有需要清理的缓存");
                    messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onPositiveClick(Button button, AlertDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegativeClick(Button button, AlertDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, which is not
            // overridden here and so does nothing.
            return false;
        }
    });


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates layout bl; the views are looked up in onActivityCreated, once getView() is
        // available.
        return inflater.inflate(R.layout.bl, container, false);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the picker result. Each returned path is decoded and uploaded; if a file cannot
        // be opened, a toast is shown, the path is logged and any remaining paths are skipped.
        if (requestCode == ImageSelector.IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            List<String> paths = data.getStringArrayListExtra(ImageSelectorActivity.EXTRA_RESULT);
            for (String path : paths) {
                Uri uri = Uri.fromFile(new File(path));
                ContentResolver cr = getActivity().getContentResolver();
                Bitmap bitmap = null;
                try {
                    // decodeStream returns null when the file is not a decodable image;
                    // uploadAvatar ignores a null bitmap, so no request is sent in that case.
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                } catch (FileNotFoundException e) {
                    Toast.makeText(getActivity(), "读取图片失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    Log.e("path", path);
                    return;
                }
                uploadAvatar(bitmap);
            }
        } else if (requestCode == 11101) {
            // Passes request code 11101 to the Tencent SDK, which delivers the outcome to
            // qqLoginListener; codes 10103 and 10104 are delivered to shareListener the same way.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        } else if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        } else if (requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        }else if (requestCode == 11111) {
            if(AppConfig.isLoggedIn) {
                fetchUserInfo();
            }
        }
    }

    /**
     * Signs "setPhoto" + userid + token + code + auth + key. For example, userid 7, token t, code
     * 1000 and auth A give md5 of "setPhoto7t1000A" followed by the key, sent as open.
     */
    private void uploadAvatar(Bitmap bitmap) {
        if (bitmap != null) {
            String userid = AppConfig.userId;
            String token = AppConfig.loginToken;
            String code = Long.toString(CommonUtils.currentTimeSeconds());
            String auth = CommonUtils.randomCode(false, 32);
            String open = CommonUtils.md5("setPhoto" + userid + token + code + auth + signer.getUserAPIKey(getActivity()));
            requestUrl = AppConfig.apiBaseUrl + "photo.php";
            requestUrl += "?id=" + "setPhoto";
            requestUrl += "&userid=" + userid;
            requestUrl += "&token=" + token;
            requestUrl += "&code=" + code;
            requestUrl += "&auth=" + auth;
            requestUrl += "&open=" + open;
            loadingDialog.show(getActivity(), false, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is re-encoded at full quality into memory. The part name is the md5 of 12
            // random characters, so each upload carries a fresh file name.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            okhttp3.MultipartBody.Builder requestBody = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
            requestBody.addFormDataPart("images", CommonUtils.md5(CommonUtils.randomCode(false, 12)) + ".png",
                    RequestBody.create(MediaType.parse("image/png"), baos.toByteArray()));
            okhttp3.MultipartBody reqBody = requestBody.build();
            Request request = new Request.Builder().url(requestUrl).post(reqBody).build();
            httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // A network failure posts 99 without touching responseBody, so the handler
                    // shows the avatar error dialog directly.
                    messageHandler.sendEmptyMessage(99);
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // Any HTTP status, including error pages, has its body stored and posted as 1;
                    // a body that is not the expected JSON then fails parsing there and shows the
                    // error dialog.
                    responseBody = response.body().string();
                    messageHandler.sendEmptyMessage(1);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows either the login button or the name and ID block, depending on
        // AppConfig.isLoggedIn, and resets the avatar to g8 when logged out.
        if(!AppConfig.isLoggedIn) {
            userInfoLayout.setVisibility(View.GONE);
            avatarView.setImageResource(R.drawable.g8);
            loginButton.setVisibility(View.VISIBLE);
        }else {
            userInfoLayout.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            nicknameView.setText(AppConfig.shareText);
            idView.setText("ID:"+AppConfig.userId);
        }
        // Order matters: a pending WeChat code is handled first and keeps the loading dialog up.
        // Next comes a finished WeChat share. Otherwise any loading dialog left over from an
        // abandoned login or share is dismissed.
        if (AppConfig.wechatCode != null) {
            fetchWechatAccessToken();
        }else if(AppConfig.wechatShareDone){
            Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
            // Reports the share to the server, then clears the flag so the toast appears only once
            // per share.
            shareApp();
            AppConfig.wechatShareDone=false;
        }else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
        // Rebuilds the grid on every resume, so counters changed elsewhere in AppConfig show up
        // when the user returns.
        refreshMenu();
    }

    /**
     * Signs "share_d" + token + code + auth + key with no userid, and posts the reply under
     * message number 7.
     */
    public void shareApp(){
        String token=AppConfig.loginToken;
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        String open = CommonUtils.md5("share_d"+token+code+auth+signer.getUserAPIKey(getActivity()));
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        requestUrl += "?id=" + "share_d";
        requestUrl += "&token=" + token;
        requestUrl += "&code=" + code;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;
        sendRequest(new Request.Builder().url(requestUrl).build(),7);
    }

    /**
     * Finds the views only now, since getView() needs onCreateView to have finished. The Tencent
     * instance used for QQ login and sharing is also created here.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        avatarView = (CircleImageView) getView().findViewById(R.id.jq);
        userInfoLayout = (LinearLayout) getView().findViewById(R.id.em);
        loginButton = (Button) getView().findViewById(R.id.at);
        nicknameView = (TextView)getView().findViewById(R.id.jp);
        idView = (TextView) getView().findViewById(R.id.jo);
        menuGrid = (GridView) getView().findViewById(R.id.cr);
        menuAdapter = new GridMenuAdapter(getActivity(), menuGrid);
        tencent = Tencent.createInstance(AppConfig.qqAppId, getActivity());
        menuGrid.setAdapter(menuAdapter);
        // Positions match the order in which refreshMenu adds items; positions 0–2 and 5 send
        // logged-out users to the login screen.
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                switch (position) {
                    case 0:
                        if(!AppConfig.isLoggedIn) {
                            intent.setClass(getActivity(), Window_login.class);
                            getActivity().startActivity(intent);
                        }else {
                            intent.setClass(getActivity(), Window_reply_view.class);
                            getActivity().startActivity(intent);
                        }
                        break;
                    case 1:
                        if(!AppConfig.isLoggedIn) {
                            intent.setClass(getActivity(), Window_login.class);
                            getActivity().startActivity(intent);
                        }else {
                            intent.setClass(getActivity(), Window_user_tie_array.class);
                            getActivity().startActivity(intent);
                        }
                        break;
                    case 2:
                        if(!AppConfig.isLoggedIn) {
                            intent.setClass(getActivity(), Window_login.class);
                            getActivity().startActivity(intent);
                        }else {
                            MessageDialog messageDialog = new MessageDialog(getActivity());
                            messageDialog.setIcon(0);
                            messageDialog.setMessage("钻石可用来使用浮云助手的某些功能，它们将在后续的新版本中推出，敬请期待");
                            messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onPositiveClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                                @Override
                                public void onNegativeClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        break;
                    case 3:
                        ShareDialog shareDialog = new ShareDialog(getActivity());
                        shareDialog.showDialog(new ShareDialog.OnShareItemListener() {
                            @Override
                            public void onSelected(int position) {
                                // Picks one row of AppConfig.shareDataList through
                                // CommonUtils.randomInt, bounded by 0 and size - 1, and uses that
                                // same row for all three share targets.
                                int rows = CommonUtils.randomInt(0, AppConfig.shareDataList.size() - 1);
                                Bundle qqBundle = buildQQShareParams(
                                        AppConfig.shareDataList.get(rows).title,
                                        AppConfig.shareDataList.get(rows).summary,
                                        AppConfig.shareDataList.get(rows).images_url,
                                        AppConfig.shareDataList.get(rows).url,
                                        "浮云助手");
                                Bundle qzoneBundle = buildQzoneShareParams(
                                        AppConfig.shareDataList.get(rows).title,
                                        AppConfig.shareDataList.get(rows).summary,
                                        AppConfig.shareDataList.get(rows).images_url,
                                        AppConfig.shareDataList.get(rows).url);
                                // Shown as cancelable; shareListener dismisses it for QQ targets,
                                // and onResume covers a return from WeChat.
                                loadingDialog.show(getActivity(), false, true);
                                switch (position) {
                                    // WeChat session share: the thumbnail is a 150×150 scaled copy
                                    // of mipmap a, and the decoded original is recycled once the
                                    // copy has been set.
                                    case 0:
                                        WXWebpageObject webpage = new WXWebpageObject();
                                        webpage.webpageUrl = AppConfig.shareDataList.get(rows).url;
                                        WXMediaMessage msg = new WXMediaMessage(webpage);
                                        msg.title = AppConfig.shareDataList.get(rows).title;
                                        msg.description = AppConfig.shareDataList.get(rows).summary;
                                        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.a);
                                        msg.setThumbImage(Bitmap.createScaledBitmap(thumb, 150, 150, true));
                                        thumb.recycle();
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = "share";
                                        req.message = msg;
                                        req.scene = SendMessageToWX.Req.WXSceneSession;
                                        // WeChat does not report back through shareListener;
                                        // completion is picked up by onResume through
                                        // AppConfig.wechatShareDone.
                                        AppConfig.wxApi.sendReq(req);
                                        break;
                                    case 1:
                                        tencent.shareToQQ(getActivity(), qqBundle, shareListener);
                                        break;
                                    case 2:
                                        tencent.shareToQzone(getActivity(), qzoneBundle, shareListener);
                                        break;
                                }
                            }
                        });
                        break;
                    // Shows a fresh progress dialog, then starts clearCache, whose thread reports
                    // back as message 5 or 6.
                    case 4:
                        progressDialog = new LoadingDialog2();
                        progressDialog.show(getActivity(), false, true);
                        progressDialog.setMessage("正在清理...");
                        clearCache();
                        break;
                    case 5:
                        if(!AppConfig.isLoggedIn) {
                            intent.setClass(getActivity(), Window_login.class);
                            getActivity().startActivity(intent);
                            Toast.makeText(getActivity(), "登录后才能查看系统消息", Toast.LENGTH_SHORT).show();
                        }else {
                            intent.setClass(getActivity(), Window_service_message.class);
                            getActivity().startActivity(intent);
                            // Resets the badge locally to "0" once the user opens the system
                            // messages.
                            menuAdapter.updateItem(5, "0");
                        }
                        break;
                }
            }
        });
        // Builds the initial grid; onResume rebuilds it again afterwards.
        refreshMenu();
        avatarView.setOnClickListener(this);
        userInfoLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    /**
     * Clears the adapter and adds the same seven items in a fixed order, because the handler and
     * the click listener address items by these indexes. Logged-out users see "-" for the three
     * counters.
     */
    public void refreshMenu(){
        menuAdapter.clearItems();
        if(AppConfig.isLoggedIn) {
            menuAdapter.addItem(2, R.drawable.hd, AppConfig.shareTitle, "回复", null);
            menuAdapter.addItem(2, R.drawable.hd, AppConfig.postCount, "帖子", null);
            menuAdapter.addItem(2, R.drawable.hd, AppConfig.money, "钻石", null);
        }else {
            menuAdapter.addItem(2, R.drawable.hd, "-", "回复", null);
            menuAdapter.addItem(2, R.drawable.hd, "-", "帖子", null);
            menuAdapter.addItem(2, R.drawable.hd, "-", "钻石", null);
        }
        menuAdapter.addItem(1, R.drawable.hs, "分享软件", null, null);
        menuAdapter.addItem(1, R.drawable.hc, "清理缓存", null, null);
        menuAdapter.addItem(3, R.drawable.hq, "系统消息", null, "0");
        // Reloads the avatar, bypassing Glide's caches, only while logged in and while intCounter
        // is 1.
        if(AppConfig.isLoggedIn && AppConfig.intCounter==1) {
            Glide.with(getActivity()).load(AppConfig.avatarUrl).signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(avatarView);
        }
    }


    /**
     * Glide's memory cache is cleared on the calling thread, as Glide requires the main thread for
     * that. Listing and deleting files then run on a new background thread.
     */
    public void clearCache(){
        Glide.get(getActivity()).clearMemory();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // listFiles() yields null when the cache folder does not exist yet
                File[] listed = new File(CommonUtils.getAppFilesDir() + "cache/").listFiles();
                List<File> imageFiles = listed != null ? Arrays.asList(listed) : new ArrayList<File>();
                for (File file : imageFiles) {
                    if (file.isFile()) {
                        cacheFiles.add(file.toString());
                    }
                }
                // Both branches pass the list to deleteFiles. An empty list leads to message 6,
                // and any found file leads to message 5.
                if (cacheFiles.size() < 1) {
                    CommonUtils.deleteFiles(cacheFiles);
                    messageHandler.sendEmptyMessage(6);
                } else {
                    CommonUtils.deleteFiles(cacheFiles);
                    messageHandler.sendEmptyMessage(5);
                }
            }
        }.start();
    }

    /**
     * Signs "u_get_data" + token + code + auth + key, with the key taken from AppConfig.appContext
     * rather than the activity, and posts the reply as message 4.
     */
    public void fetchUserInfo() {
        String token = AppConfig.loginToken;
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        String open = CommonUtils.md5("u_get_data" + token + code + auth +
                signer.getUserAPIKey(AppConfig.appContext));
        requestUrl = AppConfig.apiBaseUrl + "userapi.php";
        requestUrl += "?id=" + "u_get_data";
        requestUrl += "&token=" + token;
        requestUrl += "&code=" + code;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;
        sendRequest(new Request.Builder().url(requestUrl).build(),4);
    }

    // Stores the response body and hands it to messageHandler under msgType; a failure is handed on
    // the same way, its text standing in for a body that does not parse
    public void sendRequest(Request request, int msgType){
        // The callbacks run on OkHttp's threads, so they only store the text and post the message;
        // all parsing and UI work waits for the handler.
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                responseBody = e.toString();
                messageHandler.sendEmptyMessage(msgType);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                responseBody = response.body().string();
                messageHandler.sendEmptyMessage(msgType);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.at:
                intent.setClass(getActivity(), Window_login.class);
                getActivity().startActivity(intent);
                break;
            case R.id.em:
                intent.setClass(getActivity(), Window_userData.class);
                getActivity().startActivity(intent);
                break;
            case R.id.jq:
                if(AppConfig.isLoggedIn) {
                    showAvatarPicker();
                }else {
                    intent.setClass(getActivity(), Window_login.class);
                    getActivity().startActivity(intent);
                }
                break;
        }
    }



    /**
     * Offers three avatar sources. Item numbers follow the order of the texts array: 0 album, 1
     * QQ, 2 WeChat.
     */
    public void showAvatarPicker(){
        int[] icons = {R.drawable.gh, R.drawable.gi, R.drawable.i4};
        String[] texts = {"相册选择图片", "使用腾讯头像", "使用微信头像"};
        ChoiceDialog choiceDialog = new ChoiceDialog(getActivity());
        choiceDialog.setItems(icons,texts);
        choiceDialog.setHeaderText("修改头像");
        choiceDialog.show();
        // The listener is set after show(), which works because items can only be tapped once the
        // dialog is visible.
        choiceDialog.setOnItemChosenListener(new ChoiceDialog.OnItemChosenListener() {
            @Override
            public void onItemChosen(Dialog dialog, int itemNumber) {
                dialog.dismiss();
                switch (itemNumber) {
                    case 0:
                        // Single selection with a camera option, cropped to a 1:1, 100×100 square
                        // and saved under the app's cache path. The string resource b7 is parsed
                        // as the toolbar and title color.
                        com.jaiky.imagespickers.ImageConfig pickerConfig = new com.jaiky.imagespickers.ImageConfig.Builder(new GlideImageLoader())
                                .steepToolBarColor(Color.parseColor(ProfileFragment.this.getString(R.string.b7)))
                                .titleBgColor(Color.parseColor(ProfileFragment.this.getString(R.string.b7)))
                                .titleSubmitTextColor(getResources().getColor(R.color.eo))
                                .titleTextColor(getResources().getColor(R.color.eo))
                                .singleSelect()
                                .showCamera()
                                .filePath("/Android/data/com.telvoro.fuyun/cache/")
                                .crop(1,1,100,100)
                                .build();
                        com.jaiky.imagespickers.ImageSelector.open(getActivity(), pickerConfig);
                        break;
                    case 1:
                        loginWithQQ();
                        break;
                    case 2:
                        loginWithWechat();
                        break;
                }
            }
        });
    }

    /**
     * The result arrives at qqLoginListener, either directly or through onActivityResult with
     * request code 11101.
     */
    public void loginWithQQ(){
        loadingDialog.show(getActivity(), false, true);
        tencent.login(getActivity(), "all", qqLoginListener);
    }

    /**
     * Asks the WeChat app for authorization; the resulting code is expected in
     * AppConfig.wechatCode, which onResume checks.
     */
    public void loginWithWechat(){
        loadingDialog.show(getActivity(), false, true);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        AppConfig.wxApi.sendReq(req);
    }

    /**
     * Parses the SDK's JSON result. A missing openid shows the error dialog; otherwise openid and
     * access_token are stored and sent through setPhotoUrl.
     */
    IUiListener qqLoginListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            Third_party_Login qqLogin = gson.fromJson(o.toString(), Third_party_Login.class);
            if (qqLogin.openid == null) {
                MessageDialog messageDialog = new MessageDialog(getActivity());
                messageDialog.setIcon(0);
                messageDialog.setTitle("发生错误");
                messageDialog.setMessage("网络好像不太通畅，登录失败，请稍后重试一次");
                messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onPositiveClick(Button button, AlertDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(Button button, AlertDialog dialog) {
                        dialog.dismiss();
                    }
                });
            } else {
                AppConfig.qqLoginKey = qqLogin.openid;
                AppConfig.qqAccessToken = qqLogin.access_token;
                // Sends openid and access_token as the "tencent" source; the outcome comes back as
                // message 1, which dismisses the loading dialog.
                setPhotoUrl("tencent", AppConfig.qqLoginKey, AppConfig.qqAccessToken);
            }
        }

        @Override
        public void onError(UiError uiError) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onCancel() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * The signature order differs from the URL order: md5 of "setPhotoUrl" + userid + token + type
     * + openid + access_token + code + auth + key. The server's reply is handled as message 1.
     */
    public void setPhotoUrl(String type,String openid, String access_token) {
        String userid = AppConfig.userId;
        String token = AppConfig.loginToken;
        String code = Long.toString(CommonUtils.currentTimeSeconds());
        String auth = CommonUtils.randomCode(false, 32);
        String open = CommonUtils.md5("setPhotoUrl" + userid + token + type + openid + access_token + code + auth +
                signer.getUserAPIKey(getActivity()));
        requestUrl = AppConfig.apiBaseUrl + "photo.php";
        requestUrl += "?id=" + "setPhotoUrl";
        requestUrl += "&userid=" + userid;
        requestUrl += "&token=" + token;
        requestUrl += "&type=" + type;
        requestUrl += "&openid=" + openid;
        requestUrl += "&access_token=" + access_token;
        requestUrl += "&code=" + code;
        requestUrl += "&auth=" + auth;
        requestUrl += "&open=" + open;
        sendRequest(new Request.Builder().url(requestUrl).build(),1);
    }

    /**
     * Exchanges the stored authorization code at WeChat's OAuth endpoint. The reply, carrying
     * openid and refresh_token, is handled as message 3.
     */
    public void fetchWechatAccessToken() {
        requestUrl = AppConfig.wechatApiUrl + "sns/oauth2/access_token?appid="+AppConfig.wechatAppId+"&secret=YOUR_WECHAT_APP_SECRET&code="+AppConfig.wechatCode+"&grant_type=authorization_code";
        sendRequest(new Request.Builder().url(requestUrl).build(),3);
    }

    /**
     * Packs the chosen share row for tencent.shareToQQ under the key names that call reads, adding
     * the app name and cflag 2.
     */
    private Bundle buildQQShareParams(String title, String summary, String imageUrl, String targetUrl, String appName) {
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("imageUrl", imageUrl);
        params.putString("targetUrl", targetUrl);
        params.putString("summary", summary);
        params.putString("appName", appName);
        params.putInt("cflag", 2);
        return params;
    }

    /**
     * The Qzone form takes imageUrl as a string list, so the single URL is wrapped in a one-item
     * ArrayList; req_type is set to 1.
     */
    public Bundle buildQzoneShareParams(String title, String summary, String imageUrl, String targetUrl) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        params.putStringArrayList("imageUrl", imageUrls);
        return params;
    }

    /**
     * Used for both QQ and Qzone shares. Only a completed share shows the toast and reports it
     * through shareApp; cancel and error just dismiss the loading dialog.
     */
    IUiListener shareListener = new IUiListener() {
        @Override
        public void onCancel() {
            loadingDialog.dismiss();
        }

        @Override
        public void onError(UiError uiError) {
            loadingDialog.dismiss();
        }

        @Override
        public void onComplete(Object o) {
            loadingDialog.dismiss();
            Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
            shareApp();
        }
    };

}
