package com.telvoro.fuyun;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

/**
 * 内置网页窗体
 */
public class Window_web extends Activity implements View.OnClickListener {
    private WebView webView;
    private TextView statusBarView, titleText;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_web);

        statusBarView = (TextView) findViewById(R.id.kj);
        titleText = (TextView) findViewById(R.id.ak);
        backButton = (ImageView) findViewById(R.id.c8);
        webView = (WebView) findViewById(R.id.web_view);

        // fuyunapp://PointToPage/?url=...&name=... carries its own page; otherwise the caller set
        // webUrl and webTitle before starting this screen.
        String url = AppConfig.webUrl;
        String name = AppConfig.webTitle;
        Uri data = getIntent().getData();
        if (data != null && "fuyunapp".equals(data.getScheme())) {
            url = data.getQueryParameter("url");
            name = data.getQueryParameter("name");
        }

        titleText.setText(name);
        backButton.setOnClickListener(this);

        CommonUtils.applyStatusBarStyle(this,
                statusBarView, getString(R.string.b8), getString(R.string.b7));

        MiStatInterface.recordPageStart(this, "网页");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Links open inside this page, so Back can return through them.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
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
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
