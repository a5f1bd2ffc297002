/*
 * Shows one forum thread and its replies, and lets the user like it, reply to it and report the
 * thread or a reply. initView reads the thread id from the launching Intent and starts two
 * requests at once: one for the thread body and one for the first page of replies. Every network
 * call goes through sendRequest, which runs on the OkHttp thread and forwards the raw response
 * text to the handler under a numeric code (1 content, 2 replies, 3 report, 4 like, 5 reply). The
 * handler parses that text with Gson and updates the views on the main thread. The reply list
 * grows 15 at a time as onLoadMore fires.
 */
package com.telvoro.fuyun;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.liji.imagezoom.util.ImageZoom;
import com.telvoro.fuyun.adapter.ImageGridAdapter;
import com.telvoro.fuyun.adapter.PostAdapter;
import com.telvoro.fuyun.jsonData.bbs_msg_Data;
import com.telvoro.fuyun.jsonData.bbs_pinglun_Data;
import com.telvoro.fuyun.jsonData.bbs_text_Data;
import com.telvoro.fuyun.jsonData.msgData;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.DensityUtil;
import com.telvoro.fuyun.util.KeyboardResizer;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.AdaptiveGridView;
import com.telvoro.fuyun.view.CircleImageView;
import com.telvoro.fuyun.view.Footer_ListView;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;
import com.telvoro.fuyun.view.ReplyListDialog;
import com.telvoro.fuyun.view.SelectListDialog;
import com.telvoro.fuyun.view.ViolationReportDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 帖子详情页面：展示帖子内容与回复列表
 */
public class Window_bbs_tie_detailed extends Activity implements View.OnClickListener, Footer_ListView.OnLoadMoreListener {

	private TextView statusBarView;
	private TextView titleBarText;
	private TextView reportTextView;
	private ImageView backButton;
	private CircleImageView avatar;
	private TextView banText;
	private TextView postTitle;
	private TextView postTime;
	private TextView postContent;
	private TextView likeCount;
	private TextView authorName;
	private ImageView mainImage;
	private ImageView levelIcon;
	private LinearLayout medalContainer;
	private LinearLayout loadingLayout;
	private LinearLayout replyLoadingLayout;
	private LinearLayout contentLayout;
	private Button likeButton;
	private Button reportButton;
	private Button commentButton;
	private EditText replyInput;
	private AdaptiveGridView imageGrid;
	private Footer_ListView replyList;
	private funNa funNaHelper = new funNa();
	private LoadingDialog loadingDialog;
	private ImageGridAdapter imageAdapter;
	private PostAdapter replyAdapter;
	/**
	 * Every call in this screen is sent directly and never through a system-configured proxy,
	 * because the client is built with Proxy.NO_PROXY.
	 */
	private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
	/**
	 * Shared scratch string that each request method rebuilds from scratch. It is safe to
	 * overwrite because the Request is built from it before the next method can run.
	 */
	private String requestUrl;
	/**
	 * Holds the body of the message the handler is currently processing. It is overwritten on
	 * every message, so it is only meaningful inside handleMessage.
	 */
	private String responseBody;
	private Gson gson = new Gson();
	/**
	 * Sent as the "end" parameter of the reply list request. It starts at 0 and grows by 15 on
	 * each onLoadMore.
	 */
	private int pageOffset = 0;
	/**
	 * Thread id taken from the Intent. Every request and the locally added reply rows use it, so
	 * it must be set before any load method runs.
	 */
	private String tid;
	/**
	 * Header row of the reply list. Most post views live inside it and are found through it rather
	 * than through the activity layout.
	 */
	private View headerView;
	/**
	 * Only set when the thread has more than one image. The grid's click handler passes it to
	 * ImageZoom.
	 */
	private List<String> imageUrls;
	/**
	 * Only set when the thread has exactly one image, for the full-size viewer on mainImage.
	 */
	private String mainImageUrl;

