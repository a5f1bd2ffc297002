package com.telvoro.fuyun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvoro.fuyun.util.AppConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's answer to a sign-in or share request and leaves it where the resumed screen
 * reads it: the sign-in code in AppConfig.wechatCode, a successful share as AppConfig.wechatShareDone.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.wxApi == null) {
            AppConfig.wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wechatAppId, true);
        }
        // Not a WeChat answer: nothing will call back, so close at once.
        if (!AppConfig.wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!AppConfig.wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (resp instanceof SendAuth.Resp) {
                AppConfig.wechatCode = ((SendAuth.Resp) resp).code;
            } else if (resp instanceof SendMessageToWX.Resp) {
                AppConfig.wechatShareDone = true;
            }
        }
        finish();
    }
}
