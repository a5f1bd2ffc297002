/*
 * Shows the signed-in user's profile as a 13-row list and lets the user change gender, open the
 * level page, bind or unbind QQ and WeChat, or log out. Row clicks and dialog buttons build signed
 * GET URLs and pass them to sendRequest, which stores the reply text in responseBody and posts an
 * empty message whose what code names the operation. The handler parses that text with Gson
 * according to the code, updates the AppConfig globals and the matching adapter rows, and reports
 * the result with a toast or dialog. WeChat binding takes two round trips: onResume finds an
 * authorization code in AppConfig.wechatCode, code 4 trades it for an openid and refresh token,
 * and bindWeixin then sends code 5. QQ binding runs through qqLoginListener, which calls bindQq
 * once the login result carries an openid.
 */
package com.telvoro.fuyun;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.jsonData.Third_party_Login;
import com.telvoro.fuyun.jsonData.bangdData;
import com.telvoro.fuyun.jsonData.msgData;
import com.telvoro.fuyun.jsonData.setUserData;
import com.telvoro.fuyun.jsonData.wxLoginData;
import com.telvoro.fuyun.userlevel.UserLevelAdapter;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.ChoiceDialog;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;

/**
 * Row indices used by the click listener and by setItemValue follow the order built in
 * initInfoList: 2 nickname, 4 gender, 6 level, 8 registration time, 10 QQ, 12 WeChat, with odd
 * indices as separator rows.
 */
public class Window_userData extends Activity implements View.OnClickListener {
	private TextView statusBarView;
	private TextView nicknameText;
	private ImageView backButton;
	private ListView listView;
	private UserLevelAdapter adapter;
	private Button logoutButton;
	private View navBarSpacer;

	/**
	 * Proxy.NO_PROXY makes every request from this client connect directly, ignoring any system
	 * proxy setting.
	 */
	private OkHttpClient client = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
	private funNa nativeKeys = new funNa();
	private Gson gson = new Gson();
	private Tencent mTencent;
	private String setSex;
	/**
	 * Shared by every request path; the handler, the QQ listener's error and cancel callbacks, and
	 * onResume all dismiss it.
	 */
	private LoadingDialog pDialog = new LoadingDialog();
	/**
	 * Written on the OkHttp callback thread and read by the handler, so it holds only the most
	 * recent reply text.
	 */
	private String responseBody;

