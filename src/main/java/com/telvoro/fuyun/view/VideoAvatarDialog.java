/*
 * Previews a video in a dialog that closes only through its close view. It plays a local copy from
 * the app's collect folder if one exists, otherwise it streams `videoUrl`. The action button's
 * label acts as state: while it reads the set-avatar text, a click copies the local file over
 * today's newest camera video. Any other label starts a FileDownloader download to that same path.
 * The download callbacks update the label and the `downloading` flag, which blocks closing while a
 * transfer runs, and on completion they broadcast an intent.
 */
package com.telvoro.fuyun.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayerStandard;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.Window_dynamic_teaching;
import com.telvoro.fuyun.util.CommonUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class VideoAvatarDialog {

    private AlertDialog dialog;
    private Context context;
    private Button actionButton;
    private JZVideoPlayerStandard player;
    private ImageView closeView;

    private String videoUrl;
    private String fileName;
    private String localPath;

    private int mode;
    private boolean downloading = false;

    /**
     * This one intent is reused; each completed download puts the extra "Data" = 1001 on it before
     * broadcasting.
     */
    private Intent broadcastIntent = new Intent("com.telvoro.fuyun.VIDEO_DATA_RECEIVER");

    public void show(Context cxt, String url, String name, int mode_) {
        dialog = new AlertDialog.Builder(cxt).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        context = cxt;
        mode = mode_;
        // The dim is set before `show()`. Because the dialog is not cancelable, only the close
        // view's handler can dismiss it.
        dialog.getWindow().setDimAmount(0.95f);
        dialog.show();
        dialog.getWindow().setContentView(R.layout.ca);
        player = (JZVideoPlayerStandard) dialog.getWindow().findViewById(R.id.jt);
        actionButton = (Button) dialog.getWindow().findViewById(R.id.at);
        closeView = (ImageView) dialog.getWindow().findViewById(R.id.c9);
        videoUrl = url;
        fileName = name;
        setupPlayer();
        // FileDownloader is set up with this context before any download can be started from the
        // button.
        com.liulishuo.filedownloader.FileDownloader.setup(cxt);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comparing the label text selects the action. The label holds the set-avatar text
                // only when `setupPlayer` found a local file or a download completed.
                if (actionButton.getText().toString().equals("设置QQ头像")) {
                    applyRecentCameraPhoto(CommonUtils.getAppFilesDir() + "files/collect/" + fileName + ".dynamic");
                    dialog.dismiss();
                } else {
                    startDownload();
                }
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // `downloading` is true from `startDownload` until the `completed` or `error`
               // callback runs.
               if (downloading == true) {
                   Toast.makeText(cxt, "下载任务进行中，请等待下载完毕", Toast.LENGTH_SHORT).show();
               } else {
                   dialog.dismiss();
               }
            }
        });
    }

    private void setupPlayer() {
        // `releaseAllVideos` stops any other player first. `SAVE_PROGRESS` is a static field, so
        // turning it off affects every player of this type.
        JZVideoPlayerStandard.releaseAllVideos();
        JZVideoPlayerStandard.SAVE_PROGRESS = false;
        player.fullscreenButton.setVisibility(View.GONE);
        player.totalTimeTextView.setPadding(0, 0, 40, 0);
        // When the cached thumbnail is missing or cannot be decoded, `loadBitmapFromFile` returns
        // null and the player's default thumbnail stays.
        if (loadBitmapFromFile(CommonUtils.getAppFilesDir() + "cache/" + fileName + ".ylt") != null) {
            player.thumbImageView.setImageBitmap(loadBitmapFromFile(CommonUtils.getAppFilesDir() + "cache/" + fileName + ".ylt"));
        }
        // This path is the same one `startDownload` writes and the click handler reads, so a
        // finished download is found here on the next `show`.
        if ((new File(CommonUtils.getAppFilesDir() + "files/collect/" + fileName + ".dynamic")).exists()) {
            player.setUp(CommonUtils.getAppFilesDir() + "files/collect/" + fileName + ".dynamic", 0, new Object[]{""});
            actionButton.setText("设置QQ头像");
        } else {
            player.setUp(videoUrl, 0, new Object[]{""});
        }
        player.startVideo();
        // Dismissing the dialog releases the player so playback does not continue after the dialog
        // closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                player.release();
                System.gc();
            }
        });
    }

    /**
     * Reads the file in one read into an array sized by `available()`. Any exception or an empty
     * file yields null instead of a bitmap.
     */
    public Bitmap loadBitmapFromFile(String path) {
        Bitmap bitmap = null;
        byte[] data = null;
        try {
            FileInputStream fis = new FileInputStream(path);
            data = new byte[fis.available()];
            fis.read(data);
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
        }
        if (data != null && data.length != 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }

    /**
     * A forced re-download replaces any existing file at `localPath`. The button stays disabled
     * until `completed` or `error` re-enables it.
     */
    public void startDownload() {
        localPath = CommonUtils.getAppFilesDir() + "files/collect/" + fileName + ".dynamic";
        downloadFile(videoUrl, localPath);
        actionButton.setEnabled(false);
        downloading = true;
    }

    // Overwrites today's newest camera video with the given file when it was modified
    // within the last two minutes; otherwise opens the tutorial.
    public void applyRecentCameraPhoto(String video) {
        // The comparator reverses natural string order, so the map's first key is the greatest
        // path string. That key is taken below as the newest match.
        Map<String, Long> fileMap = new TreeMap<String, Long>(
                new Comparator<String>() {
                    public int compare(String obj1, String obj2) {
                        return (compareStrings(obj1, obj2));
                    }

                    public int compareStrings(String str1, String str2) {
                        return str2.compareTo(str1);
                    }
                });
        String latest = null;
        File[] files = new File(CommonUtils.getExternalStoragePath() + "/DCIM/Camera/").listFiles();
        String year;
        String month;
        String day;
        Calendar calendar = Calendar.getInstance();
        year = Integer.toString(calendar.get(Calendar.YEAR));
        // `Calendar.MONTH` is zero-based, hence +1. A single-digit month or day gets a leading
        // zero below, so month 3 becomes "03" and matches eight-digit date stamps.
        month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        day = Integer.toString(calendar.get(Calendar.DATE));
        if ((calendar.get(Calendar.MONTH) + 1) < 10) {
            month = "0" + month;
        }
        if (calendar.get(Calendar.DATE) < 10) {
            day = "0" + day;
        }
        // `File.listFiles` returns null when the camera folder does not exist or is not a
        // directory.
        if (files == null) {
            Toast.makeText(context, "你的相册中没有任何东西，怎么弄？", Toast.LENGTH_SHORT).show();
        } else {
            for (File f : files) {
                // Both `contains` checks run on the full path, so the date stamp followed by "_"
                // and ".mp4" may appear anywhere in it.
                if (f.isFile() && f.toString().contains(year + month + day + "_") && f.toString().contains(".mp4")) {
                    fileMap.put(f.toString(), f.lastModified());
                }
            }
            Iterator<String> iterator = fileMap.keySet().iterator();
            if (iterator.hasNext()) {
                latest = iterator.next();
            }
            //遍历结束
            final MessageDialog dialog = new MessageDialog(context);
            dialog.setNegativeText("观看教程");
            dialog.setMessage("需要查看设置教程，还是直接设置QQ头像？");
            // `lastModified` is in milliseconds, so it is divided by 1000 to match seconds. A
            // video modified 90 s ago gives 90 ≤ 120 and is overwritten; one modified 150 s ago
            // opens the tutorial instead.
            if ((latest != null) && (CommonUtils.currentTimeSeconds() - (fileMap.get(latest) / 1000) <= 120)) {
                try {
                    // If `readFileBytes` returns null, the write throws, and that failure reaches
                    // the same catch and its toast.
                    writeFileBytes(latest, readFileBytes(video));
                    Toast.makeText(context, "头像设置成功，请切换到QQ点击\"使用\"\n(不支持多开的QQ程序)", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(context, "替换头像失败，请重试或到社区反馈问题", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Taken when no matching video exists today or the newest one is older than 120
                // seconds.
                Intent intent = new Intent();
                intent.setClass(context, Window_dynamic_teaching.class);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Returns null when the file cannot be opened or read; otherwise returns a buffer sized by
     * `available()`.
     */
    public byte[] readFileBytes(String path) {
        FileInputStream fis = null;
        byte[] data = null;
        try {
            fis = new FileInputStream(path);
            data = new byte[fis.available()];
            fis.read(data);
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
            return data;
        }
        try {
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Truncates and overwrites the file at `path`. Any failure, including null `data`, is rethrown
     * as a `RuntimeException`.
     */
    public void writeFileBytes(String path, byte[] data) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // the caller reports a failed write
            throw new RuntimeException(e);
        }
    }

    /**
     * The callbacks drive the button label. `progress` shows the integer percentage, so 512 of
     * 2048 bytes becomes (int)(0.25 × 100) = 25, shown as "下载中...25%".
     */
    public void downloadFile(String url, String path) {
        com.liulishuo.filedownloader.FileDownloader.getImpl().create(url).setPath(path).setForceReDownload(true).setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFar, int total) {
                actionButton.setText("连接中...");
            }

            @Override
            protected void connected(BaseDownloadTask task, String info, boolean continued, int soFar, int total) {
                actionButton.setText("连接中...");
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFar, int total) {
                actionButton.setText("下载中..." + (int)((double)soFar / (double)total * 100) + "%");
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
            }

            @Override
            protected void retry(BaseDownloadTask task, Throwable throwable, int attempts, int soFar) {
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                // Switching the label to the set-avatar text makes the next click apply the
                // downloaded file instead of downloading again.
                actionButton.setText("设置QQ头像");
                actionButton.setEnabled(true);
                Toast.makeText(context, "下载完成，已经存储到\"本地资源\"中", Toast.LENGTH_SHORT).show();
                broadcastIntent.putExtra("Data", 1001);
                context.sendBroadcast(broadcastIntent);
                downloading = false;
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFar, int total) {
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable throwable) {
                // On an error the button returns to its download label and is re-enabled, so the
                // user can retry.
                actionButton.setEnabled(true);
                actionButton.setText("下载到本地");
                Toast.makeText(context, "下载出错，请稍后再试，或到社区求助", Toast.LENGTH_SHORT).show();
                downloading = false;
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }
        }).start();
    }
}
