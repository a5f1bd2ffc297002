package com.telvoro.fuyun;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.util.AppState;
import com.telvoro.fuyun.util.CommonUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

/**
 * 微信抢红包: the assistant service opens red packets while the tool is on.
 */
public class Window_wx_hbbk extends Activity implements View.OnClickListener {
    private TextView statusBarView, titleText, stateText;
    private ImageView backButton;
    private Button switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_wx_hbbk);

        statusBarView = (TextView) findViewById(R.id.kj);
        titleText = (TextView) findViewById(R.id.ak);
        backButton = (ImageView) findViewById(R.id.c8);
        stateText = (TextView) findViewById(R.id.hb_state);
        switchButton = (Button) findViewById(R.id.hb_switch);

        titleText.setText("微信抢红包");
        backButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        CommonUtils.applyStatusBarStyle(this,
                statusBarView, getString(R.string.b8), getString(R.string.b7));

        MiStatInterface.recordPageStart(this, "微信抢红包");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service may have been switched off in the settings meanwhile.
        if (AppState.redPacketOn && AppState.serviceConnected != 1) {
            AppState.redPacketOn = false;
        }
        showState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.c8:
                finish();
                break;
            case R.id.hb_switch:
                if (AppState.redPacketOn) {
                    AppState.redPacketOn = false;
                } else if (Window_gifmsg.assistantReady(this)) {
                    AppState.redPacketOn = true;
                }
                showState();
                break;
        }
    }

    private void showState() {
        if (AppState.redPacketOn) {
            stateText.setText("抢红包已开启");
            switchButton.setText("关闭抢红包");
        } else {
            stateText.setText("抢红包已关闭");
            switchButton.setText("开启抢红包");
        }
    }
}
