// Stand-in for the QQ SDK's Tencent entry point: sign-in and share are confirmed on the local AuthActivity screen.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    static final int REQUEST_LOGIN = 11101;
    static final int REQUEST_QQ_SHARE = 10103;
    static final int REQUEST_QZONE_SHARE = 10104;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        start(activity, REQUEST_LOGIN, null);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        start(activity, REQUEST_QQ_SHARE, params);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        start(activity, REQUEST_QZONE_SHARE, params);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        start(activity, REQUEST_QZONE_SHARE, params);
    }

    private void start(Activity activity, int requestCode, Bundle params) {
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra(AuthActivity.EXTRA_APP_ID, appId);
        intent.putExtra(AuthActivity.EXTRA_REQUEST, requestCode);
        if (params != null) {
            intent.putExtra(AuthActivity.EXTRA_PARAMS, params);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // Hands the result of one of this SDK's own requests to the listener; other request codes are ignored.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        String response = data == null ? null : data.getStringExtra(AuthActivity.EXTRA_RESPONSE);
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), response));
        }
        return true;
    }
}