	/**
	 * A Handler built from a Callback uses the looper of the thread that creates it. This handler
	 * is created with the activity on the main thread, so every case here may touch views. The
	 * case numbers must match the codes passed to sendRequest.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Stored before the switch so that every catch block can log the raw text that failed
			// to parse.
			responseBody = (String) msg.obj;
			switch (msg.what) {
				case 1:
					loadingLayout.setVisibility(View.GONE);
					bbs_text_Data bbsTextData;
					try {
						bbsTextData = gson.fromJson(responseBody, bbs_text_Data.class);
						// A body that parses to null, or that lacks msg, is routed into the same
						// catch as malformed JSON, so one dialog covers every unreadable reply.
						if (bbsTextData == null || bbsTextData.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						Log.e("JSON", responseBody);
						MessageDialog dialog = new MessageDialog(Window_bbs_tie_detailed.this);
						dialog.setNegativeText(null);
						dialog.setMessage("\u7f51\u7edc\u597d\u50cf\u4e0d\u592a\u901a\u7545\uff0c\u8bf7\u7a0d\u540e\u518d\u91cd\u8bd5");
						dialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}

							@Override
							public void onNegativeClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}
						});
						break;
					}

					// The server answered but refused. Its own text from nr is shown, and either
					// button closes the screen.
					if (!bbsTextData.msg.equals("true")) {
						MessageDialog dialog = new MessageDialog(Window_bbs_tie_detailed.this);
						dialog.setNegativeText(null);
						dialog.setMessage(bbsTextData.nr);
						dialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}

							@Override
							public void onNegativeClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}
						});
						break;
					}

					try {
						// showThreadDetail can throw on bad field values, such as a non-numeric
						// l_exp or an unparsable nameColor. That lands here and closes the screen
						// after the dialog.
						showThreadDetail(bbsTextData);
					} catch (Exception e) {
						MessageDialog dialog = new MessageDialog(Window_bbs_tie_detailed.this);
						dialog.setNegativeText(null);
						dialog.setMessage("\u5904\u7406\u6570\u636e\u51fa\u9519\uff0c\u8bf7\u9000\u51fa\u518d\u91cd\u8bd5");
						dialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}

							@Override
							public void onNegativeClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}
						});
					}
					break;
				case 2:
					// Called before parsing so the list's loading footer is reset even when this
					// response turns out to be an error.
					replyList.finishLoading();
					bbs_msg_Data bbsMsgData;
					try {
						bbsMsgData = gson.fromJson(responseBody, bbs_msg_Data.class);
						if (bbsMsgData == null || bbsMsgData.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						MessageDialog dialog = new MessageDialog(Window_bbs_tie_detailed.this);
						dialog.setNegativeText(null);
						dialog.setMessage("\u83b7\u53d6\u56de\u590d\u5217\u8868\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u518d\u91cd\u8bd5");
						dialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}

							@Override
							public void onNegativeClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}
						});
						break;
					}

					if (!bbsMsgData.msg.equals("true")) {
						MessageDialog dialog = new MessageDialog(Window_bbs_tie_detailed.this);
						dialog.setNegativeText(null);
						dialog.setMessage(bbsMsgData.nr);
						dialog.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}

							@Override
							public void onNegativeClick(Button btn, AlertDialog d) {
								d.dismiss();
								finish();
							}
						});
						break;
					}

					// If msg is "true" but data is null, showReplies is skipped and the reply
					// loading header stays visible.
					if (bbsMsgData.data != null) {
						showReplies(bbsMsgData);
					}
					break;
				case 3:
					msgData msgd;
					try {
						msgd = gson.fromJson(responseBody, msgData.class);
						// Unlike the other cases, this one requires nr rather than msg, and shows
						// nr whatever msg says.
						if (msgd == null || msgd.nr == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						Toast.makeText(Window_bbs_tie_detailed.this, "\u4e3e\u62a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
						break;
					}
					Toast.makeText(Window_bbs_tie_detailed.this, msgd.nr, Toast.LENGTH_SHORT).show();
					break;
				case 4:
					msgData msgd2;
					try {
						msgd2 = gson.fromJson(responseBody, msgData.class);
						if (msgd2 == null || msgd2.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						Log.e("JSON", responseBody);
						Toast.makeText(Window_bbs_tie_detailed.this, "\u8d5e\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
						// The like button was disabled and relabelled in onClick. The failure
						// paths put it back so the user can try again.
						likeButton.setEnabled(true);
						likeButton.setText("\u8d5e");
						break;
					}
					if (msgd2.msg.equals("true")) {
						Toast.makeText(Window_bbs_tie_detailed.this, msgd2.nr, Toast.LENGTH_SHORT).show();
						// The displayed count is the only copy, so it is parsed and bumped
						// locally; for example "7" becomes "8". The button stays disabled after a
						// success.
						int currentLike = Integer.parseInt(likeCount.getText().toString()) + 1;
						likeCount.setText(Integer.toString(currentLike));
						likeButton.setText("\u5df2\u8d5e");
					} else {
						Toast.makeText(Window_bbs_tie_detailed.this, msgd2.nr, Toast.LENGTH_SHORT).show();
						likeButton.setEnabled(true);
						likeButton.setText("\u8d5e");
					}
					break;
				case 5:
					// Closes the LoadingDialog opened in onClick for the comment button. It runs
					// before parsing so the dialog never stays up.
					loadingDialog.dismiss();
					bbs_pinglun_Data replyData;
					try {
						replyData = gson.fromJson(responseBody, bbs_pinglun_Data.class);
						if (replyData == null || replyData.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						Log.e("JSON", responseBody);
						Toast.makeText(Window_bbs_tie_detailed.this, "\u8bc4\u8bba\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
						break;
					}

					if (replyData.msg.equals("true")) {
						//添加到list
						List<String> replyImages = new ArrayList<>();
						// The new row's images are copied from AppConfig.pendingFilePaths, which
						// this screen only reads.
						for (int i = 0; i < AppConfig.pendingFilePaths.size(); i++) {
							replyImages.add(AppConfig.pendingFilePaths.get(i));
						}
						if (replyData.landlord) {
							// For the thread starter, the badge image goes in at index 0, ahead of
							// any attached images.
							replyImages.add(0, AppConfig.apiBaseUrl + "medal/louzhu_logo.png");
						}
						Toast.makeText(Window_bbs_tie_detailed.this, replyData.nr, Toast.LENGTH_SHORT).show();
						// The id "-1" marks a row added locally. The list's click and long-click
						// handlers refuse to open, reply to or report such a row, because the
						// server id is not known.
						replyAdapter.addItem(true, "-1", tid, AppConfig.userId, AppConfig.avatarUrl,
								AppConfig.shareText, AppConfig.nameColor, "\u521a\u624d", replyData.louc, replyInput.getText().toString(), "0",
								replyImages);
						replyInput.setText("");

						//隐藏加载中列表头
						replyLoadingLayout.setVisibility(View.GONE);

						CommonUtils.hideKeyboard(Window_bbs_tie_detailed.this);
					} else {
						Toast.makeText(Window_bbs_tie_detailed.this, replyData.nr, Toast.LENGTH_SHORT).show();
					}
					break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both the activity layout and the header layout are looked up below. Header fields are
		// found on headerView, not on the activity.
		setContentView(R.layout.a3);

		// 初始化控件
		headerView = getLayoutInflater().inflate(R.layout.c2, null);
		statusBarView = (TextView) findViewById(R.id.kj);
		titleBarText = (TextView) findViewById(R.id.ak);
		reportTextView = (TextView) findViewById(R.id.dx);
		backButton = (ImageView) findViewById(R.id.c8);
		banText = (TextView) findViewById(R.id.dw);
		postTitle = (TextView) headerView.findViewById(R.id.iy);
		postTime = (TextView) headerView.findViewById(R.id.iv);
		postContent = (TextView) headerView.findViewById(R.id.i1);
		likeCount = (TextView) headerView.findViewById(R.id.kc);
		authorName = (TextView) headerView.findViewById(R.id.er);
		avatar = (CircleImageView) headerView.findViewById(R.id.eq);
		mainImage = (ImageView) headerView.findViewById(R.id.d2);
		levelIcon = (ImageView) headerView.findViewById(R.id.jn);
		medalContainer = (LinearLayout) headerView.findViewById(R.id.eu);
		imageGrid = (AdaptiveGridView) headerView.findViewById(R.id.dd);
		replyLoadingLayout = (LinearLayout) headerView.findViewById(R.id.f1);
		likeButton = (Button) findViewById(R.id.bw);
		reportButton = (Button) findViewById(R.id.a6);
		commentButton = (Button) findViewById(R.id.g4);
		replyInput = (EditText) findViewById(R.id.c1);
		loadingLayout = (LinearLayout) findViewById(R.id.eh);
		contentLayout = (LinearLayout) findViewById(R.id.g5);
		replyList = (Footer_ListView) findViewById(R.id.ee);
		// KeyboardResizer is attached to this activity here, after the content view is set.
		KeyboardResizer.assistActivity(Window_bbs_tie_detailed.this);

		CommonUtils.applyStatusBarStyle(Window_bbs_tie_detailed.this,statusBarView, getString(R.string.b8), getString(R.string.b7));
		// initView is called only after every view field above is assigned, because it wires
		// listeners and adapters onto them.
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.c8:
				finish();
				break;
			case R.id.a6:
				reportThread();
				break;
			case R.id.bw:
				// The button is disabled before the request so repeated taps send nothing further
				// until the handler's case 4 decides whether to re-enable it.
				likeButton.setText("...");
				likeButton.setEnabled(false);
				likeThread();
				break;
			case R.id.dw:
				MessageDialog dialog2 = new MessageDialog(Window_bbs_tie_detailed.this);
				dialog2.setTitle("\u7981\u8a00");
				dialog2.setNegativeText(null);
				dialog2.setMessage("\u4f60\u56e0\u8fdd\u53cd\u793e\u533a\u89c4\u5b9a\u88ab\u7981\u8a00\u5904\u7f5a\uff0c" + AppConfig.pageEnd + "\u540e\u89e3\u9664\u7981\u8a00\uff0c\u8bf7\u9075\u5b88\u793e\u533a\u76f8\u5173\u89c4\u5b9a\u3002");
				dialog2.show(false, false, new MessageDialog.DialogButtonListener() {
					@Override
					public void onPositiveClick(Button btn, AlertDialog d) {
						d.dismiss();
					}

					@Override
					public void onNegativeClick(Button btn, AlertDialog d) {
						d.dismiss();
					}
				});
				break;
			case R.id.g4:
				// When not logged in, tapping comment opens the login screen instead.
				if (AppConfig.isLoggedIn) {
					// Over 500 characters is refused with a toast and no request is sent.
					if (replyInput.getText().toString().length() > 500) {
						Toast.makeText(Window_bbs_tie_detailed.this, "\u8bc4\u8bba\u5185\u5bb9\u8d85\u957f\uff0c\u6700\u5927\u9650\u5236500\u5b57", Toast.LENGTH_SHORT).show();
						break;
					}
					// Only text of two or more characters is sent. Empty or one-character input
					// does nothing, with no message.
					if (replyInput.getText().toString().length() > 1){
						loadingDialog = new LoadingDialog();
						loadingDialog.show(Window_bbs_tie_detailed.this, false, true);
						submitReply(replyInput.getText().toString());
					}
				} else {
					Toast.makeText(Window_bbs_tie_detailed.this, "\u767b\u5f55\u8f6f\u4ef6\u540e\u624d\u80fd\u8bc4\u8bba", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(Window_bbs_tie_detailed.this, Window_login.class);
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * 打开帖子违规处理对话框
	 */
	public void reportThread() {
		// The "violation_post" type and the tid are passed to the dialog. When it reports back
		// that same type, the thread screen closes.
		new ViolationReportDialog().show(Window_bbs_tie_detailed.this, "violation_post", tid, new ViolationReportDialog.ReportListener() {
			@Override
			public void onReported(String reportType) {
				if (reportType.equals("violation_post")) {
					finish();
				}
			}
		});
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		//加载列表
		imageAdapter = new ImageGridAdapter(Window_bbs_tie_detailed.this, imageGrid);
		// Both adapters get their host view. The image adapter fills the header grid, and the post
		// adapter fills the reply list.
		replyAdapter = new PostAdapter(Window_bbs_tie_detailed.this, replyList);

		//控件初始化
		imageGrid.setAdapter(imageAdapter);
		// The header is added before setAdapter, which ListView requires on older Android
		// versions. It is not selectable, so taps on it never reach the item listeners.
		replyList.addHeaderView(headerView, null, false);
		replyList.setAdapter(replyAdapter);
		replyList.setListener(Window_bbs_tie_detailed.this);
		replyList.setLoadingView(R.layout.ce);
		titleBarText.setText("\u5e16\u5b50\u8be6\u60c5");
		// The title shows AppConfig.alText until showThreadDetail replaces it with the server's
		// title.
		postTitle.setText(AppConfig.alText);

		//设置监听器
		backButton.setOnClickListener(Window_bbs_tie_detailed.this);
		likeButton.setOnClickListener(Window_bbs_tie_detailed.this);
		reportButton.setOnClickListener(Window_bbs_tie_detailed.this);
		commentButton.setOnClickListener(Window_bbs_tie_detailed.this);

		//获取传递的值
		tid = getIntent().getStringExtra("tid");

		if (tid != null && !tid.equals("")) {
			//禁言检测
			if (AppConfig.pageEnd != null && !AppConfig.pageEnd.equals("0")) {
				commentButton.setVisibility(View.GONE);
				replyInput.setVisibility(View.GONE);
				banText.setText("\u4f60\u5df2\u88ab\u7981\u8a00\uff0c" + AppConfig.pageEnd + "\u540e\u89e3\u9664");
				banText.setVisibility(View.VISIBLE);
				banText.setOnClickListener(Window_bbs_tie_detailed.this);
			}

			//长按正文可复制内容
			postContent.setOnLongClickListener(new View.OnLongClickListener() {
												   @Override
												   public boolean onLongClick(View v) {
													   CommonUtils.copyToClipboard(Window_bbs_tie_detailed.this, postContent.getText().toString());
													   Toast.makeText(Window_bbs_tie_detailed.this, "\u5e16\u5b50\u5185\u5bb9\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
													   return true;
												   }
											   }
			);

			//监听查看大图
			mainImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ImageZoom.show(Window_bbs_tie_detailed.this, mainImageUrl);
				}
			});
			imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					ImageZoom.show(Window_bbs_tie_detailed.this, i, imageUrls);
				}
			});
			replyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// List positions include the header row, so it is subtracted to index the
					// adapter. For example, with one header, position 3 maps to reply 2.
					int clickPos = i - replyList.getHeaderViewsCount();
					if (!replyAdapter.getId(clickPos).equals("-1")) {
						ReplyListDialog replyListDialog = new ReplyListDialog(Window_bbs_tie_detailed.this);
						replyListDialog.showDialog(replyAdapter.getId(clickPos), replyAdapter.getNickname(clickPos),
							replyAdapter.getAvatarUrl(clickPos), replyAdapter.getTime(clickPos),
							replyAdapter.getText(clickPos), replyAdapter.getColor(clickPos),
							replyAdapter.getImages(clickPos));
					}
				}
			});
			replyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
					List<String> dataList = new ArrayList<>();
					// Declared final so the dialog's listener can read the same adapter index
					// after this method returns.
					final int clickPos = i - replyList.getHeaderViewsCount();
					dataList.add("\u56de\u590d" + replyAdapter.getNickname(clickPos));
					dataList.add("\u8fdd\u89c4\u4e3e\u62a5");
					dataList.add("\u590d\u5236\u8bc4\u8bba\u5185\u5bb9");
					SelectListDialog selectListDialog = new SelectListDialog(Window_bbs_tie_detailed.this);
					selectListDialog.setListener(new SelectListDialog.ItemChooseListener() {
						@Override
						public void onItemChosen(AlertDialog dialog, int which) {
							switch (which) {
								case 0:
									// Rows with id "-1" (locally added) get a toast instead of the
									// reply dialog. The same check guards reporting in case 1.
									if (!replyAdapter.getId(clickPos).equals("-1")) {
										ReplyListDialog replyListDialog = new ReplyListDialog(Window_bbs_tie_detailed.this);
										replyListDialog.showDialog(replyAdapter.getId(clickPos), replyAdapter.getNickname(clickPos),
											replyAdapter.getAvatarUrl(clickPos), replyAdapter.getTime(clickPos),
											replyAdapter.getText(clickPos), replyAdapter.getColor(clickPos),
											replyAdapter.getImages(clickPos));
									} else {
										Toast.makeText(Window_bbs_tie_detailed.this, "\u8bf7\u91cd\u65b0\u8fdb\u5165\u672c\u5e16\u5b50\u9875\u9762\u518d\u5c1d\u8bd5\u56de\u590d", Toast.LENGTH_SHORT).show();
									}
									dialog.dismiss();
									break;
								case 1:
									if (!replyAdapter.getId(clickPos).equals("-1")) {
										showReplyReportDialog(replyAdapter.getId(clickPos));
									} else {
										Toast.makeText(Window_bbs_tie_detailed.this, "\u8bf7\u91cd\u65b0\u8fdb\u5165\u672c\u5e16\u5b50\u9875\u9762\u518d\u5c1d\u8bd5\u4e3e\u62a5", Toast.LENGTH_SHORT).show();
									}
									dialog.dismiss();
									break;
								case 2:
									dialog.dismiss();
									CommonUtils.copyToClipboard(Window_bbs_tie_detailed.this, replyAdapter.getText(clickPos));
									Toast.makeText(Window_bbs_tie_detailed.this, "\u5185\u5bb9\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
									break;
							}
						}
					}).showList(dataList, true, true);
					return true;
				}
			});
			reportTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageDialog dialog = new MessageDialog(Window_bbs_tie_detailed.this);
					dialog.setTitle("\u8fdd\u89c4\u4e3e\u62a5");
					dialog.setNegativeText("\u53d6\u6d88");
					dialog.setGravity(Gravity.TOP | Gravity.LEFT);
					dialog.setMessage("\u5e16\u5b50\u5185\u5bb9\u6d89\u53ca\u4ee5\u4e0b\u53ef\u4e3e\u62a5:\n1.\u8fdd\u53cd\u6cd5\u5f8b\n2.\u5ba3\u4f20\u5e7f\u544a\n3.\u8bed\u8a00\u653b\u51fb\n4.\u8bc8\u9a97\n5.\u5237\u5c4f\n\u6076\u610f\u4e3e\u62a5\u5c06\u5c01\u53f7\u5904\u7406");
					dialog.show(false, false, new MessageDialog.DialogButtonListener() {
						@Override
						public void onPositiveClick(Button btn, AlertDialog d) {
							if (AppConfig.isLoggedIn) {
								Toast.makeText(Window_bbs_tie_detailed.this, "\u4e3e\u62a5\u4e2d...", Toast.LENGTH_SHORT).show();
								// Report category "1" is used for the whole thread, with tid as
								// the target id. Category "2" for a single reply is sent from
								// showReplyReportDialog.
								sendReport("1", tid);
								d.dismiss();
							} else {
								Intent intent = new Intent();
								intent.setClass(Window_bbs_tie_detailed.this, Window_login.class);
								startActivity(intent);
								d.dismiss();
							}
						}

						@Override
						public void onNegativeClick(Button btn, AlertDialog d) {
							d.dismiss();
						}
					});
				}
			});
			//开始加载数据
			loadThreadContent();
			loadReplyList();
		} else {
			Toast.makeText(this, "\u6253\u5f00\u5e16\u5b50\u5931\u8d25\uff0c\u56e0\u4e3atid\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Reports a single reply under category "2", with the reply's id from the adapter. When not
	 * logged in, it opens the login screen instead.
	 */
	public void showReplyReportDialog(final String replyId) {
		MessageDialog dialog = new MessageDialog(Window_bbs_tie_detailed.this);
		dialog.setTitle("\u8fdd\u89c4\u4e3e\u62a5");
		dialog.setNegativeText("\u53d6\u6d88");
		dialog.setGravity(Gravity.TOP | Gravity.LEFT);
		dialog.setMessage("\u8bc4\u8bba\u5185\u5bb9\u6d89\u53ca\u4ee5\u4e0b\u53ef\u4e3e\u62a5:\n1.\u8fdd\u53cd\u6cd5\u5f8b\n2.\u5ba3\u4f20\u5e7f\u544a\n3.\u8bed\u8a00\u653b\u51fb\n4.\u8bc8\u9a97\n5.\u5237\u5c4f\n\u6076\u610f\u4e3e\u62a5\u5c06\u5c01\u53f7\u5904\u7406");
		dialog.show(false, false, new MessageDialog.DialogButtonListener() {
			@Override
			public void onPositiveClick(Button btn, AlertDialog d) {
				if (AppConfig.isLoggedIn) {
					d.dismiss();
					Toast.makeText(Window_bbs_tie_detailed.this, "\u4e3e\u62a5\u4e2d...", Toast.LENGTH_SHORT).show();
					sendReport("2", replyId);
				} else {
					d.dismiss();
					Intent intent = new Intent();
					intent.setClass(Window_bbs_tie_detailed.this, Window_login.class);
					startActivity(intent);
				}
			}

			@Override
			public void onNegativeClick(Button btn, AlertDialog d) {
				d.dismiss();
			}
		});
	}

	/**
	 * 发送请求载入帖子具体内容
	 */
	public void loadThreadContent() {
		// code is the current time in seconds and auth is 32 random characters. open is the MD5 of
		// the action name, tid, token, code, auth and the key from getbbsKey, joined in that
		// order. The key goes into the digest but not into the URL.
		String token = AppConfig.loginToken;
		String code = Long.toString(CommonUtils.currentTimeSeconds());
		String auth = CommonUtils.randomCode(false, 32);
		String open = CommonUtils.md5("getContent" + tid + token + code + auth + funNaHelper.getbbsKey(this));

		requestUrl = AppConfig.apiBaseUrl + "/bbs/tie_text.php";
		requestUrl += "?id=" + "getContent";
		requestUrl += "&tid=" + tid;
		requestUrl += "&token=" + token;
		requestUrl += "&code=" + code;
		requestUrl += "&auth=" + auth;
		requestUrl += "&open=" + open;

		Request request = new Request.Builder().url(requestUrl).build();
		// Code 1 routes the answer to the handler case that fills the post header.
		sendRequest(request, 1);
	}

	/**
	 * 发送请求载入回复列表
	 */
	public void loadReplyList() {
		// The page position comes from pageOffset; for example, after two onLoadMore calls it is
		// sent as "30". No login token is part of this request or its digest.
		String end = Integer.toString(pageOffset);
		String code = Long.toString(CommonUtils.currentTimeSeconds());
		String auth = CommonUtils.randomCode(false, 32);
		String open = CommonUtils.md5("reply_array" + tid + end + code + auth + funNaHelper.getbbsKey(this));

		requestUrl = AppConfig.apiBaseUrl + "/bbs/reply_list.php";
		requestUrl += "?id=" + "reply_array";
		requestUrl += "&tid=" + tid;
		requestUrl += "&end=" + end;
		requestUrl += "&code=" + code;
		requestUrl += "&auth=" + auth;
		requestUrl += "&open=" + open;

		Request request = new Request.Builder().url(requestUrl).build();
		sendRequest(request, 2);
	}

	/**
	 * 提交举报
	 *
	 * @param cation 分类，1帖子，2回复
	 * @param sid    id
	 */
	public void sendReport(String cation, String sid) {
		String token = AppConfig.loginToken;
		String code = Long.toString(CommonUtils.currentTimeSeconds());
		String auth = CommonUtils.randomCode(false, 32);
		// The digest joins sid before cation, the same order as the URL parameters below.
		String open = CommonUtils.md5("report" + sid + cation + token + code + auth + funNaHelper.getbbsKey(this));

		requestUrl = AppConfig.apiBaseUrl + "/bbs/jubao_api.php";
		requestUrl += "?id=" + "report";
		requestUrl += "&sid=" + sid;
		requestUrl += "&cation=" + cation;
		requestUrl += "&token=" + token;
		requestUrl += "&code=" + code;
		requestUrl += "&auth=" + auth;
		requestUrl += "&open=" + open;

		Request request = new Request.Builder().url(requestUrl).build();
		// Code 3 only shows a toast. The report dialogs were already dismissed before this call.
		sendRequest(request, 3);
	}

	/**
	 * 点赞帖子
	 */
	public void likeThread() {
		String token = AppConfig.loginToken;
		String code = Long.toString(CommonUtils.currentTimeSeconds());
		String auth = CommonUtils.randomCode(false, 32);
		// Builds the same kind of URL as loadThreadContent on the same script, but with the action
		// "setZan". The answer goes to handler case 4.
		String open = CommonUtils.md5("setZan" + tid + token + code + auth + funNaHelper.getbbsKey(this));

		requestUrl = AppConfig.apiBaseUrl + "/bbs/tie_text.php";
		requestUrl += "?id=" + "setZan";
		requestUrl += "&tid=" + tid;
		requestUrl += "&token=" + token;
		requestUrl += "&code=" + code;
		requestUrl += "&auth=" + auth;
		requestUrl += "&open=" + open;

		Request request = new Request.Builder().url(requestUrl).build();
		sendRequest(request, 4);
	}

	/**
	 * 发送请求提交回复
	 *
	 * @param text 文本内容
	 */
	public void submitReply(String text) {
		// "-1" is sent as hid for every reply made from this screen.
		String hid = "-1";
		String token = AppConfig.loginToken;
		String code = Long.toString(CommonUtils.currentTimeSeconds());
		String auth = CommonUtils.randomCode(false, 32);
		// The raw text goes into the digest, while the form field below carries the URL-encoded
		// text.
		String open = CommonUtils.md5("set_reply" + tid + hid + text + token + code + auth + funNaHelper.getbbsKey(this));

		requestUrl = AppConfig.apiBaseUrl + "/bbs/reply_text.php";
		requestUrl += "?id=" + "set_reply";
		requestUrl += "&tid=" + tid;
		requestUrl += "&hid=" + hid;
		requestUrl += "&token=" + token;
		requestUrl += "&code=" + code;
		requestUrl += "&auth=" + auth;
		requestUrl += "&open=" + open;

		FormBody.Builder builder = new FormBody.Builder();
		// The single-argument URLEncoder.encode uses the platform's default character encoding.
		builder.add("text", URLEncoder.encode(text));

		Request request = new Request.Builder().url(requestUrl).post(builder.build()).build();
		sendRequest(request, 5);
	}

	/**
	 * 发送请求
	 *
	 * @param request     要发送的请求
	 * @param handlerCode 指定消息码，用于handler更新UI，值为0代表不更新
	 */
	public void sendRequest(Request request, final int handlerCode) {
		// enqueue runs the call on OkHttp's own thread. Neither callback touches views; both only
		// post a message to the handler with the caller's code. A code with no case, such as 0,
		// only overwrites responseBody.
		httpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException exception) {
				// The error text stands in for the reply, so each case shows its own failure message
				handler.sendMessage(handler.obtainMessage(handlerCode, exception.toString()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				//请求响应成功，处理数据
				//Message消息是存放在消息队列中的，然后通过handler处理，这里就是刷新UI界面
				String body = response.body().string();
				// The body is read fully on the network thread, so the handler receives a plain
				// String.
				handler.sendMessage(handler.obtainMessage(handlerCode, body));
			}
		});
	}

	/**
	 * 展示帖子详情
	 *
	 * @param bbsTextData 已转换成JavaBean的结构化数据
	 */
	public void showThreadDetail(bbs_text_Data bbsTextData) {
		levelIcon.setVisibility(View.VISIBLE);
		// Integer.parseInt in setLevelBackground throws on a non-numeric l_exp. That exception
		// ends this method early and is caught by handler case 1.
		setLevelBackground(levelIcon, bbsTextData.l_exp);

		//设置变量
		Glide.with(Window_bbs_tie_detailed.this).load(bbsTextData.usertxUrl)
			.error(R.drawable.g8)
			.diskCacheStrategy(DiskCacheStrategy.NONE)
			.into(avatar);
		this.postTitle.setText(bbsTextData.title);
		this.postTime.setText(bbsTextData.time);
		this.postContent.setText(bbsTextData.text);
		this.authorName.setText(bbsTextData.username);
		// zan_num becomes the text that case 4 later parses and increments, so it must be an
		// integer string for a like to update the count.
		this.likeCount.setText(bbsTextData.zan_num);

		//添加徽章
		if (bbsTextData.medal_images.size() >= 1) {
			for (int i = 0; i < bbsTextData.medal_images.size(); i++) {
				ImageView medal = new ImageView(Window_bbs_tie_detailed.this);
				medalContainer.addView(medal);
				// The cast works because addView has just given the child the default
				// LinearLayout.LayoutParams of its LinearLayout parent.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) medal.getLayoutParams();
				params.height = DensityUtil.dip2px(Window_bbs_tie_detailed.this, 13.0F);
				params.width = DensityUtil.dip2px(Window_bbs_tie_detailed.this, 30.0F);
				params.setMargins(DensityUtil.dip2px(Window_bbs_tie_detailed.this, 3.0F), 0, 0, 0);
				medal.setLayoutParams(params);
				Glide.with(Window_bbs_tie_detailed.this)
					.load(bbsTextData.medal_images.get(i)).into(medal);
			}
		}

		//是否有图
		if (bbsTextData.images.size() > 1) {
			//多图
			for (int i = 0; i < bbsTextData.images.size(); i++) {
				imageAdapter.addItem(bbsTextData.images.get(i));
			}
			imageUrls = bbsTextData.images;
			imageGrid.setVisibility(View.VISIBLE);
		} else if (bbsTextData.images.size() == 1) {
			//单图
			mainImage.setVisibility(View.VISIBLE);
			Glide.with(Window_bbs_tie_detailed.this)
				.load(bbsTextData.images.get(0))
				.placeholder(R.drawable.f3)
				.into(mainImage);
			mainImageUrl = bbsTextData.images.get(0);
		}

		//昵称颜色变化
		this.authorName.setTextColor(Color.parseColor(bbsTextData.nameColor));

		//隐藏加载，显示内容；满足条件时显示违规处理按钮
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		likeButton.setVisibility(View.VISIBLE);
		replyList.setVisibility(View.VISIBLE);
		// The report button only appears when AppConfig.adminFlag is "1". It leads to
		// reportThread.
		if (AppConfig.adminFlag.equals("1")) {
			reportButton.setVisibility(View.VISIBLE);
		}

		//已赞则禁用点赞按钮
		if (bbsTextData.zan_status) {
			likeButton.setText("\u5df2\u8d5e");
			likeButton.setEnabled(false);
		}
	}

	/**
	 * 处理评论列表数据
	 */
	public void showReplies(bbs_msg_Data bbsMsgData) {
		// Hidden on every successful page, so the header's loading row only shows before the first
		// reply page arrives.
		replyLoadingLayout.setVisibility(View.GONE);
		for (int i = 0; i < bbsMsgData.data.size(); i++) {
			// Rows are appended with false as the first argument, while the handler's case 5
			// passes true for a reply added locally. Each page adds to the end of the list.
			replyAdapter.addItem(false, bbsMsgData.data.get(i).hid, bbsMsgData.data.get(i).tid, bbsMsgData.data.get(i).userid,
				bbsMsgData.data.get(i).usertxUrl, bbsMsgData.data.get(i).username, bbsMsgData.data.get(i).namecolor,
				bbsMsgData.data.get(i).time, bbsMsgData.data.get(i).louc, bbsMsgData.data.get(i).text,
				bbsMsgData.data.get(i).hui_num, bbsMsgData.data.get(i).medal_images);
		}
	}

	/**
	 * 设置帖子左侧等级背景
	 *
	 * @param view 要设置背景的view
	 * @param exp  经验值
	 */
	public void setLevelBackground(ImageView view, String exp) {
		// The value falls into the first bracket whose upper bound it does not exceed; for
		// example, 2500 is over 1 and at most 3000, so it gets hg. Values of 1 or less, including
		// negatives, get hf. Above 2000000 no background is set.
		int expNum = Integer.parseInt(exp);
		if (expNum <= 1) {
			//第一级
			view.setBackgroundResource(R.drawable.hf);
		} else if (expNum <= 3000) {
			//第二级
			view.setBackgroundResource(R.drawable.hg);
		} else if (expNum <= 6000) {
			//第三级
			view.setBackgroundResource(R.drawable.hh);
		} else if (expNum <= 10000) {
			//第四级
			view.setBackgroundResource(R.drawable.hi);
		} else if (expNum <= 40000) {
			//第五级
			view.setBackgroundResource(R.drawable.hj);
		} else if (expNum <= 80000) {
			//第六级
			view.setBackgroundResource(R.drawable.hk);
		} else if (expNum <= 200000) {
			//第七级
			view.setBackgroundResource(R.drawable.hl);
		} else if (expNum <= 400000) {
			//第八级
			view.setBackgroundResource(R.drawable.hm);
		} else if (expNum <= 1000000) {
			//第九级
			view.setBackgroundResource(R.drawable.hn);
		} else if (expNum <= 2000000) {
			//第十级
			view.setBackgroundResource(R.drawable.ho);
		}
	}

	@Override
	public void onLoadMore() {
		// Each load moves the window by 15 rows; for example, the third call asks for end=45. The
		// offset is raised before the request and is never reset, even if that page fails.
		pageOffset += 15;
		loadReplyList();
	}

}
