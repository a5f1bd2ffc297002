/*
 * Shows a single drawable over the whole window, taken from the "images" int extra with
 * R.drawable.h4 as the default. It closes on a tap on the image or its surrounding layout, or on
 * the back key. Every close path calls finish and then overridePendingTransition(0, 0), so the
 * window disappears without an exit animation.
 */
package com.telvoro.fuyun;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 显示传入图片的悬浮窗体，点击或按返回键即关闭
 */
public class Window_suspension extends Activity implements View.OnClickListener{
    private ImageView imageView;
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d0);

        imageView=(ImageView)findViewById(R.id.dg);
        rootLayout=(LinearLayout) findViewById(R.id.e1);
        imageView.setOnClickListener(this);
        rootLayout.setOnClickListener(this);

        Intent intent=getIntent();
        int tag=intent.getIntExtra("images",R.drawable.h4);
        imageView.setImageResource(tag);

        // From API 19 on, both system bars are made translucent so the layout can extend behind
        // them; older versions keep the default bars.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dg:
                finish();
                overridePendingTransition(0,0);
                break;
            case R.id.e1:
                finish();
                overridePendingTransition(0,0);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(0,0);
            // Returns before reaching super.onKeyDown, so the default back handling does not also
            // run after this finish.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
