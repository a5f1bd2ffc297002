package com.telvoro.fuyun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.view.LoadingDialog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;

public class Window_qzonelansss extends Activity implements View.OnClickListener {
	private ImageView backButton;
	private ImageView publishButton;
	private TextView titleView;
	private TextView statusBarView;
	private EditText contentInput;
	private LoadingDialog loadingDialog = new LoadingDialog();
	private static Tencent tencentApi;
	IUiListener shareListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			loadingDialog.dismiss();
		}

		@Override
		public void onError(UiError error) {
			loadingDialog.dismiss();
		}

		@Override
		public void onCancel() {
			loadingDialog.dismiss();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Tencent.onActivityResultData(requestCode, resultCode, data, this.shareListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ak);
		statusBarView = (TextView) findViewById(R.id.kj);
		backButton = (ImageView) findViewById(R.id.c8);
		publishButton = (ImageView) findViewById(R.id.hx);
		titleView = (TextView) findViewById(R.id.ak);
		contentInput = (EditText) findViewById(R.id.c1);
		CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8), getString(R.string.b7));
		backButton.setOnClickListener(this);
		publishButton.setOnClickListener(this);
		titleView.setText("空间蓝色说说");
		MiStatInterface.recordPageStart(this, "空间蓝色说说");
		tencentApi = Tencent.createInstance(com.telvoro.fuyun.util.AppConfig.qqAppId, this);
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
			case R.id.hx:
				publishPost();
				break;
			default:
				break;
		}
	}

	public void publishPost() {
		final String content_string = contentInput.getText().toString();
		if (content_string.length() < 1) {
			Toast.makeText(getApplicationContext(), "请输入有效的说说内容", Toast.LENGTH_SHORT).show();
			return;
		}
		loadingDialog.show(this, false, true);
		tencentApi.publishToQzone(this, buildShareBundle("{uin:1475,nick:" + content_string + ",who:1}"), shareListener);
	}

	public Bundle buildShareBundle(String content) {
		Bundle params = new Bundle();
		params.putInt("req_type", 3);
		params.putString("summary", content);
		params.putStringArrayList("imageUrl", new ArrayList<>());
		return params;
	}
}
