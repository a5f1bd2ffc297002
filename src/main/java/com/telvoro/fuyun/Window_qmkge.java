package com.telvoro.fuyun;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.adapter.CommentAdapter2;
import com.telvoro.fuyun.jsonData.qmkge_home_Data;
import com.telvoro.fuyun.jsonData.qmkge_msg_Data;
import com.telvoro.fuyun.jsonData.qmkge_url_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.AppState;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.FaqImageDialog;
import com.telvoro.fuyun.view.ItemListDialog;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;
import com.telvoro.fuyun.view.SongParseDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;

public class Window_qmkge extends Activity implements View.OnClickListener {
	private ImageView backButton;
	private TextView titleView;
	private TextView statusBarView;
	private TextView helpView;
	private Button submitButton;
	private EditText linkInput;
	private ListView commentList;
	private TextView totalCommentsView;
	private TextView todayCommentsView;
	private TextView todayRepliesView;
	private String responseBody;
	private String requestUrl;
	private int pendingCommentCount;
	private CommentAdapter2 commentAdapter;
	private String[] commentCountOptions = new String[]{"10个评论", "20个评论", "30个评论", "40个评论", "50个评论"};
	private OkHttpClient httpClient = new OkHttpClient()
			.newBuilder()
			.proxy(Proxy.NO_PROXY)
			.build();
	private funNa keyProvider = new funNa();
	private Gson jsonParser = new Gson();
	private LoadingDialog loadingDialog = new LoadingDialog();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aj);
		backButton = (ImageView) findViewById(R.id.c8);
		titleView = (TextView) findViewById(R.id.ak);
		statusBarView = (TextView) findViewById(R.id.kj);
		helpView = (TextView) findViewById(R.id.cc);
		submitButton = (Button) findViewById(R.id.at);
		linkInput = (EditText) findViewById(R.id.c2);
		commentList = (ListView) findViewById(R.id.ea);
		titleView.setText("全民K歌互评");
		CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8), getString(R.string.b7));
		MiStatInterface.recordPageStart(this, "全民K歌互评");
		backButton.setOnClickListener(this);
		helpView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		linkInput.addTextChangedListener(new InputWatcher());
		totalCommentsView = (TextView) findViewById(R.id.kh);
		todayCommentsView = (TextView) findViewById(R.id.du);
		todayRepliesView = (TextView) findViewById(R.id.ds);
		Typeface numberFont = Typeface.createFromAsset(getAssets(), "display.ttf");
		totalCommentsView.setTypeface(numberFont);
		todayCommentsView.setTypeface(numberFont);
		todayRepliesView.setTypeface(numberFont);
		commentAdapter = new CommentAdapter2(this, commentList);
		commentList.setAdapter(commentAdapter);
		loadHomeData();
		AppState.serviceTask = 6;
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
			case R.id.cc:
				Intent intent = new Intent();
				intent.setClass(this, Window_web.class);
				AppConfig.webTitle = "全民K歌互评常见问题解答";
				AppConfig.webUrl = AppConfig.apiBaseUrl + "html/help_document.php?cation=4";
				startActivity(intent);
				break;
			case R.id.at:
				if (submitButton.getText().toString().equals("不会找？")) {
					new FaqImageDialog(this).show(R.drawable.h2);
				} else {
					AppState.shareId = linkInput.getText().toString();
					if (AppState.shareId.length() < 1 || !AppState.shareId.contains("http")) {
						Toast.makeText(this, "请输入正确的全民K歌链接", Toast.LENGTH_SHORT).show();
					} else {
						new SongParseDialog(this).start(AppState.shareId, new SongParseDialog.ShareListener() {
							@Override
							public void onError(String errorMsg) {
								Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							}

							@Override
							public void onResult(final String songName, final String kgeId) {
								MessageDialog msgDialog = new MessageDialog(Window_qmkge.this);
								msgDialog.setNegativeText("不对");
								msgDialog.setPositiveText("是的");
								msgDialog.setTitle("提示");
								msgDialog.setMessage("歌曲名：《" + songName + "》\n你要评论的是这首歌吗？");
								msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
									@Override
									public void onPositiveClick(Button btn, AlertDialog dlg) {
										dlg.dismiss();
										chooseCommentCount(kgeId);
									}

									@Override
									public void onNegativeClick(Button btn, AlertDialog dlg) {
										dlg.dismiss();
									}
								});
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	public void chooseCommentCount(String kgeId) {
		AppState.shareId = kgeId;
		final ItemListDialog dialog = new ItemListDialog(this);
		dialog.setItems(commentCountOptions);
		dialog.setListener(new ItemListDialog.ItemClickListener() {
			@Override
			public void onItemSelected(Dialog dlg, int which) {
				pendingCommentCount = ((which + 1) * 10);
				startCommenting();
				dlg.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppState.roundRunning && pendingCommentCount > 1) {
			pendingCommentCount--;
			loadCommentList();
		} else if (AppState.roundRunning && pendingCommentCount <= 1) {
			AppState.roundRunning = false;
			MessageDialog msgDialog = new MessageDialog(this);
			msgDialog.setGravity(Gravity.TOP | Gravity.LEFT);
			msgDialog.setNegativeText(null);
			msgDialog.setTitle("提示");
			msgDialog.setMessage("评论完成，接下来你只需等待网友们的回评\n*切勿删除你的歌曲作品，否则你将收不到评论，后果自负");
			msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
				@Override
				public void onPositiveClick(Button btn, AlertDialog dlg) {
					dlg.dismiss();
				}

				@Override
				public void onNegativeClick(Button btn, AlertDialog dlg) {
					dlg.dismiss();
				}
			});
		}
	}

	private void startCommenting() {
		if (!isAccessibilityServiceEnabled(this)) {
			MessageDialog msgDialog = new MessageDialog(this);
			msgDialog.setTitle("请开启助手服务");
			msgDialog.setMessage("");
			msgDialog.setPositiveText("去开启");
			msgDialog.setIcon(R.drawable.g9);
			msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
				@Override
				public void onPositiveClick(Button btn, AlertDialog dlg) {
					dlg.dismiss();
					startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
				}

				@Override
				public void onNegativeClick(Button btn, AlertDialog dlg) {
					dlg.dismiss();
				}
			});
		} else if (AppState.serviceConnected != 1) {
			MessageDialog msgDialog = new MessageDialog(this);
			msgDialog.setNegativeText(null);
			msgDialog.setTitle("服务失效");
			msgDialog.setGravity(Gravity.TOP | Gravity.LEFT);
			msgDialog.setMessage("很抱歉，助手服务失效无法运行，请尝试以下方法解决：\n1.重启手机");
			msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
				@Override
				public void onPositiveClick(Button btn, AlertDialog dlg) {
					dlg.dismiss();
				}

				@Override
				public void onNegativeClick(Button btn, AlertDialog dlg) {
					dlg.dismiss();
				}
			});
		} else {
			loadingDialog.show(this, false, false);
			loadCommentList();
		}
	}

	public static boolean isAccessibilityServiceEnabled(Context context) {
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
		}
		if (accessibilityEnabled == 1) {
			String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (services != null) {
				return services.toLowerCase().contains(context.getPackageName().toLowerCase());
			}
		}
		return false;
	}

	class InputWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (linkInput.getText().toString().length() < 1) {
				submitButton.setText("不会找？");
			} else {
				submitButton.setText("开始互评");
			}
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			switch (msg.what) {
				case 1:
					// 首页数据返回
					qmkge_home_Data homeData;
					try {
						homeData = jsonParser.fromJson(responseBody, qmkge_home_Data.class);
						if (homeData == null || homeData.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						MessageDialog msgDialog = new MessageDialog(Window_qmkge.this);
						msgDialog.setNegativeText(null);
						msgDialog.setTitle("发生错误");
						msgDialog.setMessage("网络好像不太通畅，获取数据失败，请退出重试一次");
						msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button btn, AlertDialog dlg) {
								dlg.dismiss();
								Window_qmkge.this.finish();
							}

							@Override
							public void onNegativeClick(Button btn, AlertDialog dlg) {
								dlg.dismiss();
							}
						});
						break;
					}
					if (homeData.msg.equals("true")) {
						totalCommentsView.setText(homeData.zong_ping);
						todayCommentsView.setText(homeData.jinri_ping);
						todayRepliesView.setText(homeData.jinri_huping);
						loadMessageList();
					} else {
						MessageDialog msgDialog = new MessageDialog(Window_qmkge.this);
						msgDialog.setNegativeText(null);
						msgDialog.setTitle("提示");
						msgDialog.setMessage(homeData.nr);
						msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button btn, AlertDialog dlg) {
								dlg.dismiss();
								AppState.roundRunning = false;
								Window_qmkge.this.finish();
							}

							@Override
							public void onNegativeClick(Button btn, AlertDialog dlg) {
								dlg.dismiss();
							}
						});
					}
					break;
				case 2:
					// 留言列表返回
					qmkge_msg_Data msgData;
					try {
						msgData = jsonParser.fromJson(responseBody, qmkge_msg_Data.class);
						if (msgData == null || msgData.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						break;
					}
					if (msgData.msg.equals("true") && msgData.data != null) {
						int i = 0;
						while (i < msgData.data.size()) {
							commentAdapter.addItem(msgData.data.get(i).namelick, msgData.data.get(i).time);
							i++;
						}
					}
					break;
				case 3:
					// 目标数据返回
					qmkge_url_Data urlData;
					try {
						urlData = jsonParser.fromJson(responseBody, qmkge_url_Data.class);
						if (urlData == null || urlData.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						MessageDialog msgDialog = new MessageDialog(Window_qmkge.this);
						msgDialog.setNegativeText(null);
						msgDialog.setTitle("提示");
						msgDialog.setMessage("网络好像不太通畅，获取目标数据失败，请重试一次");
						msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button btn, AlertDialog dlg) {
								dlg.dismiss();
								AppState.roundRunning = false;
							}

							@Override
							public void onNegativeClick(Button btn, AlertDialog dlg) {
								dlg.dismiss();
							}
						});
						break;
					}
					if (urlData.msg.equals("true") && urlData.kgeid != null) {
						AppState.targetWorkId = urlData.kgeid;
						AppState.commentText = urlData.text;
						AppState.targetLid = urlData.lid;
						AppState.targetUserId = urlData.muserid;
						if (AppState.targetWorkId.equals(AppState.shareId)) {
							loadingDialog.show(Window_qmkge.this, false, false);
							loadCommentList();
						} else {
							AppState.roundRunning = true;
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("qmkege://kege.com?action=detail&share_id=" + AppState.targetWorkId)));
								break;
							} catch (Exception e2) {
								AppState.roundRunning = false;
								Toast.makeText(getApplicationContext(), "调起全民K歌失败", Toast.LENGTH_LONG).show();
								break;
							}
						}
					} else if (urlData.nr != null) {
						MessageDialog msgDialog = new MessageDialog(Window_qmkge.this);
						msgDialog.setNegativeText(null);
						msgDialog.setTitle("提示");
						msgDialog.setMessage(urlData.nr);
						msgDialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button btn, AlertDialog dlg) {
								dlg.dismiss();
								AppState.roundRunning = false;
							}

							@Override
							public void onNegativeClick(Button btn, AlertDialog dlg) {
								dlg.dismiss();
							}
						});
						break;
					} else {
						Log.e("HtmlSrc", Window_qmkge.this.responseBody);
						break;
					}
					break;
			}
		}
	};

	public void loadHomeData() {
		String userid = AppConfig.userId;
		String token = AppConfig.loginToken;
		String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
		String nonce = CommonUtils.randomCode(false, 32);
		String hash = CommonUtils.md5("kGeData" + userid + token + timestamp + nonce + this.keyProvider.getmphzqKey(this));
		requestUrl = AppConfig.apiBaseUrl + "qmkge.php";
		requestUrl += "?id=kGeData";
		requestUrl += "&userid=" + userid;
		requestUrl += "&token=" + token;
		requestUrl += "&code=" + timestamp;
		requestUrl += "&auth=" + nonce;
		requestUrl += "&open=" + hash;
		loadingDialog.show(this, false, true);
		sendRequest(new Request.Builder().url(requestUrl).build(), 1);
	}

	public void loadMessageList() {
		String userid = AppConfig.userId;
		String token = AppConfig.loginToken;
		String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
		String nonce = CommonUtils.randomCode(false, 32);
		String hash = CommonUtils.md5("getmsglist" + userid + token + timestamp + nonce + this.keyProvider.getmphzqKey(this));
		requestUrl = AppConfig.apiBaseUrl + "qmkge.php";
		requestUrl += "?id=getmsglist";
		requestUrl += "&userid=" + userid;
		requestUrl += "&token=" + token;
		requestUrl += "&code=" + timestamp;
		requestUrl += "&auth=" + nonce;
		requestUrl += "&open=" + hash;
		sendRequest(new Request.Builder().url(requestUrl).build(), 2);
	}

	public void loadCommentList() {
		String userid = AppConfig.userId;
		String token = AppConfig.loginToken;
		String count = Integer.toString(pendingCommentCount);
		String shareId = AppState.shareId;
		String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
		String nonce = CommonUtils.randomCode(false, 32);
		String hash = CommonUtils.md5("getpinglist" + userid + token + count + shareId + timestamp + nonce + this.keyProvider.getmphzqKey(this));
		requestUrl = AppConfig.apiBaseUrl + "qmkge.php";
		requestUrl += "?id=getpinglist";
		requestUrl += "&userid=" + userid;
		requestUrl += "&token=" + token;
		requestUrl += "&ikgeid=" + URLEncoder.encode(shareId);
		requestUrl += "&num=" + count;
		requestUrl += "&code=" + timestamp;
		requestUrl += "&auth=" + nonce;
		requestUrl += "&open=" + hash;
		sendRequest(new Request.Builder().url(requestUrl).build(), 3);
	}

	public void sendRequest(Request request, int handlerMsg) {
		this.httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// The failure stands in for the body, which the parser rejects as unreadable.
				responseBody = e.toString();
				handler.sendEmptyMessage(handlerMsg);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				responseBody = response.body().string();
				handler.sendEmptyMessage(handlerMsg);
			}
		});
	}
}
