// Stand-in for the QQ SDK's AuthActivity: a plain screen that confirms a QQ sign-in or share and returns the response.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity {
    static final String EXTRA_APP_ID = "tauth_app_id";
    static final String EXTRA_REQUEST = "tauth_request";
    static final String EXTRA_PARAMS = "tauth_params";
    static final String EXTRA_RESPONSE = "tauth_response";

    private String appId;
    private int request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appId = String.valueOf(getIntent().getStringExtra(EXTRA_APP_ID));
        request = getIntent().getIntExtra(EXTRA_REQUEST, Tencent.REQUEST_LOGIN);
        Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        TextView message = new TextView(this);
        message.setTextSize(15);
        message.setPadding(0, pad, 0, pad);
        Button confirm = new Button(this);
        Button cancel = new Button(this);
        cancel.setText("取消");

        if (request == Tencent.REQUEST_LOGIN) {
            title.setText("QQ授权登录");
            message.setText("该应用将获得你的QQ登录信息");
            confirm.setText("确认登录");
        } else {
            title.setText(request == Tencent.REQUEST_QQ_SHARE ? "分享到QQ" : "分享到QQ空间");
            message.setText(describe(params));
            confirm.setText("分享");
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        root.addView(title);
        root.addView(message);
        root.addView(confirm);
        root.addView(cancel);
        setContentView(root);
    }

    private static String describe(Bundle params) {
        StringBuilder text = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (String key : new String[]{"title", "summary", "targetUrl"}) {
            String value = params.getString(key);
            if (value != null && value.length() > 0) {
                text.append(value).append('\n');
            }
        }
        Object image = params.get("imageUrl");
        if (image instanceof String) {
            text.append(image);
        } else if (image instanceof ArrayList && !((ArrayList<?>) image).isEmpty()) {
            text.append(((ArrayList<?>) image).get(0));
        }
        return text.toString().trim();
    }

    private void confirm() {
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            if (request == Tencent.REQUEST_LOGIN) {
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                response.put("openid", hex(MessageDigest.getInstance("MD5").digest((androidId + appId).getBytes("UTF-8"))));
                response.put("access_token", accessToken());
            }
        } catch (JSONException | java.security.NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESPONSE, response.toString()));
        finish();
    }

    // One token per app id, issued on first sign-in and kept for later ones.
    private String accessToken() {
        SharedPreferences prefs = getSharedPreferences("tauth", MODE_PRIVATE);
        String token = prefs.getString("access_token_" + appId, null);
        if (token == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            token = hex(bytes);
            prefs.edit().putString("access_token_" + appId, token).apply();
        }
        return token;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format(Locale.US, "%02X", b));
        }
        return s.toString();
    }
}
