/*
 * Loads a paged list of forum threads from the bbs tie_list.php endpoint with t_type 4 into a
 * Footer_ListView, supporting pull-to-refresh, footer load-more and a compose button. loadPosts
 * signs and builds the GET URL from pageOffset and pageSize, and sendRequest runs it
 * asynchronously, keeping the body in responseBody and posting message 1. The handler turns that
 * body into a dialog, the empty view or new rows via showPosts. The refresh listener and
 * onLoadMore only adjust pageOffset and pullRefreshing before calling loadPosts.
 */
package com.telvoro.fuyun.community;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.R;
import com.telvoro.fuyun.Window_bbs_new;
import com.telvoro.fuyun.community.adapter.ThreadAdapter;
import com.telvoro.fuyun.community.json.Postlist_data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.CircleImageView;
import com.telvoro.fuyun.view.Footer_ListView;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;

public class NewThreadFragment extends Fragment implements View.OnClickListener,Footer_ListView.OnLoadMoreListener{
	private Footer_ListView listView;
	private LinearLayout emptyView;
	private CircleImageView writeButton;
	private ProgressBar progressBar;
	private ThreadAdapter adapter;
	private OkHttpClient httpClient = new OkHttpClient().newBuilder()
			.proxy(Proxy.NO_PROXY).build();
	/**
	 * Written on OkHttp's callback thread and read later by the handler; holds the exception text
	 * instead of a body when the call fails.
	 */
	private String responseBody;
	private Gson gson = new Gson();
	/**
	 * Sent as start: 0 for the first page and after a refresh, then 30, 60 and so on as load-more
	 * adds pageSize.
	 */
	private int pageOffset = 0;
	/**
	 * Sent unchanged as end, so every request carries end=30.
	 */
	private int pageSize = 30;
	/**
	 * Turns true once a page has delivered rows; after that an empty reply keeps the current list
	 * rather than showing the empty view.
	 */
	private boolean hasPosts = false;
	/**
	 * Tells the handler whether to clear the adapter before adding rows; the clear happens only on
	 * a good reply, so a failed refresh keeps what was shown.
	 */
	private boolean pullRefreshing = false;
	private SwipeRefreshLayout refreshLayout;
	private String url;
	private funNa keyProvider=new funNa();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			return inflater.inflate(R.layout.bk, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Looked up here because getView() only returns the layout once onCreateView has returned
		// it.
		listView = (Footer_ListView)getView().findViewById(R.id.ee);
		progressBar = (ProgressBar) getView().findViewById(R.id.g8);
		emptyView = (LinearLayout) getView().findViewById(R.id.fq);
		refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.hz);
		writeButton=(CircleImageView) getView().findViewById(R.id.fj);
		
		adapter = new ThreadAdapter(getActivity(),listView);
		listView.setAdapter(adapter);
		listView.setListener(this);
		listView.setLoadingView(R.layout.ce);
		writeButton.setOnClickListener(this);
		
