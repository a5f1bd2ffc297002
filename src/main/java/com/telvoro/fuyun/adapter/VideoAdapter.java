/*
 * Shows local video files in a GridView with one thumbnail per item, and handles tap, long-press
 * and delete on the grid itself. A tap opens VideoAvatarDialog. A long-press shows that cell's
 * delete overlay, which is tracked by selectedPosition and AppConfig.deleteOverlayShown and hidden
 * again by clearSelection. For each bound cell, loadThumbnail fetches a frame on a new thread
 * through loadFrame: it reuses a cached JPEG when decodeFile can read it, and otherwise grabs the
 * frame with MediaMetadataRetriever and writes it with saveBitmap.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.PagingInfo;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.view.VideoAvatarDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private GridView grid;
    /**
     * Shown, with the grid hidden, once a delete leaves no items.
     */
    private LinearLayout emptyView;
    private List<PagingInfo> items;
    private Animation showAnimation;
    private Animation hideAnimation;
    //记录添加过的文件路径
    private List<String> addedPaths = new ArrayList<>();
    /**
     * -1 means no delete overlay is shown. AppConfig.deleteOverlayShown is set true when an overlay
     * opens and false when it closes or a delete succeeds.
     */
    private int selectedPosition = -1;

    public VideoAdapter(Context context, GridView grid, LinearLayout emptyView) {
        this.context = context;
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.grid = grid;
        this.emptyView = emptyView;
        //加载视频删除显示动画
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.r);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.s);
        //设置item短按监听
        this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The item's name and url hold the path and the name passed to addVideo, in that
                // order.
                new VideoAvatarDialog().show(context, items.get(position).name, items.get(position).url, items.get(position).total);
            }
        });
        //设置item长按监听，显示删除按钮
        this.grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                //先隐藏已经显示的删除按钮
                if (selectedPosition != -1 && grid.getChildAt(selectedPosition - grid.getFirstVisiblePosition()) != null) {
                    // getChildAt indexes the children currently on screen, so the position is taken
                    // relative to the first visible one.
                    RelativeLayout overlay = (RelativeLayout) grid.getChildAt(selectedPosition - grid.getFirstVisiblePosition()).findViewById(R.id.bq);
                    // Reached only while the old row is on screen; if it has scrolled off,
                    // getChildAt returns null and only the new overlay is shown. When that old row
                    // is bound again, getView keeps its overlay hidden because it shows one only
                    // at selectedPosition.
                    overlay.setVisibility(View.GONE);
                    overlay.startAnimation(hideAnimation);
                }
                //设置当前item的删除按钮显示
                RelativeLayout overlay = (RelativeLayout) view.findViewById(R.id.bq);
                overlay.setVisibility(View.VISIBLE);
                overlay.startAnimation(showAnimation);
                selectedPosition = position;
                AppConfig.deleteOverlayShown = true;
                // Returning true consumes the long press, so the item-click listener does not also
                // open the dialog.
                return true;
            }
        });
    }

    public void addVideo(String path, String name, int frameTime, int total) {
        if (items == null)
            items = new ArrayList<>();
        // A name already recorded is ignored. frameTime is stored in page, which getView later
        // passes to loadThumbnail.
        if (!addedPaths.contains(name)) {
            PagingInfo item = new PagingInfo();
            // path is stored in name and the name argument in url, and the duplicate check and
            // addedPaths both use the name argument.
            item.name = path;
            item.url = name;
            item.page = frameTime;
            item.total = total;
            items.add(item);
            addedPaths.add(name);
            notifyDataSetChanged();
        }
    }

    /**
     * 隐藏删除按钮
     **/
    public void clearSelection() {
        // With nothing selected the index is negative, getChildAt returns null, and only the state
        // below is reset; the same happens when the selected row is off screen.
        View view = grid.getChildAt(selectedPosition - grid.getFirstVisiblePosition());
        if (view != null) {
            RelativeLayout overlay = (RelativeLayout) view.findViewById(R.id.bq);
            overlay.setVisibility(View.GONE);
            overlay.startAnimation(hideAnimation);
        }
        selectedPosition = -1;
        AppConfig.deleteOverlayShown = false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup group) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.c8, null);
            holder.thumbnail = (ImageView) view.findViewById(R.id.d2);
            holder.overlay = (RelativeLayout) view.findViewById(R.id.bq);
            holder.deleteButton = (Button) view.findViewById(R.id.bp);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        //设置标签，用于截图加载完成后校验
        holder.thumbnail.setTag(items.get(position).name);
        //先显示默认图片
        holder.thumbnail.setImageResource(R.drawable.fc);
        // Set on every bind because a recycled cell may still show the overlay of the position it
        // held before.
        holder.overlay.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        //开线程加载视频截图
        loadThumbnail(holder.thumbnail, items.get(position).name, items.get(position).url, items.get(position).page);
        // holder is assigned in two branches, so it is not effectively final, and the listener
        // needs this final copy.
        final ViewHolder finalHolder = holder;
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file is deleted first. Only on success are the item, its addedPaths entry
                // and the overlay state dropped; on failure everything stays and a toast is shown.
                if (CommonUtils.deleteFile(items.get(position).name)) {
                    //更新数据集
                    items.remove(position);
                    notifyDataSetChanged();
                    //去掉已记录过的文件路径
                    for (int i = 0; i < addedPaths.size(); i++) {
                        // Compares against the addedPaths entry at index selectedPosition, and
                        // removes the first equal entry so that name can be added again.
                        if (addedPaths.get(i).equals(addedPaths.get(selectedPosition))) {
                            addedPaths.remove(i);
                            break;
                        }
                    }
                    // Later items have shifted down after the removal, so the old index would now
                    // point at another video and the selection is cleared.
                    selectedPosition = -1;
                    finalHolder.overlay.setVisibility(View.GONE);
                    AppConfig.deleteOverlayShown = false;
                    //如果删除的是最后一个，则显示空布局
                    if (items.size() < 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        grid.setVisibility(View.GONE);
                    }
                } else
                    Toast.makeText(context, "删除视频失败", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * 开线程获取视频缩略图
     **/
    private void loadThumbnail(final ImageView thumbnail, final String name, final String url, final int frameTime) {
        //回调函数，用于更新UI
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The Handler was created with no arguments on the thread running getView, the
                // main thread, so this runs there and may touch the ImageView.
                if (msg.what == 1) {
                    Bitmap b = (Bitmap) msg.obj;
                    // The tag guard drops stale frames: if the cell was rebound to item B before
                    // item A's frame arrived, the tag is B's name and A's bitmap is not set.
                    if (thumbnail != null && name != null && name.equals(thumbnail.getTag()))
                        thumbnail.setImageBitmap(b);
                }
            }
        };
        //定义更新任务
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    //防异常
                    if (name != null) {
                        // The item's name (the path) goes in as loadFrame's url and its url as
                        // loadFrame's name, so the retriever reads the path and the other value
                        // keys the cache file.
                        Bitmap frame = loadFrame(name, 480, 480, url, frameTime);
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = frame;
                        handler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    // On failure no message is sent, so the cell keeps the default image set in
                    // getView.
                    ex.printStackTrace();
                }
            }
        };
        //启动更新线程
        new Thread(task).start();
    }

    /**
     * 使用MediaMetadataRetriever获取指定时间的视频截图，内部调用saveBitmap（）和decodeFile（）
     **/
    private Bitmap loadFrame(String url, int width, int height, String name, int frameTime) throws IOException {
        Bitmap frame = null;
        //判断是否有缓存，没有再创建
        File cacheFile = new File(CommonUtils.getAppFilesDir() + "cache/" + name + ".ylt");
        if (cacheFile.exists() && decodeFile(CommonUtils.getAppFilesDir() + "cache/" + name + ".ylt") != null)
            frame = decodeFile(CommonUtils.getAppFilesDir() + "cache/" + name + ".ylt");
        else { // 创建缩略图
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // On API 14 and up the overload taking a header map is used, with an empty map.
                if (Build.VERSION.SDK_INT >= 14)
                    retriever.setDataSource(url, new HashMap<String, String>());
                else
                    retriever.setDataSource(url);
                // 取得指定帧的图像，一般第一帧为缩略图，另外frameTime单位为微秒
                frame = retriever.getFrameAtTime(frameTime);
            } catch (IllegalArgumentException ex) {
            } catch (RuntimeException ex) {
            } finally {
                // release runs even when setDataSource or getFrameAtTime failed; such a failure
                // leaves frame null, and exceptions from release are ignored as well.
                try {
                    retriever.release();
                } catch (RuntimeException ex) {
                }
            }
            //保存至SDCard
            saveBitmap(CommonUtils.getAppFilesDir() + "cache/" + name + ".ylt", frame);
        }
        // frame may be null when extraction failed. saveBitmap then fails on compress inside its
        // own try, and the file it opened may be left empty, which the cache check above treats as
        // a miss next time.
        return frame;
    }

    /**
     * 读取文件到byte[]，再转bitmap
     **/
    public Bitmap decodeFile(String path) {
        // Reads the file into a buffer sized by available() with one read call, then decodes it. A
        // missing file, an empty file, or bytes BitmapFactory cannot decode all give null.
        byte[] image = null;
        Bitmap bmp = null;
        try {
            //读文件到byte[]
            FileInputStream is = new FileInputStream(path);
            image = new byte[is.available()];
            is.read(image);
            try {
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            image = null;
            ex.printStackTrace();
        }
        //转Bitmap
        if (image != null && image.length != 0)
            bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
        return bmp;
    }

    /**
     * 保存Bitmap到指定地址
     **/
    public void saveBitmap(String path, Bitmap bitmap) {
        //文件夹不存在，自动创建
        if (!new File(CommonUtils.getExternalStoragePath() + "/Android/data/com.telvoro.fuyun/cache/").exists())
            CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath() + "/Android/data/com.telvoro.fuyun/cache/");
        // Writes the bitmap to path as JPEG at quality 100; any exception, including one from a
        // null bitmap, is printed and swallowed.
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(path);
            if (fos != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    class ViewHolder {
        ImageView thumbnail;
        RelativeLayout overlay;
        Button deleteButton;
    }
}
