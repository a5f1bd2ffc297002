/*
 * Shows a grid of avatar images fetched from the server's userport.php endpoint with cation=5, in
 * pages of 50. onActivityCreated binds the grid and requests the first page, and a scroll listener
 * asks for the next page when the grid comes to rest on its last item. requestPage signs and
 * builds the URL, and execute sends it on OkHttp's worker thread and posts message 1 to handler.
 * The handler parses the shared responseText on its own thread, then passes the avatar URLs to
 * showPorts or shows an error dialog. The scroll listener, the handler and showPorts all share the
 * start offset and the loading flag.
 */
package com.telvoro.fuyun.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.adapter.ImageGridAdapter2;
import com.telvoro.fuyun.jsonData.userPort_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;

public class AvatarFragmentFive extends android.support.v4.app.Fragment {

	private GridView gridView;
	private ProgressBar progressBar;
	private ImageGridAdapter2 adapter;
	/**
	 * Built with Proxy.NO_PROXY, so requests go straight to the server even when the device has a
	 * system proxy set.
	 */
	private OkHttpClient client = new OkHttpClient().newBuilder()
			.proxy(Proxy.NO_PROXY)
			.build();
	/**
	 * Written by the OkHttp callback on a worker thread and read later by handler; it holds either
	 * the reply body or the exception text.
	 */
	private String responseText;
	private funNa nativeKeys = new funNa();
	private com.google.gson.Gson gson = new com.google.gson.Gson();
	private String url;
	/**
	 * Offset of the page being requested: it grows by 50 for each extra page and drops back by 50
	 * when a page fails.
	 */
	private int start;
	private int pageSize;
	/**
	 * Set while a scroll-triggered page is pending; after a reply with no data it stays set, so
	 * later scrolls send nothing.
	 */
	private boolean loading = false;

	// 创建视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bg, container, false);
	}

	// 初始化头像列表并加载第一页
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		gridView = (GridView)getView().findViewById(R.id.cr);
		progressBar = (ProgressBar)getView().findViewById(R.id.g8);
		adapter = new ImageGridAdapter2(getActivity(), gridView);
		gridView.setAdapter(adapter);
		// The first page starts at offset 0 and asks for 50 items, and later pages use 50, 100 and
		// so on.
		start = 0;
		pageSize = 50;
		requestPage(start, pageSize);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged (AbsListView view, int scrollState) {
				// Checking only when scrolling stops gives one chance to load per settle at the
				// bottom, not one per scroll event.
				if (scrollState == SCROLL_STATE_IDLE) {
					// 判断是否到滑动底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// The flag keeps a pending page from being requested twice; showPorts
						// clears it after the items are added; a failed page clears it and takes start back.
						if (!loading) {
							loading = true;
							// 移动开始位置
							start += 50;
							// 请求更多头像
							requestPage(start, pageSize);
						}
					}
				}
			}

			@Override
			public void onScroll (AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){

			}
		});
	}

	/**
	 * The second argument is sent as end, and both callers pass pageSize (50), a count rather than
	 * an end offset.
	 */
	public void requestPage (int start, int end) {
		String appKey = AppConfig.loginToken;
		String timeStamp = Long.toString(CommonUtils.currentTimeSeconds());
		String signNonce = CommonUtils.randomCode(false, 32);
		String appCode = "get_port5";
		// MD5 over appCode, start, end, token, timestamp, nonce and the funNa key joined without
		// separators; for start 50 and end 50 the string begins get_port55050.
		String signature = CommonUtils.md5(appCode
				+ start
				+ end
				+ appKey
				+ timeStamp
				+ signNonce
				+ nativeKeys.getUserPortKey(getActivity()));

		// Values are appended without URL encoding, and cation=5 matches the digit at the end of
		// appCode.
		url = AppConfig.apiBaseUrl + "userport.php";
		url += "?id=get_port";
		url += "&cation=5";
		url += "&start="+start;
		url += "&end="+end;
		url += "&token="+appKey;
		url += "&code="+timeStamp;
		url += "&auth="+signNonce;
		url += "&open="+signature;

		Request request = new Request.Builder()
				.url(url)
				.build();
		execute(request, 1);
	}

	/**
	 * Both callbacks run off the main thread, store text in responseText and post what to handler,
	 * so a network failure and a reply reach the same parsing code.
	 */
	public void execute (Request request, final int what) {
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				responseText = e.toString();
				handler.sendEmptyMessage(what);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Reads the whole body whatever the HTTP status, because success is decided from
				// the parsed msg field.
				responseText = response.body().string();
				handler.sendEmptyMessage(what);
			}
		});
	}

	/**
	 * Made without a Looper argument, so messages run on the thread that built the fragment, where
	 * dialogs and views can be used.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			// A reply can arrive after the fragment is detached, and with no activity there is
			// nowhere to show it.
			if (getActivity() == null) return;
			switch (msg.what) {
				case 1:
					userPort_Data user = null;
					try {
						user = gson.fromJson(responseText, userPort_Data.class);
						// A null result or missing msg is thrown so it takes the same dialog path
						// as text that does not parse, such as the exception text from onFailure.
						if (user == null || user.msg == null) throw new com.google.gson.JsonSyntaxException("empty reply");
					} catch (Exception e) {
						MessageDialog popup = new MessageDialog(getActivity());
						popup.setIcon(0);
						popup.setTitle("发生错误");
						popup.setMessage("网络好像不太通畅，获取头像数据失败，请稍后重试一次");
						popup.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
								// Confirming closes the host activity; the negative button only
								// dismisses the dialog and keeps the grid.
								getActivity().finish();
								System.gc();
							}

							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
						// Clearing the flag and moving start back by 50 lets the next scroll to
						// the bottom retry the same page.
						loading = false;
						start -= 50;
						break;
					}

					// Only the exact string true counts as success; for any other value, nr
					// carries the text shown to the user.
					boolean success = user.msg.equals("true");
					if (success) {
						if (user.data == null) {
							Toast.makeText(getActivity(), "没有更多头像啦", Toast.LENGTH_SHORT).show();
						} else {
							showPorts(user);
						}
					} else {
						loading = false;
						start -= 50;
						MessageDialog popup = new MessageDialog(getActivity());
						popup.setIcon(0);
						popup.setTitle("发生错误");
						popup.setMessage(user.nr);
						popup.show(false, false, new MessageDialog.DialogButtonListener() {
							@Override
							public void onPositiveClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
								getActivity().finish();
								System.gc();
							}

							@Override
							public void onNegativeClick(Button button, AlertDialog dialog) {
								dialog.dismiss();
							}
						});
					}

					break;
				default:
					break;
			}
		}
	};

	/**
	 * Hides the progress bar, shows the grid and appends each URL in reply order; loading is
	 * cleared after the items are added, and an empty list still clears it.
	 */
	public void showPorts (userPort_Data data) {
		progressBar.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		for (int i=0; i < data.data.size(); i++) {
			String url = data.data.get(i).url;
			adapter.addItem(url);
		}
		loading = false;
	}
}
