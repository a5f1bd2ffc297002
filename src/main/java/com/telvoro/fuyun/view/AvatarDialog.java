/*
 * Shows one avatar image in a dialog and lets the user save it. `show` builds the dialog, binds
 * its views and loads the fade animation, then starts a request through OkHttp. The network
 * callback stores the response body in `imageBytes` and posts a message code to `handler`. The
 * handler then either displays the image and wires the save and close buttons, or shows a toast
 * and closes the dialog. `saveAvatar` writes those same bytes to a file named after their MD5 and
 * asks the media scanner to index it, so it depends on a load having succeeded first.
 */
package com.telvoro.fuyun.view;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;

/**
 * Shows a downloaded avatar in a dialog and can save it. Each show call overwrites every field,
 * so one instance drives only one dialog at a time.
 */
public class AvatarDialog {

    private Context context;
    private ImageView avatarView;
    private ImageView saveButton;
    private ImageView closeButton;

    private Animation fadeAnimation;
    private AlertDialog dialog;

    /**
     * Holds the last response body. It is written on OkHttp's callback thread and read later by
     * the handler and by `saveAvatar`.
     */
    private byte[] imageBytes;

    /**
     * Derived from the image content, so saving the same image twice targets the same file and
     * overwrites it.
     */
    private String savedPath;

    /**
     * `Proxy.NO_PROXY` makes every avatar request connect directly, ignoring any system proxy
     * setting.
     */
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();

    // what == 1: image loaded, what == 2: empty response or failed download
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The save and close listeners are attached only on code 1, when a non-empty body has
            // arrived. Until then those buttons do nothing, so `saveAvatar` never runs before
            // `imageBytes` is set.
            switch (message.what) {
                case 1:
                    // `BitmapFactory.decodeByteArray` returns null for bytes that are not an
                    // image, which leaves the view without a bitmap.
                    avatarView.setImageBitmap(decodeBitmap(imageBytes));
                    avatarView.setAnimation(fadeAnimation);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveAvatar();
                        }
                    });
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case 2:
                    Toast.makeText(context, "头像加载失败，请重试", Toast.LENGTH_SHORT).show();
                    // On failure the dialog is dismissed, so a later retry needs a fresh `show`
                    // call.
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Overwrites `context`, `dialog`, the view fields and the animation each time it is called.
     * Views are looked up only after `setContentView` has installed the layout on the shown
     * window.
     */
    public void show(Context cxt, String avatarUrl) {
        context = cxt;
        dialog = new AlertDialog.Builder(cxt).create();
        dialog.setCanceledOnTouchOutside(false);
        // Back can close the dialog, but a touch outside it cannot.
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setContentView(R.layout.d_);
        avatarView = (ImageView) dialog.getWindow().findViewById(R.id.d2);
        saveButton = (ImageView) dialog.getWindow().findViewById(R.id.by);
        closeButton = (ImageView) dialog.getWindow().findViewById(R.id.c8);
        fadeAnimation = AnimationUtils.loadAnimation(cxt, R.anim.r);
        // Passes 1 as the success code, which routes a loaded image to case 1 of the handler.
        requestAvatar(new Request.Builder()
                .url(avatarUrl)
                .build(), 1);
    }

    /**
     * `what` is posted only when the body is non-empty. Network failures and empty bodies always
     * post 2, whatever `what` is.
     */
    public void requestAvatar(final Request request, final int what) {
        httpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException exception) {
                        handler.sendEmptyMessage(2);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Runs off the main thread, so all view work is deferred to `handler`
                        // through the posted message.
                        imageBytes = response.body().bytes();
                        if (imageBytes.length == 0) {
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(what);
                        }
                    }
                });
    }

    /**
     * Returns null for an empty array without calling the decoder. Otherwise it returns whatever
     * `BitmapFactory` produces, which is null for undecodable data.
     */
    public Bitmap decodeBitmap(byte[] data) {
        if (data.length != 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    public void saveAvatar() {
        // The name is the MD5 of `imageBytes` plus ".png" inside the app's folder on external
        // storage, so it depends only on the image content.
        savedPath = CommonUtils.getExternalStoragePath() + "/1浮云助手/" + CommonUtils.md5Bytes(imageBytes) + ".png";
        // The directory is ensured only when the target file is absent; an existing file implies
        // the folder already exists.
        if (!(new File(savedPath).exists())) {
            CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath() + "/1浮云助手/");
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(savedPath);
            fileOutputStream.write(imageBytes);
            fileOutputStream.close();
            Toast.makeText(context, "头像保存成功", Toast.LENGTH_SHORT).show();
            // The scan broadcast makes the new file visible to gallery apps.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(savedPath))));
            dialog.dismiss();
        } catch (Exception e) {
            Toast.makeText(context, "头像保存失败！", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

}
