/*
 * Shows a full-height bottom sheet with one post as a header and its replies paged below it, and
 * lets the user reply, report or copy a reply. showDialog binds the header views, setupListView
 * wires the adapter, menus and buttons, and loadReplies fetches the first page. enqueueRequest
 * posts each body as the message object, with code 1 for a reply page and 2 for a report result.
 * The handler parses the body on the creating thread and either appends rows or shows a message.
 * Replies sent through ReplyInputDialog are added to the adapter locally rather than fetched
 * again.
 */
package com.telvoro.fuyun.view;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.R;
import com.telvoro.fuyun.Window_login;
import com.telvoro.fuyun.adapter.PostAdapter;
import com.telvoro.fuyun.jsonData.bbs_msg_Data;
import com.telvoro.fuyun.jsonData.bbs_pinglun_Data;
import com.telvoro.fuyun.jsonData.msgData;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.DensityUtil;
import com.telvoro.fuyun.util.funNa;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ReplyListDialog extends Dialog implements Footer_ListView.OnLoadMoreListener {
	private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
	private funNa bbsKeyProvider = new funNa();
	private Gson gson = new Gson();
	private PostAdapter adapter;
	private View headerView;
	private Context context;
	private ImageView closeButton;
	private Footer_ListView listView;
	private TextView replyView;
	private Dialog dialog;
	private View contentView;
	/**
	 * Sent as end: 0 for the first page, then 15, 30 and so on as onLoadMore advances it.
	 */
	private int pageOffset = 0;
	private String requestUrl;
	private String title;
	private String hid;
	private String avatarUrl;
	private List<String> medal_images;
	/**
	 * Bound to the thread that creates the dialog, so the dialogs and toasts below run on that
	 * thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				//获取回复
				case 1: {
					// Loading ends before parsing, so the footer is released even when the page
					// fails.
					listView.finishLoading();
					bbs_msg_Data data;
					try {
						data = gson.fromJson((String) msg.obj, bbs_msg_Data.class);
						// A null result or a missing msg counts as a parse failure and shows the
						// retry message.
						if (data == null || data.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						MessageDialog dialog = new MessageDialog(context);
						dialog.setNegativeText(null);
						dialog.setMessage("获取回复列表失败，请退出再重试");
						dialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button mButton, AlertDialog mDialog) {
								mDialog.dismiss();
							}

							@Override
							public void onNegativeClick(Button mButton, AlertDialog mDialog) {
								mDialog.dismiss();
							}
						});

						break;
					}
					// Any msg other than "true" is a refusal, and its nr text is shown as given.
					if (!data.msg.equals("true")) {
						MessageDialog dialog = new MessageDialog(context);
						dialog.setNegativeText(null);
						dialog.setMessage(data.nr);
						dialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button mButton, AlertDialog mDialog) {
								mDialog.dismiss();
							}

							@Override
							public void onNegativeClick(Button mButton, AlertDialog mDialog) {
								mDialog.dismiss();
							}
						});

						break;
					}
					// A successful page with no data list adds no rows.
					if (data.data != null) {
						addReplies(data);
					}
					break;
				}
				case 2: {
					//post举报返回
					msgData data;
					try {
						data = gson.fromJson((String) msg.obj, msgData.class);
						if (data == null || data.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						Toast.makeText(context, "举报失败，请稍后再试", Toast.LENGTH_SHORT).show();

						break;
					}

					// nr is shown whatever msg says, because msg is only checked for presence.
					Toast.makeText(context, data.nr, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			return false;
		}
	});
	private TextView titleView;
	private TextView timeView;
	private TextView textView;
	private LinearLayout medalLayout;
	private TextView reportView;
	private CircleImageView avatarView;

	public ReplyListDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * context must be an Activity, because the height calculation casts it. nameColor must be a
	 * colour string that Color.parseColor accepts, such as "#FF0000", or that call throws.
	 */
	public void showDialog(String hid, String title, String avatarUrl, String time, String text, String nameColor, List<String> medal_images) {
		dialog = new Dialog(context, R.style.b);
		contentView = LayoutInflater.from(context).inflate(R.layout.co, null);
		headerView = LayoutInflater.from(context).inflate(R.layout.cp, null);
		//数据获取
		this.hid = hid;
		this.avatarUrl=avatarUrl;
		this.medal_images = medal_images;
		this.title = title;
		//控件获取

		titleView = headerView.findViewById(R.id.jp);
		timeView = headerView.findViewById(R.id.iv);
		textView = headerView.findViewById(R.id.i1);
		medalLayout = headerView.findViewById(R.id.eu);
		reportView = headerView.findViewById(R.id.dx);
		avatarView = headerView.findViewById(R.id.dg);

		closeButton = contentView.findViewById(R.id.c8);
		listView = contentView.findViewById(R.id.ee);
		replyView = contentView.findViewById(R.id.c1);
		dialog.setContentView(contentView);
		//根据屏幕状态栏设置高度
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams labParams = window.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		labParams.width = dm.widthPixels;
		// Height fills the screen below the status bar, e.g. a 2340 px screen with an 80 px status
		// bar gives 2260 px.
		labParams.height = dm.heightPixels - CommonUtils.getStatusBarHeight(((Activity) context));
		window.setAttributes(labParams);
		dialog.show();
		titleView.setText(this.title);

		titleView.setTextColor(Color.parseColor(nameColor));

		timeView.setText(time);
		textView.setText(text);
		//回复列表设置
		setupListView();
		//加载回复
		loadReplies();
	}

	/**
	 * Relies on the views found in showDialog. The header is added as non-selectable, so list
	 * positions include it and must be shifted before indexing the adapter, e.g. position 1 with
	 * one header is row 0.
	 */
	public void setupListView() {
		Glide.with(context).load(avatarUrl).error(R.drawable.g8).into(avatarView);
		adapter = new PostAdapter(context, listView);
		listView.addHeaderView(headerView, null, false);
		listView.setAdapter(adapter);
		listView.setListener(this);
		listView.setLoadingView(R.layout.ce);
		//长按列表回复内容监听
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View mView, int position, long id) {
				List<String> itemList = new ArrayList<>();
				//减去头部布局数量
				final int nowPos = position - listView.getHeaderViewsCount();
				//只有未被禁言才能回复
				if (AppConfig.pageEnd != null && AppConfig.pageEnd.equals("0")) {
					// With the reply entry the menu has three items, and without it two.
					itemList.add("回复" + adapter.getNickname(nowPos));
				}
				//添加其他操作
				itemList.add("违规举报");
				itemList.add("复制评论内容");
				new SelectListDialog(context).setListener(new SelectListDialog.ItemChooseListener() {
					@Override
					public void onItemChosen(AlertDialog mDialog, int position) {
						// without the reply entry the menu starts at 违规举报
						switch (itemList.size() == 3 ? position : position + 1) {
							//回复，开启回复框继续回复
							case 0:
								mDialog.dismiss();
								// Replying to a row pre-fills "@nickname " and passes that row's
								// user id and id as aiteId and quotedId.
								new ReplyInputDialog(context, new ReplyInputDialog.ReplyCallback() {
									@Override
									public void onSubmit(bbs_pinglun_Data data, String message) {
										// The new row is built locally: images are copied from
										// AppConfig.pendingFilePaths, the floor comes from
										// data.louc, the time is "刚才" and the count is "0". When
										// data.landlord is true, the louzhu_logo URL is put first.
										List<String> imageList = new ArrayList<>();
										for (int i = 0; i < AppConfig.pendingFilePaths.size(); i++) {
											imageList.add(AppConfig.pendingFilePaths.get(i));
										}
										if (data.landlord) {
											imageList.add(0, AppConfig.apiBaseUrl + "medal/louzhu_logo.png");
										}
										// The first argument is true here and false in addReplies.
										adapter.addItem(true, hid, "-1", AppConfig.userId, AppConfig.avatarUrl, AppConfig.shareText, AppConfig.nameColor, "刚才", data.louc, message,
												"0", imageList);
									}
								}).showDialog(hid, title, ("@" + adapter.getNickname(nowPos) + " "), adapter.getUserId(nowPos), adapter.getId(nowPos));
								break;
							case 1:
								//关闭本对话框
								mDialog.dismiss();
								//举报
								MessageDialog dialog = new MessageDialog(context);
								dialog.setTitle("违规举报");
								dialog.setNegativeText("取消");
								dialog.setGravity(Gravity.LEFT | Gravity.TOP);
								dialog.setMessage("评论内容涉及以下可举报:\n1.违反法律\n2.宣传广告\n3.语言攻击\n4.诈骗\n5.刷屏\n恶意举报将封号处理");
								dialog.show(false, false, new MessageDialog.DialogButtonListener() {
									@Override
									public void onPositiveClick(Button mButton, AlertDialog mDialog) {
										//是否登录，没有登录要求重新登
										if (AppConfig.isLoggedIn) {
											// A row's report sends that row's id, while the
											// header's report button sends hid.
											mDialog.dismiss();
											Toast.makeText(context, "举报中...", Toast.LENGTH_SHORT).show();
											//发送举报请求

											reportPost(adapter.getId(nowPos));
										} else {
											mDialog.dismiss();
											//跳转到登录界面
											Intent intent = new Intent();
											intent.setClass(context, Window_login.class);
											context.startActivity(intent);
										}
									}

									@Override
									public void onNegativeClick(Button mButton, AlertDialog mDialog) {
										mDialog.dismiss();
									}
								});

								break;
							case 2: {
								mDialog.dismiss();
								CommonUtils.copyToClipboard(context, adapter.getText(nowPos));
								Toast.makeText(context, "内容已复制", Toast.LENGTH_SHORT).show();
								break;
							}
						}
					}
				}).showList(itemList, true, true);

				return true;
			}
		});
		// The default prompt for replying to the post itself, replaced further down when pageEnd
		// is not "0".
		replyView.setText("回复" + title + ":");
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View mView) {
				dialog.dismiss();
			}
		});
		replyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View mView) {

				// Replying to the post passes nulls, so the input starts empty with no mention or
				// quote.
				new ReplyInputDialog(context, new ReplyInputDialog.ReplyCallback() {
					@Override
					public void onSubmit(bbs_pinglun_Data data, String message) {
						List<String> imageList = new ArrayList<>();
						for (int i = 0; i < AppConfig.pendingFilePaths.size(); i++) {
							imageList.add(AppConfig.pendingFilePaths.get(i));
						}
						if (data.landlord) {
							imageList.add(0, AppConfig.apiBaseUrl + "medal/louzhu_logo.png");
						}
						adapter.addItem(true, hid, "-1", AppConfig.userId, AppConfig.avatarUrl, AppConfig.shareText, AppConfig.nameColor, "刚才", data.louc, message,
								"0", imageList);
					}
				}).showDialog(hid, title, null,null,null);
			}
		});
		//禁言提示
		if (AppConfig.pageEnd != null && !AppConfig.pageEnd.equals("0")) {
			// Any pageEnd other than "0" disables the reply bar and shows that value as the time
			// the mute ends.
			replyView.setEnabled(false);
			replyView.setText("你已被禁言，" + AppConfig.pageEnd + "后解除");
		}

		//设置勋章
		if (medal_images != null && medal_images.size() >= 1) {
			for (int i = 0; i < medal_images.size(); i++) {
				// Each view is added to medalLayout before its params are read, so getLayoutParams
				// returns the LinearLayout params the layout assigned; every medal is 30 by 13 dp
				// with a 3 dp left margin.
				ImageView imageView = new ImageView(context);
				medalLayout.addView(imageView);
				LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) imageView.getLayoutParams());
				lp.height = DensityUtil.dip2px(context, 13);
				lp.width = DensityUtil.dip2px(context, 30);
				lp.setMargins(DensityUtil.dip2px(context, 3), 0, 0, 0);
				imageView.setLayoutParams(lp);
				Glide.with(context).load(medal_images.get(i)).into(imageView);

			}
		}
		reportView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View mView) {
				//举报
				MessageDialog dialog = new MessageDialog(context);
				dialog.setTitle("违规举报");
				dialog.setNegativeText("取消");
				dialog.setGravity(Gravity.LEFT | Gravity.TOP);
				dialog.setMessage("评论内容涉及以下可举报:\n1.违反法律\n2.宣传广告\n3.语言攻击\n4.诈骗\n5.刷屏\n恶意举报将封号处理");
				dialog.show(false, false, new MessageDialog.DialogButtonListener() {
					@Override
					public void onPositiveClick(Button mButton, AlertDialog mDialog) {
						//是否登录，没有登录要求重新登
						if (AppConfig.isLoggedIn) {
							mDialog.dismiss();
							Toast.makeText(context, "举报中...", Toast.LENGTH_SHORT).show();
							//发送举报请求

							reportPost(hid);
						} else {
							mDialog.dismiss();
							//跳转到登录界面
							Intent intent = new Intent();
							intent.setClass(context, Window_login.class);
							context.startActivity(intent);
						}
					}

					@Override
					public void onNegativeClick(Button mButton, AlertDialog mDialog) {
						mDialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * The MD5 covers "reply_against", hid, the offset, the current seconds, a 32-character random
	 * string and the bbsKeyProvider key, joined without separators; only the first five appear in
	 * the URL. No login token is sent, unlike in reportPost.
	 */
	public void loadReplies() {
		String String_hid = hid;
		String String_end = Integer.toString(pageOffset);

		String String_time = Long
				.toString(CommonUtils.currentTimeSeconds());
		String String_str = CommonUtils.randomCode(false, 32);
		String md5Code = CommonUtils.md5("reply_against"
				+ String_hid
				+ String_end
				+ String_time
				+ String_str
				+ bbsKeyProvider
				.getbbsKey(context));
		requestUrl = AppConfig.apiBaseUrl + "/bbs/reply_list.php";
		requestUrl += "?id=reply_against";
		requestUrl += "&hid=" + String_hid;
		requestUrl += "&end=" + String_end;
		requestUrl += "&code=" + String_time;
		requestUrl += "&auth=" + String_str;
		requestUrl += "&open=" + md5Code;
		Request request = new Request.Builder().url(requestUrl).build();
		enqueueRequest(request, 1);
	}

	/**
	 * The report type cation is fixed at 2 and enters the digest as the text "2" between the id
	 * and the token. The id is a reply id or the post's hid, depending on the caller.
	 */
	public void reportPost(String String_hid) {
		String String_source = AppConfig.loginToken;
		String String_time = Long
				.toString(CommonUtils.currentTimeSeconds());
		String String_str = CommonUtils.randomCode(false, 32);
		String md5Code = CommonUtils.md5("report"
				+ String_hid
				+ "2"
				+ String_source
				+ String_time
				+ String_str
				+ bbsKeyProvider
				.getbbsKey(context));
		requestUrl = AppConfig.apiBaseUrl + "/bbs/jubao_api.php";
		requestUrl += "?id=report";
		requestUrl += "&sid=" + String_hid;
		requestUrl += "&cation=2";
		requestUrl += "&token=" + String_source;
		requestUrl += "&code=" + String_time;
		requestUrl += "&auth=" + String_str;
		requestUrl += "&open=" + md5Code;
		Request request = new Request.Builder().url(requestUrl).build();
		enqueueRequest(request, 2);
	}

	public void enqueueRequest(Request request, final int which) {
		httpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(okhttp3.Call mCall, IOException e) {
				// the exception text takes the place of the body, which the parser rejects
				handler.sendMessage(handler.obtainMessage(which, String.valueOf(e)));
			}

			@Override
			public void onResponse(okhttp3.Call mCall, Response mResponse) throws IOException {
				// each reply travels in its own message, so a report and a page loading together keep apart
				handler.sendMessage(handler.obtainMessage(which, mResponse.body().string()));
			}

		});
	}

	/**
	 * Rows are appended in the server's order, so earlier pages stay above the new ones.
	 */
	public void addReplies(bbs_msg_Data data) {
		for (int i = 0; i < data.data.size(); i++) {
			adapter.addItem(false, data.data.get(i).hid,
					data.data.get(i).tid, data.data.get(i).userid,
					data.data.get(i).usertxUrl,
					data.data.get(i).username, data.data.get(i).namecolor,
					data.data.get(i).time, data.data.get(i).louc,
					data.data.get(i).text, data.data.get(i).hui_num,
					data.data.get(i).medal_images);

		}
	}

	@Override
	public void onLoadMore() {
		// The offset moves on by 15 before each fetch, e.g. the second load requests end=15.
		pageOffset += 15;
		loadReplies();
	}
}