		refreshLayout.setColorSchemeResources(R.color.ez);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Back to the first page; the old rows remain until the reply clears them.
				pageOffset = 0;
				pullRefreshing = true;
				loadPosts();
			}
		});

		loadPosts();
	}

	public void loadPosts() {
		String startString = Integer.toString(pageOffset);
		String endString = Integer.toString(pageSize);
		String timestamp = Long.toString(CommonUtils.currentTimeSeconds());
		String authCode = CommonUtils.randomCode(false, 32);
		
		// request signature over the parameters and the native bbs key
		String link="postlist"+"4"+"new"+startString+endString+timestamp+authCode+keyProvider.getbbsKey(getActivity());
        // link carries the id, t_type, ishot, start, end, code and auth values in the query's
        // order, without the empty p_type; its MD5 is sent as open, so both must change together.
        String md5link=CommonUtils.md5(link);

		url = AppConfig.apiBaseUrl + "/bbs/tie_list.php";
		url = url + "?id=postlist";
		url = url + "&t_type=4";
		url = url + "&p_type=";
		url = url + "&ishot=new";
		url = url + "&start="+startString;
		url = url + "&end="+endString;
		url = url + "&code="+timestamp;
		url = url + "&auth=" + authCode;
		url = url + "&open=" + md5link;

		Request request = new Request.Builder().url(url).build();
        sendRequest(request, 1);
	}

	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that created the
	 * fragment, so the view updates here run there instead of on OkHttp's thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Postlist_data data;
			switch (msg.what) {
			case 1:
				// Called before any outcome is checked, so the footer stops loading on success,
				// refusal and failure.
				listView.finishLoading();
				try {
					data = gson.fromJson(responseBody, Postlist_data.class);
					// A null result or missing msg is thrown as a parse error so it shares the
					// catch with malformed bodies and onFailure's exception text.
					if (data == null || data.msg == null) throw new JsonSyntaxException("empty reply");
				} catch (Exception e) {
					refreshLayout.setRefreshing(false);
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					MessageDialog dialog = new MessageDialog(getActivity());
					dialog.setNegativeText(null);
					dialog.setMessage("网络好像不太通畅，请下拉刷新重试");
					dialog.show(false, false, new MessageDialog.DialogButtonListener() {
						@Override
						public void onPositiveClick(Button button,
								AlertDialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void onNegativeClick(Button button,
								AlertDialog dialog) {
							dialog.dismiss();
						}
					});
					break;
				}
				// Only the exact string "true" continues; anything else shows nr in a dialog and
				// leaves the rows untouched.
				if (!(data.msg.equals("true"))) {
					progressBar.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
					listView.setVisibility(View.VISIBLE);
					MessageDialog dialog = new MessageDialog(getActivity());
					dialog.setNegativeText(null);
					dialog.setMessage(data.nr);
					dialog.show(false, false, new MessageDialog.DialogButtonListener() {
						@Override
						public void onPositiveClick(Button button,
								AlertDialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void onNegativeClick(Button button,
								AlertDialog dialog) {
							dialog.dismiss();
						}
					});
					break;
				}
				// Without a row list the empty view shows only if nothing has loaded yet, and only
				// then does a refresh clear the adapter.
				if (data.data== null) {
					progressBar.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
					if (!hasPosts) {
						emptyView.setVisibility(View.VISIBLE);
						if (pullRefreshing)
							adapter.clear();
					}

				} else {
					// On refresh the old rows are dropped just before page 0 is added; load-more
					// appends.
					if (pullRefreshing)
						adapter.clear();
					showPosts(data);
				}
				break;
			}
		}
	};

	public void sendRequest(Request request, final int what) {
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call requestCall, IOException e) {
				// The failure text stands in for the body, so the parser rejects it as a bad reply.
				responseBody = e.toString();
				handler.sendEmptyMessage(what);
			}

			@Override
			public void onResponse(Call requestCall, Response response) throws IOException {
				// string() reads the full body before the message is posted, so the handler sees
				// the whole reply.
				responseBody = response.body().string();
				handler.sendEmptyMessage(what);
			}
		});
	}

	public void showPosts(Postlist_data data) {
		refreshLayout.setRefreshing(false);

		for (int i = 0; i < data.data.size(); i++) {
			adapter.addThread(data.data.get(i).tid, data.data.get(i).title,
					data.data.get(i).text, data.data.get(i).usertxUrl,
					data.data.get(i).username, data.data.get(i).t_lll, data.data.get(i).t_pll,
					data.data.get(i).time, data.data.get(i).images);
		}

		// Rows present: hide the empty view and record hasPosts; none: show the empty view only
		// when no earlier page had rows.
		if (data.data.size() > 0) {
			emptyView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			hasPosts = true;
		} else {
			progressBar.setVisibility(View.GONE);
			
			if (!hasPosts)
				emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadMore() {
		// Example: from offset 0 this gives 30, so the next URL has start=30&end=30.
		pageOffset += pageSize;
		pullRefreshing = false;
		loadPosts();
	}

	@Override
	public void onClick(View v) {
		// Only the compose button id starts an activity; other ids do nothing.
		switch (v.getId()) {
		case R.id.fj:
			Intent intent=new Intent();
			intent.setClass(getActivity(), Window_bbs_new.class);
			// The compose screen gets the "lid" extra from AppConfig.boardId.
			intent.putExtra("lid",AppConfig.boardId);
			startActivity(intent);
			break;
			
		default:
			break;
		}
	}
}
