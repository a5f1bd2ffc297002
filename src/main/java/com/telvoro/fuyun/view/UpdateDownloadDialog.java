/*
 * Downloads an update APK with FileDownloader as soon as the object is constructed, showing status
 * text, a percent label and a progress bar in a separate non-cancelable AlertDialog. The class
 * extends Dialog, but what appears on screen is the inner AlertDialog, and dismiss() is redirected
 * to it, so every callback that closes "this" closes that window. On success the file at apkPath
 * goes to CommonUtils.installApk; on error a MessageDialog offers a browser download or exits the
 * app.
 */
package com.telvoro.fuyun.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

public class UpdateDownloadDialog extends Dialog {
    private Context context;
    private AlertDialog dialog;
    private TextView statusText;
    private TextView percentText;
    private ProgressBar progressBar;
    /**
     * A fixed target path under the app files directory; every run writes to the same file.
     */
    private String apkPath = CommonUtils.getAppFilesDir() + "cache/app.apk";

    /**
     * Building the object shows the dialog and starts the download, so there is no separate show
     * step.
     */
    public UpdateDownloadDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        Window w = dialog.getWindow();
        // Clearing both flags lets the window take focus and interact with the input method.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        w.setContentView(R.layout.c7);

        statusText = (TextView) w.findViewById(R.id.gc);
        percentText = (TextView) w.findViewById(R.id.ib);
        progressBar = (ProgressBar) w.findViewById(R.id.g_);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // 设置黑暗度
        lp.dimAmount = 0.8f;

        // Changes to lp, including the gravity set through the same attributes object, take effect
        // only once written back here.
        dialog.getWindow().setAttributes(lp);
        FileDownloader.setup(context);
        startDownload();
    }

    public void startDownload() {

        FileDownloader.setup(context);
        statusText.setText("正在下载新版本....");
        // AppConfig.userKey serves as the download URL here and again in the browser fallback.
        download(AppConfig.userKey, apkPath);
    }

    public void download(String url, String path) {
        // setForceReDownload(true) makes FileDownloader fetch the file again even if one already
        // exists at the path.
        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int i, int i2) {
                        statusText.setText("连接服务器..");
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String s, boolean b, int i, int i2) {
                        statusText.setText("正在下载新版本...0KB/0KB");
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int i, int i2) {
                        // i is the bytes received so far and i2 the total; the double cast comes
                        // before the division so the result is not truncated. For example, 512000
                        // of 1024000 gives 50.0, shown as 50% and 500KB/1000KB.
                        double d = (double) i / i2 * 100;
                        int progress = (int) d;
                        statusText.setText("正在下载新版本..." + i / 1024 + "KB/" + i2 / 1024 + "KB");
                        percentText.setText(progress + "%");
                        // The bar always uses a 0–100 scale because progress is already a
                        // percentage.
                        progressBar.setMax(100);
                        progressBar.setProgress(progress);
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {

                    }

                    @Override
                    protected void retry(BaseDownloadTask task, Throwable throwable, int i, int i2) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Toast.makeText(context, "新版本下载完成，点击安装", Toast.LENGTH_LONG).show();
                        // The install is started before the dialog closes; the toast stays visible
                        // on its own timer.
                        CommonUtils.installApk(context, apkPath);
                        UpdateDownloadDialog.this.dismiss();
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int i, int i2) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable throwable) {
                        final MessageDialog messageDialog = new MessageDialog(context);
                        messageDialog.setTitle("下载出错");
                        messageDialog.setMessage("由于网络问题，文件下载失败。\n点击确定转为浏览器下载");
                        // The fallback dialog cannot be cancelled, so the user must choose:
                        // positive opens the same URL in a browser through ACTION_VIEW, and
                        // negative ends the process.
                        messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onPositiveClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                Toast.makeText(context, "请使用手机浏览器打开下载新版本", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(AppConfig.userKey);
                                intent.setData(content_url);
                                context.startActivity(intent);
                            }

                            @Override
                            public void onNegativeClick(Button button, AlertDialog dialog) {
                                dialog.dismiss();
                                System.exit(0);
                                System.gc();
                            }
                        });
                        // The progress dialog closes right after the fallback dialog is shown,
                        // leaving only the choice on screen.
                        UpdateDownloadDialog.this.dismiss();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }
                }).start();
    }

    @Override
    public void dismiss() {
        // Overridden so that calls on this object close the AlertDialog that is actually on
        // screen.
        dialog.dismiss();
    }
}
