/*
 * Shows a bottom input sheet for replying in a thread, posts the typed text as a signed request,
 * and passes a successful result back to the caller. showDialog builds the window and wires the
 * send button, and a send calls submitReply. submitReply builds the URL and digest, and
 * enqueueRequest runs the call off the main thread. The body is stored in responseBody and an
 * empty message with code 1 moves the handling onto the handler's thread. There it is parsed into
 * bbs_pinglun_Data, and only a msg of "true" reaches the ReplyCallback and closes the sheet.
 */
package com.telvoro.fuyun.view;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.R;
import com.telvoro.fuyun.jsonData.bbs_pinglun_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;

public class ReplyInputDialog extends Dialog {
	private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
	private funNa bbsKeyProvider = new funNa();
	private Gson gson = new Gson();
	private Context context;
	private EditText inputEdit;
	private ReplyCallback callback;
	private LoadingDialog loadingDialog;
	/**
	 * Holds the body, or the exception text, of the latest request until the handler reads it.
	 */
	private String responseBody;
	private String requestUrl;
	private String threadId;
	private String replyTo;
	private Dialog dialog;
	private Button sendButton;
	private View contentView;
	//艾特的用户id，为空为正常回复
	private String aiteId = "";
	//引用的回复id，为空为正常回复
	private String quotedId = "";
	private InputMethodManager inputMethodManager;
	public ReplyInputDialog(Context context, ReplyCallback callback) {
		super(context);

		this.context = context;
		this.callback = callback;
		this.inputMethodManager=(InputMethodManager)context.
				getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	//布局加载
	public void showDialog(String hid, String replyName,String preText,String aiteId,String quotedId) {
		// The visible sheet is a separate Dialog created on each call; bottom gravity and full
		// screen width make it span the bottom edge.
		dialog = new Dialog(context, R.style.b);
		contentView = LayoutInflater.from(context).inflate(R.layout.cq, null);
		threadId = hid;
		replyTo = replyName;
		this.aiteId=aiteId==null?"":aiteId;
		if(quotedId!=null){
			this.quotedId=quotedId;
		}
		inputEdit = contentView.findViewById(R.id.c1);
		sendButton = contentView.findViewById(R.id.g4);
		dialog.setContentView(contentView);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams labParams = window.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		labParams.width = dm.widthPixels;
		window.setAttributes(labParams);
		dialog.show();
		// The hint names the target, e.g. replyName "A" gives "回复A:".
		inputEdit.setHint("回复" + replyName + ":");
		if(preText!=null){
			inputEdit.setText(preText);
		}
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View mView) {
				// Text of zero or one character is ignored silently, e.g. "a" does nothing while
				// "ab" is sent.
				if (!(inputEdit.getText().toString().length()
						> 1)) {
					return;
				}
				// Kept in a field so the handler can dismiss it when the response arrives.
				loadingDialog = new LoadingDialog();
				loadingDialog.show(context, false, true);
				//发送评论请求

				submitReply(inputEdit.getText().toString());
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// This second toggle reverses the one made at the end of showDialog.
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			}
		});
		// Focus comes first so the forced keyboard opens on the input field.
		inputEdit.requestFocus();
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}

	/**
	 * The MD5 covers "set_reply", the fixed tid "-1", the thread id, the raw text, aiteId,
	 * quotedId, the login token, the current seconds, a 32-character random string and the
	 * bbsKeyProvider key, joined in that order with no separators. Every value but the text and
	 * the key also goes into the query string, and the text travels URL-encoded in the form field
	 * "text".
	 */
	public void submitReply(String content) {
		String String_hid = threadId;
		String String_source = AppConfig.loginToken;
		String String_time = Long
				.toString(CommonUtils.currentTimeSeconds());
		String String_str = CommonUtils.randomCode(false, 32);
		String String_key = bbsKeyProvider
				.getbbsKey(context);
		String md5Code = CommonUtils.md5("set_reply"
				+ "-1"
				+ String_hid
				+ content
				+ aiteId
				+ quotedId
				+ String_source
				+ String_time
				+ String_str
				+ String_key);
		requestUrl = AppConfig.apiBaseUrl + "bbs/reply_text.php";
		requestUrl += "?id=set_reply";
		requestUrl += "&tid=-1";
		requestUrl += "&hid=" + String_hid;
		requestUrl += "&aite=" + aiteId;
		requestUrl += "&a_hid=" + quotedId;
		requestUrl += "&token=" + String_source;
		requestUrl += "&code=" + String_time;
		requestUrl += "&auth=" + String_str;
		requestUrl += "&open=" + md5Code;
		FormBody.Builder params = new FormBody.Builder();
		params.add("text",
				URLEncoder.encode(content));
		Request request = new Request.Builder().url(requestUrl).post(params.build()).build();
		enqueueRequest(request, 1);
	}

	//发送请求
	public void enqueueRequest(Request request, final int which) {
		// Both callbacks run on an OkHttp worker thread, so they only store the result and post to
		// the handler instead of touching views.
		httpClient.newCall(request).enqueue(new Callback() {


			@Override
			public void onFailure(okhttp3.Call mCall, IOException e) {
				// the exception text takes the place of the body, which the parser rejects
				responseBody = String.valueOf(e);
				handler.sendEmptyMessage(which);
			}

			@Override
			public void onResponse(okhttp3.Call mCall, Response mResponse) throws IOException {
				responseBody = mResponse.body().string();
				handler.sendEmptyMessage(which);
			}

		});
	}

	/**
	 * Built without a Looper, the handler is bound to the thread that creates the dialog, so its
	 * toasts and dismiss calls run there.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
				case 1: {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					bbs_pinglun_Data data;
					try {
						data = gson.fromJson(responseBody, bbs_pinglun_Data.class);
						// A body that parses to null or has no msg is treated as malformed JSON,
						// so both cases end in the same failure toast.
						if (data == null || data.msg == null) throw new JsonSyntaxException("empty reply");
					} catch (Exception e) {
						Log.e("JSON", responseBody);
						Toast.makeText(context, "评论失败，请稍后再试", Toast.LENGTH_SHORT).show();
						break;
					}
					if (!data.msg.equals("true")) {
						//错误
						Toast.makeText(context, data.nr, Toast.LENGTH_SHORT).show();
						break;
					}
					// The text is read from the field again and its line breaks become spaces,
					// e.g. "a\nb" is passed as "a b".
					callback.onSubmit(data, inputEdit.getText().toString().replace("\n", " "));
					Toast.makeText(context, data.nr, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					break;
				}
			}
			// Returning false lets Handler's own handleMessage run as well.
			return false;
		}
	});

	public interface ReplyCallback {
		void onSubmit(bbs_pinglun_Data data, String content);
	}
}