	/**
	 * Created during activity construction, so it is bound to the main thread's looper and can
	 * touch views. Codes: 1 gender, 2 QQ bind, 3 QQ unbind, 4 WeChat token exchange, 5 WeChat
	 * bind, 6 WeChat unbind.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Every reply, including a parse failure, ends the loading dialog before any result UI
			// is shown.
			if (pDialog != null) {
				pDialog.dismiss();
			}
			setUserData setData = new setUserData();
			bangdData bfr = new bangdData();
			msgData getmsg = new msgData();
			switch (msg.what) {
				case 1:
					try {
						setData = gson.fromJson(responseBody, setUserData.class);
						// A body that parses to null or lacks msg is sent down the same catch path
						// as malformed JSON, so the later msg.equals call never sees null.
						if (setData == null || setData.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception err) {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage("网络好像不太通畅，修改性别失败，请稍后重试一次");
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
						break;
					}
					// The server reports success as the string "true" in msg; nr carries the text
					// shown to the user in both branches.
					if (setData.msg.equals("true")) {
						// setSex still holds the choice made in showGenderDialog. It is written to
						// AppConfig.pushChannelId because initInfoList reads row 4 from that
						// field.
						AppConfig.pushChannelId = setSex;
						adapter.setItemValue(4, setSex);
						Toast.makeText(Window_userData.this, setData.nr, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(Window_userData.this, setData.nr, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case 2:
					try {
						bfr = gson.fromJson(responseBody, bangdData.class);
						if (bfr == null || bfr.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception err) {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage("网络好像不太通畅，绑定账号失败，请稍后重试一次");
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
						break;
					}
					if (bfr.msg.equals("true")) {
						// setname and settx equal to "1" tell the client to adopt the server's
						// nickname and avatar. The nickname goes to the title, row 2 and
						// AppConfig.shareText together.
						if (bfr.setname.equals("1")) {
							AppConfig.shareText = bfr.nickname;
							nicknameText.setText(AppConfig.shareText);
							adapter.setItemValue(2, AppConfig.shareText);
						}
						if (bfr.settx.equals("1")) {
							AppConfig.intCounter = 1;
							AppConfig.avatarUrl = bfr.userTxUrl;
						}
						// AppConfig.deviceImei is the source of row 10 in initInfoList, so it is
						// kept equal to the row text, and the bound state survives reopening the
						// screen.
						AppConfig.deviceImei = "已绑定";
						adapter.setItemValue(10, AppConfig.deviceImei);
						Toast.makeText(Window_userData.this, bfr.nr, Toast.LENGTH_SHORT).show();
					} else {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage(bfr.nr);
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
					}
					break;
				case 3:
					try {
						getmsg = gson.fromJson(responseBody, msgData.class);
						if (getmsg == null || getmsg.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception err) {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage("网络好像不太通畅，解绑失败，请稍后重试一次");
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
						break;
					}
					if (getmsg.msg.equals("true")) {
						Toast.makeText(Window_userData.this, getmsg.nr, Toast.LENGTH_SHORT).show();
						// The stored QQ credentials are overwritten with "0" rather than deleted.
						CommonUtils.writeInternalFile(Window_userData.this, "0", "qq_openid");
						CommonUtils.writeInternalFile(Window_userData.this, "0", "qq_access_token");
						// When the current session itself came from QQ login, removing the binding
						// ends it: the token is cleared, the logged-in flag is dropped, and the
						// screen closes.
						if (CommonUtils.readInternalFile(Window_userData.this, "logintype").equals("tencent")) {
							AppConfig.loginToken = "";
							AppConfig.isLoggedIn = false;
							Window_userData.this.finish();
						}
						// Runs even after finish() above; the row and AppConfig.deviceImei are
						// reset to the "click to bind QQ" text that case 10 of the click listener
						// treats as unbound.
						adapter.setItemValue(10, "点击绑定QQ");
						AppConfig.deviceImei = "点击绑定QQ";
					} else {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage(getmsg.nr);
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
					}
					break;
				case 4:
					// Only a null result is rejected here; the WeChat token reply is not checked
					// for a msg field.
					wxLoginData wxbfr;
					try {
						wxbfr = gson.fromJson(responseBody, wxLoginData.class);
						if (wxbfr == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception err) {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage("网络好像不太通畅，绑定失败，请稍后重试一次");
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
						break;
					}
					// The refresh token and openid are parked in AppConfig.versionTag and
					// AppConfig.qqLoginKey, where bindWeixin reads them back.
					AppConfig.versionTag = wxbfr.refresh_token;
					AppConfig.qqLoginKey = wxbfr.openid;
					// Clearing the code stops the next onResume from exchanging the same code
					// again.
					AppConfig.wechatCode = null;
					bindWeixin();
					break;
				// Same handling as case 2, but it targets row 12 and AppConfig.deviceModel, the
				// WeChat row's source in initInfoList.
				case 5:
					try {
						bfr = gson.fromJson(responseBody, bangdData.class);
						if (bfr == null || bfr.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception err) {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage("网络好像不太通畅，绑定账号失败，请稍后重试一次");
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
						break;
					}
					if (bfr.msg.equals("true")) {
						if (bfr.setname.equals("1")) {
							AppConfig.shareText = bfr.nickname;
							nicknameText.setText(AppConfig.shareText);
							adapter.setItemValue(2, AppConfig.shareText);
						}
						if (bfr.settx.equals("1")) {
							AppConfig.intCounter = 1;
							AppConfig.avatarUrl = bfr.userTxUrl;
						}
						AppConfig.deviceModel = "已绑定";
						adapter.setItemValue(12, AppConfig.deviceModel);
						Toast.makeText(Window_userData.this, bfr.nr, Toast.LENGTH_SHORT).show();
					} else {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage(bfr.nr);
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
					}
					break;
				case 6:
					try {
						getmsg = gson.fromJson(responseBody, msgData.class);
						if (getmsg == null || getmsg.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception err) {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage("网络好像不太通畅，解绑失败，请稍后重试一次");
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
						break;
					}
					// Mirrors case 3 for WeChat: stored wx credentials become "0", a WeChat-based
					// session is ended, and row 12 returns to its unbound text.
					if (getmsg.msg.equals("true")) {
						Toast.makeText(Window_userData.this, getmsg.nr, Toast.LENGTH_SHORT).show();
						CommonUtils.writeInternalFile(Window_userData.this, "0", "wx_openid");
						CommonUtils.writeInternalFile(Window_userData.this, "0", "wx_refresh_token");
						if (CommonUtils.readInternalFile(Window_userData.this, "logintype").equals("weixin")) {
							AppConfig.loginToken = "";
							AppConfig.isLoggedIn = false;
							Window_userData.this.finish();
						}
						adapter.setItemValue(12, "点击绑定微信");
						AppConfig.deviceModel = "点击绑定微信";
					} else {
						MessageDialog messageDialog = new MessageDialog(Window_userData.this);
						messageDialog.setNegativeText(null);
						messageDialog.setMessage(getmsg.nr);
						messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
					}
					break;
			}
			// Returning false lets Handler.handleMessage run afterwards, which does nothing for a
			// plain Handler.
			return false;
		}
	});
	private String urlLoginToGetData;

	/**
	 * QQ登录的回调，登录成功后用返回的openid和access_token绑定当前账号
	 */
	IUiListener qqLoginListener = new IUiListener() {
		/**
		 * 当登录成功之后回调的方法
		 */
		@Override
		public void onComplete(Object response){
			Third_party_Login getQQ;
			getQQ = gson.fromJson(response.toString(), Third_party_Login.class);
			// A QQ result without an openid is treated as a failed bind and shown as a network
			// error; the loading dialog opened in case 10 stays up.
			if (getQQ.openid == null) {
				MessageDialog messageDialog = new MessageDialog(Window_userData.this);
				messageDialog.setNegativeText(null);
				messageDialog.setMessage("网络好像不太通畅，绑定账号失败，请稍后重试一次");
				messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
					@Override
					public void onPositiveClick(Button button, AlertDialog dialog) {
						dialog.dismiss();
					}
					@Override
					public void onNegativeClick(Button button, AlertDialog dialog) {
						dialog.dismiss();
					}
				});
			} else {
				//保存QQ登录参数
				AppConfig.osVersion = getQQ.openid;
				// The openid goes to AppConfig.osVersion and the access token to
				// AppConfig.channelName; bindQq reads exactly these two fields, so they must be
				// set before it is called.
				AppConfig.channelName = getQQ.access_token;
				bindQq();
			}
		}
		/**
		 * 登录失败回调的方法
		 */
		@Override
		public void onError(UiError error){
			// Failure and cancel only close the loading dialog; the QQ row keeps its unbound text.
			pDialog.dismiss();
		}
		/**
		 * 登录取消回调的方法
		 */
		@Override
		public void onCancel(){
			pDialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be looked up before the adapter, the listeners and initInfoList use them.
		setContentView(R.layout.ap);
		statusBarView = (TextView) findViewById(R.id.kj);
		nicknameText = (TextView) findViewById(R.id.ak);
		backButton = (ImageView) findViewById(R.id.c8);
		listView = (ListView) findViewById(R.id.ee);
		logoutButton = (Button) findViewById(R.id.at);
		navBarSpacer = findViewById(R.id.fh);

		//申请QQ API
		mTencent = Tencent.createInstance(AppConfig.qqAppId,Window_userData.this);
		//加载自定义列表适配器
		adapter = new UserLevelAdapter(Window_userData.this,listView);
		listView.setAdapter(adapter);
		backButton.setOnClickListener(Window_userData.this);
		logoutButton.setOnClickListener(Window_userData.this);
		nicknameText.setText(AppConfig.shareText);
		//启用状态栏着色功能
		CommonUtils.applyStatusBarStyle(Window_userData.this, statusBarView,
				getString(R.string.b8), getString(R.string.b7));
		//页面统计
		com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(this, "个人资料");
		// Only positions 2, 4, 6, 10 and 12 react; taps on ID, registration time and separator
		// rows fall through the switch.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				intent=new Intent();
				// The login type is read once per tap and decides which confirmation text the
				// unbind dialogs show.
				String logintype = CommonUtils.readInternalFile(Window_userData.this,"logintype");
				switch (position){
					case 2:
						intent.setClass(Window_userData.this,Window_setName.class);
						startActivity(intent);
					break;
					case 4:
						showGenderDialog();
						break;
					case 6:
						// Window_web takes its address and title from these AppConfig fields, so
						// both are set before the activity starts. The current login token is
						// passed as a query parameter.
						AppConfig.webUrl = AppConfig.apiBaseUrl+"html/user_grade.php?token=" + AppConfig.loginToken;
						AppConfig.webTitle = "我的等级";
						//跳转
						intent.setClass(Window_userData.this,Window_web.class);
						startActivity(intent);
						break;
					case 10:
						// The row text alone decides the action: "已绑定" (bound) offers unbinding,
						// and any other text starts a QQ login, whose result arrives through
						// onActivityResult and qqLoginListener.
						if ( adapter.getItemValue(10).equals("已绑定") ){
							// If the session came from QQ login, the warning says the user will
							// have to log in again; case 3 of the handler then finishes the
							// screen.
							if( logintype.equals("tencent") ){
								MessageDialog messageDialog = new MessageDialog(Window_userData.this);
								messageDialog.setNegativeText("取消");
								messageDialog.setPositiveText("确定解绑");
								messageDialog.setMessage("你当前正使用QQ快捷登录，解绑QQ后需要使用浮云账号重新登录？");
								messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
									@Override
									public void onPositiveClick(Button button, AlertDialog dialog) {
										dialog.dismiss();
										unbindThirdParty("tencent",3);
									}
									@Override
									public void onNegativeClick(Button button, AlertDialog dialog) {
										dialog.dismiss();
									}
								});
							}else{
								MessageDialog messageDialog = new MessageDialog(Window_userData.this);
								messageDialog.setNegativeText("取消");
								messageDialog.setPositiveText("确定解绑");
								messageDialog.setMessage("解绑QQ后将无法使用QQ快捷登录？");
								messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
									@Override
									public void onPositiveClick(Button button, AlertDialog dialog) {
										dialog.dismiss();
										unbindThirdParty("tencent",3);
									}
									@Override
									public void onNegativeClick(Button button, AlertDialog dialog) {
										dialog.dismiss();
									}
								});
							}
						}else{
							// The loading dialog stays up until qqLoginListener's failure or
							// cancel callback, or the handler after bindQq, dismisses it.
							pDialog.show(Window_userData.this,false,true);
							mTencent.login(Window_userData.this, "all", qqLoginListener);
						}
						break;
					case 12:
						if ( adapter.getItemValue(12).equals("已绑定") ) {
							if( logintype.equals("weixin") ){
								MessageDialog messageDialog = new MessageDialog(Window_userData.this);
								messageDialog.setNegativeText("取消");
								messageDialog.setPositiveText("确定解绑");
								messageDialog.setMessage("你当前正使用微信快捷登录，解绑微信后需要使用浮云账号重新登录？");
								messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
									@Override
									public void onPositiveClick(Button button, AlertDialog dialog) {
										dialog.dismiss();
										unbindThirdParty("weixin",6);
									}
									@Override
									public void onNegativeClick(Button button, AlertDialog dialog) {
										dialog.dismiss();
									}
								});
							}else{
								MessageDialog messageDialog = new MessageDialog(Window_userData.this);
								messageDialog.setNegativeText("取消");
								messageDialog.setPositiveText("确定解绑");
								messageDialog.setMessage("解绑微信后将无法使用微信快捷登录？");
								messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
									@Override
									public void onPositiveClick(Button button, AlertDialog dialog) {
										dialog.dismiss();
										unbindThirdParty("weixin",6);
									}
									@Override
									public void onNegativeClick(Button button, AlertDialog dialog) {
										dialog.dismiss();
									}
								});
							}
						} else {
							pDialog.show(Window_userData.this,false,true);
							SendAuth.Req req = new SendAuth.Req();
							req.scope = "snsapi_userinfo";
							// The WeChat result does not come back to this activity. onResume
							// picks it up through AppConfig.wechatCode.
							req.state = "wechat_sdk_demo_test";
							// The auth request is sent through the app-wide AppConfig.wxApi; if
							// the user returns without a code, onResume dismisses the loading
							// dialog shown above.
							AppConfig.wxApi.sendReq(req);
						}
						break;
					}
			}
		});
		// Runs after setAdapter so that rows added through the adapter fill the list already
		// attached.
		initInfoList();
		adjustNavBarSpacer();
	}

	/**
	 * 有导航栏时显示底部占位并设为导航栏高度
	 */
	public void adjustNavBarSpacer() {
		// Without a navigation bar the spacer keeps the visibility set in the layout.
		if (CommonUtils.hasNavigationBar(this)) {
			navBarSpacer.setVisibility(View.VISIBLE);
			// The cast requires the spacer's parent in layout ap to be a LinearLayout; any other
			// parent throws ClassCastException here.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) navBarSpacer
					.getLayoutParams();
			layoutParams.height = CommonUtils.getNavigationBarHeight(this);
			navBarSpacer.setLayoutParams(layoutParams);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the page record begun with recordPageStart in onCreate.
		com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results with request code 11101 are forwarded to the Tencent SDK with
		// qqLoginListener; results with any other code are ignored.
		if (requestCode == 11101) {
			Tencent.onActivityResultData(requestCode,resultCode,data,qqLoginListener);
		}
	}

	public void unbindThirdParty(String type,int counter){
		String userid = AppConfig.userId;
		String token = AppConfig.loginToken;
		// Each signed request pairs a timestamp in seconds with a 32-character random string, and
		// both appear in the query and in the hash.
		String code = java.lang.Long.toString(CommonUtils.currentTimeSeconds());
		String auth = CommonUtils.randomCode(false, 32);
		// open is the MD5 of the action name "unbing", the type, user id, token, code and auth, in
		// that order, followed by the key from nativeKeys; the key itself is never put in the URL.
		String open = CommonUtils.md5("unbing" + type +userid+ token+ code+ auth+ nativeKeys.getUserAPIKey(this));
		urlLoginToGetData = AppConfig.apiBaseUrl+ "userapi.php";
		urlLoginToGetData = urlLoginToGetData + "?id=unbing";
		urlLoginToGetData = urlLoginToGetData + "&type="+type;
		urlLoginToGetData = urlLoginToGetData + "&userid="+userid;
		urlLoginToGetData = urlLoginToGetData + "&token="+token;
		urlLoginToGetData = urlLoginToGetData + "&code="+code;
		urlLoginToGetData = urlLoginToGetData + "&auth="+auth;
		urlLoginToGetData = urlLoginToGetData + "&open="+open;
		// counter becomes the handler's what code: 3 for QQ and 6 for WeChat, as passed by the row
		// click dialogs.
		pDialog.show(Window_userData.this,false,false);
		sendRequest(new Request.Builder().url(urlLoginToGetData).build(), counter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads AppConfig.shareText every time the screen returns to the front, so a nickname
		// changed while another screen was showing appears in row 2 and the title.
		adapter.setItemValue(2, AppConfig.shareText);
		nicknameText.setText(AppConfig.shareText);
		// A pending code starts the token exchange, which the handler handles as code 4 and then
		// chains into bindWeixin.
		if( AppConfig.wechatCode!=null ){
			requestWeixinAccessToken();
		}else{
			// With no code waiting, a loading dialog left open by a WeChat auth attempt is closed
			// here.
			if ( pDialog!=null ){
				pDialog.dismiss();
			}
		}
	}


	public  void requestWeixinAccessToken(){
		// A standard WeChat OAuth authorization_code exchange built from AppConfig.wechatApiUrl,
		// the app id and the pending code. No loading dialog is shown for this step.
		urlLoginToGetData=AppConfig.wechatApiUrl + "sns/oauth2/access_token?appid=" + AppConfig.wechatAppId +
				"&secret=YOUR_WECHAT_APP_SECRET&code=" + AppConfig.wechatCode + "&grant_type=authorization_code";
		sendRequest( new Request.Builder().url(urlLoginToGetData).build(), 4);
	}

	public void showGenderDialog(){
		final int[] icons = {
				R.drawable.fl,
				R.drawable.fm,
				R.drawable.fn,
		};
		final String[] genderValue = {
				"男生","女生","妖怪"
		};
		ChoiceDialog choiceDialog = new ChoiceDialog(Window_userData.this);
		// The icons and labels are paired by index, so both arrays must keep the same length and
		// order.
		choiceDialog.setItems(icons, genderValue);
		choiceDialog.show();
		choiceDialog.setOnItemChosenListener(new ChoiceDialog.OnItemChosenListener() {
			@Override
			public void onItemChosen(Dialog dialog, int which) {
				dialog.dismiss();
				// which indexes genderValue directly; for example, choosing the second item stores
				// "女生" in setSex for submitGender and for handler case 1.
				setSex = genderValue[which];
				submitGender();
			}
		});
	}

	public void submitGender(){
		String userid = AppConfig.userId;
		String token = AppConfig.loginToken;
		String greder = setSex;
		// An empty value shows an error toast and sends nothing; the loading dialog is not opened
		// on this path.
		if ( greder.length() < 1 ){
			Toast.makeText(Window_userData.this, "性别存储字段出错", Toast.LENGTH_SHORT)
					.show();
		} else {
			String code = java.lang.Long.toString(CommonUtils.currentTimeSeconds());
			String auth = CommonUtils.randomCode(false, 32);
			// The hash covers the raw gender text, and the query carries the same text
			// URL-encoded.
			String open = CommonUtils.md5("u_setuserData" + userid + token + "greder" + greder + code + auth + nativeKeys.getUserAPIKey(this));
			urlLoginToGetData = AppConfig.apiBaseUrl + "userapi.php";
			urlLoginToGetData = urlLoginToGetData + "?id=u_setuserData";
			urlLoginToGetData = urlLoginToGetData + "&userid=" + userid;
			urlLoginToGetData = urlLoginToGetData + "&token=" + token;
			urlLoginToGetData = urlLoginToGetData + "&type=greder";
			// The single-argument encode uses the platform default charset, which is UTF-8 on
			// Android, so "男生" is sent as %E7%94%B7%E7%94%9F.
			urlLoginToGetData = urlLoginToGetData + "&str=" + URLEncoder.encode(greder);
			urlLoginToGetData = urlLoginToGetData + "&code=" + code;
			urlLoginToGetData = urlLoginToGetData + "&auth=" + auth;
			urlLoginToGetData = urlLoginToGetData + "&open=" + open;
			//显示对话框
			pDialog.show(Window_userData.this, false, false);
			sendRequest(new Request.Builder().url(urlLoginToGetData).build(), 1);
		}
	}

	public void bindQq(){
		String userid = AppConfig.userId;
		String token = AppConfig.loginToken;
		String type = "tencent";
		// Reads the openid and access token that qqLoginListener stored just before calling this
		// method.
		String openid = AppConfig.osVersion;
		String access_token = AppConfig.channelName;
		String code = java.lang.Long.toString(CommonUtils.currentTimeSeconds());
		String auth = CommonUtils.randomCode(false, 32);
		// The hash order (action "binding", user id, token, type, openid, access token, code,
		// auth, key) is shared with bindWeixin; only the type and credential sources differ.
		String open = CommonUtils.md5("binding" + userid+ token+ type+ openid+ access_token+ code+ auth+ nativeKeys.getUserAPIKey(this));
		urlLoginToGetData = AppConfig.apiBaseUrl+ "userapi.php";
		urlLoginToGetData = urlLoginToGetData + "?id=binding";
		urlLoginToGetData = urlLoginToGetData + "&userid="+userid;
		urlLoginToGetData = urlLoginToGetData + "&token="+token;
		urlLoginToGetData = urlLoginToGetData + "&type="+type;
		urlLoginToGetData = urlLoginToGetData + "&openid="+openid;
		urlLoginToGetData = urlLoginToGetData + "&access_token="+access_token;
		urlLoginToGetData = urlLoginToGetData + "&code="+code;
		urlLoginToGetData = urlLoginToGetData + "&auth="+auth;
		urlLoginToGetData = urlLoginToGetData + "&open="+open;
		// No loading dialog is opened here; the one shown when the QQ row was tapped is still up
		// and is closed when code 2 arrives.
		sendRequest(new Request.Builder().url(urlLoginToGetData).build(), 2);
	}

	public void bindWeixin(){
		String userid = AppConfig.userId;
		String token = AppConfig.loginToken;
		String type = "weixin";
		// The openid and refresh token were stored by handler case 4 from the WeChat token reply.
		String openid = AppConfig.qqLoginKey;
		// The refresh token, not the short-lived access token, is what goes into the access_token
		// parameter and the hash.
		String access_token = AppConfig.versionTag;
		String code = java.lang.Long.toString(CommonUtils.currentTimeSeconds());
		String auth = CommonUtils.randomCode(false, 32);
		String open = CommonUtils.md5("binding" + userid+ token+ type+ openid+ access_token+ code+ auth+ nativeKeys.getUserAPIKey(this));
		urlLoginToGetData = AppConfig.apiBaseUrl+ "userapi.php";
		urlLoginToGetData = urlLoginToGetData + "?id=binding";
		urlLoginToGetData = urlLoginToGetData + "&userid="+userid;
		urlLoginToGetData = urlLoginToGetData + "&token="+token;
		urlLoginToGetData = urlLoginToGetData + "&type="+type;
		urlLoginToGetData = urlLoginToGetData + "&openid="+openid;
		urlLoginToGetData = urlLoginToGetData + "&access_token="+access_token;
		urlLoginToGetData = urlLoginToGetData + "&code="+code;
		urlLoginToGetData = urlLoginToGetData + "&auth="+auth;
		urlLoginToGetData = urlLoginToGetData + "&open="+open;
		// Code 5 tells the handler to update the WeChat row (12) instead of the QQ row.
		sendRequest(new Request.Builder().url(urlLoginToGetData).build(), 5);
	}

	//okhttp3请求函数
	public void sendRequest(Request request,final int cond){
		// enqueue runs the call off the main thread; both callbacks hand the result over to the
		// main thread through the handler, using cond as msg.what.
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// The failure stands in for the body, which the parser rejects as unreadable.
				responseBody = e.toString();
				handler.sendEmptyMessage(cond);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// string() reads and closes the body; the raw text is parsed later in the handler,
				// not here.
				responseBody = response.body().string();
				handler.sendEmptyMessage(cond);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Logout happens only after confirmation. It clears the session flags and token in
			// memory, not only in storage.
			case R.id.at:
				MessageDialog messageDialog = new MessageDialog(Window_userData.this);
				messageDialog.setMessage("退出登录后将无法使用浮云助手，你确定要退出吗？");
				messageDialog.show(false, false, new MessageDialog.DialogButtonListener() {
					@Override
					public void onPositiveClick(Button button, AlertDialog dialog) {
						dialog.dismiss();
						AppConfig.isLoggedIn=false;
						AppConfig.adminFlag="0";
						AppConfig.loginToken="";
						// Writing an empty password and resetting the login type to "user" means
						// the stored credentials cannot bring back a third-party session.
						CommonUtils.writeInternalFile(Window_userData.this, "", "passwd");
						CommonUtils.writeInternalFile(Window_userData.this,"user","logintype");
						// Removes the push alias tied to this user id so pushes for the account
						// stop reaching this device.
						com.xiaomi.mipush.sdk.MiPushClient.unsetAlias(Window_userData.this,AppConfig.userId,null);
						Toast.makeText(Window_userData.this, "已退出登录", Toast.LENGTH_SHORT).show();
						finish();
					}
					@Override
					public void onNegativeClick(Button button, AlertDialog dialog) {
						dialog.dismiss();
					}
				});
				break;
			case R.id.c8:
				finish();
				break;
		}
	}

	public void initInfoList(){
		// Thirteen parallel arrays describe the rows by index; every array must have the same
		// length, because the loop below indexes them all with i up to main_type.length.
		int[] main_type=new int[]{2,3,2,3,2,1,2,3,2,1,2,3,2};
		int[] icon=new int[]{R.drawable.hx,0,R.drawable.hy,0,R.drawable.hu,0,R.drawable.hv,0,R.drawable.hw,0,R.drawable.gi,0,R.drawable.i4};
		String[] main_text=new String[]{"用户ID号",null,"昵称",null,"性别",null,"用户等级",null,"注册时间",null,"绑定QQ",null,"绑定微信"};
		// Row values come from AppConfig fields, and the handler keeps those same fields in step
		// when it changes a row (pushChannelId for 4, deviceImei for 10, deviceModel for 12), so
		// reopening the screen shows the latest values.
		String[] atc_string=new String[]{AppConfig.userId,null,AppConfig.shareText,null,AppConfig.pushChannelId,null,AppConfig.updateUrl,null,AppConfig.downloadPath,null,AppConfig.deviceImei,null,AppConfig.deviceModel};
		int[] show_s=new int[]{4,0,0,0,0,0,0,0,4,0,0,0,0};
		// Rows are added in array order, which fixes the position numbers used by the click
		// listener and by setItemValue and getItemValue.
		for (int i=0;i<main_type.length;i++){
			adapter.addItem(main_type[i], icon[i],main_text[i],atc_string[i],show_s[i]);
		}
	}

}
