/*
 * Lets the user style a line of text on a DrawinView canvas and save it as a JPEG image. onCreate
 * binds the views and sends every listed click to onClick. It also paints the two colour swatches
 * and starts a 500 ms timer whose finish puts placeholder text on the canvas. onClick changes the
 * canvas background, text colour, glow colour or text size, or opens an input dialog for the text.
 * The save button shows the loading dialog and calls saveScreen, which captures the view through
 * its drawing cache, writes it with compressToJpeg and then dismisses that dialog.
 */
package com.telvoro.fuyun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.view.CircleImageView;
import com.telvoro.fuyun.view.ColorPickerDialog;
import com.telvoro.fuyun.view.DrawinView;
import com.telvoro.fuyun.view.FaqImageDialog;
import com.telvoro.fuyun.view.InputDialog;
import com.telvoro.fuyun.view.LoadingDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Window_lumine extends Activity implements View.OnClickListener {

    // 声明界面上的视图组件
    private TextView title;             // 页面标题
    private TextView title_backgroundview;  // 标题区域背景
    private ImageView back;             // 返回按钮
    private ImageView save_button;      // 保存按钮
    private RelativeLayout background;  // 整个页面背景布局
    private DrawinView drawinView;      // 自定义绘图区域视图
    private CircleImageView bg_black;   // 黑色背景选择按钮（深色主题）
    private CircleImageView bg_white;   // 白色背景选择按钮（浅色主题）
    private ImageView smallview;        // 缩小字体按钮
    private ImageView bigview;          // 放大字体按钮
    private ImageView sizepx;           // 字体大小状态图标
    /**
     * Its text doubles as the size state: onClick reads 正常, 较小 or 较大 from it to decide whether a
     * size step is allowed and which label comes next.
     */
    private TextView sizepxtv;          // 字体大小状态文字
    private TextView wzsrts;            // 提示用户可以编辑文字的提示文字
    private TextView textcolor;         // 文字颜色选择按钮
    private TextView yunguangcolor;     // 荧光（光晕/发光）颜色选择按钮
    private CountDownTimer cdt;         // 延迟设置初始文字的计时器

    /**
     * Changed only in steps of 20 by the size buttons; with the label at 正常 for 80, it moves
     * between 60, 80 and 100.
     */
    private int textSize = 80;          // 默认字体大小

    // 保存图片时显示的加载对话框
    private LoadingDialog loadingDialog = new LoadingDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);// 调用父类的 onCreate 方法
        setContentView(R.layout.ad); // 设置当前 Activity 的界面布局为 R.layout.ad 指定的 XML 文件

        // 通过 findViewById 绑定布局中的控件到代码中的变量
        title = (TextView) findViewById(R.id.ak);  // 绑定标题控件
        title_backgroundview = (TextView) findViewById(R.id.kj);  // 绑定标题栏背景
        back = (ImageView) findViewById(R.id.c8);   // 绑定返回按钮
        save_button = (ImageView) findViewById(R.id.hx);  // 绑定保存按钮
        drawinView = (DrawinView) findViewById(R.id.jx); // 绑定自定义绘图视图
        background = (RelativeLayout) findViewById(R.id.j0); // 绑定整个页面的背景布局
        bg_black = (CircleImageView) findViewById(R.id.ai);   // 绑定黑色背景按钮
        bg_white = (CircleImageView) findViewById(R.id.aj);   // 绑定白色背景按钮
        textcolor = (TextView) findViewById(R.id.ij);  // 绑定文字颜色按钮
        yunguangcolor = (TextView) findViewById(R.id.jj); // 绑定荧光颜色按钮
        smallview = (ImageView) findViewById(R.id.bl);   // 绑定缩小按钮
        bigview = (ImageView) findViewById(R.id.bk);     // 绑定放大按钮
        sizepx = (ImageView) findViewById(R.id.im);      // 绑定字体大小状态图标
        sizepxtv = (TextView) findViewById(R.id.il);    // 绑定字体大小状态文字
        wzsrts = (TextView) findViewById(R.id.in);      // 绑定用户提示文字

        // 给按钮设置点击事件监听器
        bg_black.setOnClickListener(this);
        bg_white.setOnClickListener(this);
        textcolor.setOnClickListener(this);
        yunguangcolor.setOnClickListener(this);
        smallview.setOnClickListener(this);
        bigview.setOnClickListener(this);
        sizepx.setOnClickListener(this);
        wzsrts.setOnClickListener(this);

        // 设置初始颜色状态
        setGradientColor(textcolor, "#FFFFFF"); // 设置默认文字颜色为白色
        setGradientColor(yunguangcolor, "#FF0000"); // 设置默认荧光颜色为红色

        // 应用状态栏样式
        CommonUtils.applyStatusBarStyle(this, title_backgroundview, "#212121", "#1A1A1A");

        // 进入页面时通知 SDK
        MiStatInterface.recordPageStart(this, "QQ名片背景");

        // 设置整个页面的背景颜色
        background.setBackgroundColor(Color.parseColor("#1A1A1A"));
        title.setText("QQ名片背景");

        back.setOnClickListener(this);       // 绑定返回按钮的点击事件
        save_button.setOnClickListener(this); // 绑定保存按钮的点击事件
        drawinView.setOnClickListener(this); // 绑定自定义绘图视图的点击事件

        // 延迟 500 毫秒后设置初始显示的文字
        cdt = new CountDownTimer(500L, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 不做处理
            }

            @Override
            public void onFinish() {
                // 倒计时结束后，设置初始显示的文本
                drawinView.setText("点击此处编辑文字");
            }
        };
        cdt.start();// 启动计时器
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();  // 页面暂停时通知 SDK
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The selected background swatch is marked by a 6 px padding and the other is reset to
            // zero, so only one looks selected at a time.
            case R.id.ai:  // 如果点击的是黑色背景按钮
                drawinView.setbackColor(Color.parseColor("#121212")); // 将绘图区域背景设置为黑色
                bg_white.setPadding(0, 0, 0, 0); // 取消白色按钮的填充
                bg_black.setPadding(6, 6, 6, 6); // 给黑色按钮设置填充，强调选中状态
                break;
            case R.id.aj: // 如果点击的是白色背景按钮
                drawinView.setbackColor(Color.parseColor("#FFFFFF")); // 将绘图区域背景设置为白色
                bg_white.setPadding(6, 6, 6, 6); // 给白色按钮设置填充，强调选中状态
                bg_black.setPadding(0, 0, 0, 0);  // 取消黑色按钮的填充
                break;
            // The picked colour string is parsed for the canvas and also copied onto the swatch,
            // so the swatch shows the last colour picked.
            case R.id.ij: // 如果点击的是文字颜色按钮
                new ColorPickerDialog(Window_lumine.this).show(new ColorPickerDialog.ColorPickListener() {
                    @Override
                    public void onColorPicked(String color) {
                        // 设置绘图区域的文字颜色
                        drawinView.setTextColor(Color.parseColor(color));
                        setGradientColor(textcolor, color); // 更新文字颜色按钮的颜色
                    }
                });
                break;
            case R.id.jj: // 如果点击的是荧光颜色按钮
                new ColorPickerDialog(Window_lumine.this).show(new ColorPickerDialog.ColorPickListener() {
                    @Override
                    public void onColorPicked(String color) {
                        // 设置绘图区域的荧光（发光）颜色
                        drawinView.setYguangColor(Color.parseColor(color));
                        setGradientColor(yunguangcolor, color); // 更新荧光颜色按钮的颜色
                    }
                });
                break;
            // From 正常 the text shrinks by 20 to 较小 and this button hides, since no smaller step
            // exists; from 较大 it returns to 正常. While at 较小 the button is hidden, so neither
            // branch runs. Example: 80 at 正常 becomes 60 at 较小.
            case R.id.bl: // 如果点击的是缩小按钮
                bigview.setVisibility(View.VISIBLE); // 显示放大按钮
                if (sizepxtv.getText().toString().equals("正常")) {
                    textSize -= 20; // 减小字体大小
                    drawinView.setTextSize(textSize);
                    sizepxtv.setText("较小");  // 更新字体大小文本
                    smallview.setVisibility(View.INVISIBLE); // 缩小按钮不显示
                } else if (sizepxtv.getText().toString().equals("较大")) {
                    textSize -= 20;  // 继续减小字体大小
                    drawinView.setTextSize(textSize);
                    sizepxtv.setText("正常");  // 更新字体大小文本
                }
                break;
            // Mirror of the shrink case: from 正常 the text grows by 20 to 较大 and this button hides,
            // and from 较小 it returns to 正常; e.g. 80 becomes 100. Showing the shrink button first
            // makes the step back available again.
            case R.id.bk: // 如果点击的是放大按钮
                smallview.setVisibility(View.VISIBLE); // 显示缩小按钮
                if (sizepxtv.getText().toString().equals("正常")) {
                    textSize += 20;  // 增大字体大小
                    drawinView.setTextSize(textSize);
                    sizepxtv.setText("较大");  // 更新字体大小文本
                    bigview.setVisibility(View.INVISIBLE);  // 放大按钮不显示
                } else if (sizepxtv.getText().toString().equals("较小")) {
                    textSize += 20;  // 继续增大字体大小
                    drawinView.setTextSize(textSize);
                    sizepxtv.setText("正常");  // 更新字体大小文本
                }
                break;
            // The loading dialog is shown before the save runs; saveScreen closes it at its end on
            // success or failure.
            case R.id.hx: // 如果点击的是保存按钮
                // 显示加载对话框并保存画布内容为图片
                loadingDialog.show(Window_lumine.this, true, true);
                saveScreen(drawinView);
                break;
            case R.id.c8: // 如果点击的是返回按钮
                finish();  // 关闭当前 Activity
                break;
            // Tapping the canvas opens an input dialog, and the entered text replaces what the
            // canvas shows.
            case R.id.jx: // 如果点击的是绘图区域
                // 弹出输入框让用户输入文字
                InputDialog inputDialog = new InputDialog(Window_lumine.this);
                inputDialog.showInput(new InputDialog.InputListener() {
                    @Override
                    public void onInput(String text) {
                        // 将输入的文字显示在绘图区域
                        drawinView.setText(text);
                    }
                });
                break;
        }
    }

    // 用于动态设置按钮的背景颜色
    public void setGradientColor(TextView textView, String color) {
        // Recolours the existing background drawable in place, so the swatch keeps its shape. The
        // cast throws ClassCastException if the background is not a GradientDrawable, and
        // parseColor throws IllegalArgumentException for an unparseable colour string.
        GradientDrawable drawable = (GradientDrawable) textView.getBackground();
        drawable.setColor(Color.parseColor(color));  // 设置按钮背景为选中颜色
    }

    // 保存当前画布内容为图片，并通知系统媒体库扫描
    public void saveScreen(View v) {
        // The folder is created only when missing, using the same path string that the file path
        // below is built from.
        File path = new File(CommonUtils.getExternalStoragePath() + "/1浮云助手/");
        if (!path.exists()) {
            CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath() + "/1浮云助手/");
        } // 创建目录（如果目录不存在）
        // Enabling and building the drawing cache gives a Bitmap of what the view draws; the cache
        // is turned off again after the write.
        v.setDrawingCacheEnabled(true); // 启用绘图缓存
        v.buildDrawingCache();  // 构建绘图缓存
        Bitmap bitmap = v.getDrawingCache();  // 获取图像缓存

        // The file name comes from CommonUtils.md5Bytes over the JPEG bytes, so it follows the
        // image content rather than a counter; compressToJpeg runs again to produce the bytes that
        // are written.
        String filePath = CommonUtils.getExternalStoragePath() + "/1浮云助手/" + CommonUtils.md5Bytes(compressToJpeg(bitmap) )+ ".jpg"; // 文件路径
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(compressToJpeg(bitmap));  // 将压缩的 JPEG 写入文件
            fos.close();  // 关闭文件输出流
            new FaqImageDialog(Window_lumine.this).show(R.drawable.g0); // 展示图片对话框

            // 使用系统广播更新媒体库中的文件信息
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
        } catch (Exception e) {
            Toast.makeText(Window_lumine.this, "背景图保存失败，请重试或到社区反馈", Toast.LENGTH_SHORT).show();
        }
        v.setDrawingCacheEnabled(false);  // 禁用绘图缓存
        loadingDialog.dismiss();  // 关闭加载对话框
    }

    // 将 Bitmap 图像压缩成 JPEG 格式的 byte 数组
    public static byte[] compressToJpeg(Bitmap bitmap) {
        // Quality 100 is the highest JPEG setting; the whole image is held in memory as one byte
        // array.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);  // 将图像压缩为 JPEG 格式
        return outputStream.toByteArray();  // 返回压缩后的图像数据
    }
}
