/*
 * Shows a bottom share sheet with three fixed targets in a grid and passes the tapped index to the
 * caller. showDialog stores the listener, builds the window, fills the adapter through loadItems,
 * and closes the sheet after the listener returns.
 */
package com.telvoro.fuyun.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.adapter.ImageTextListAdapter;

public class ShareDialog extends Dialog {
	private Dialog dialog;
	private Context context;
	private View contentView;
	private GridView gridView;
	private ImageTextListAdapter adapter;
	/**
	 * iconIds and labels are parallel arrays: entry i of each forms grid item i, so both must keep
	 * the same length and order.
	 */
	private int[] iconIds = new int[]{R.drawable.i4, R.drawable.gi, R.drawable.gl};
	private String[] labels = new String[]{"微信好友", "手机QQ", "QQ空间"};
	OnShareItemListener listener;

	public ShareDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void showDialog(OnShareItemListener listener) {
		this.listener = listener;
		dialog = new Dialog(context, R.style.b);
		contentView = LayoutInflater.from(context).inflate(R.layout.cw, null);
		gridView = contentView.findViewById(R.id.ct);
		dialog.setContentView(contentView);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics displayMetrics =
				context.getResources().getDisplayMetrics();
		params.width = displayMetrics.widthPixels;
		window.setAttributes(params);
		dialog.show();

		adapter = new ImageTextListAdapter(context);
		gridView.setAdapter(adapter);
		loadItems();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position passed on is the array index, 0 for 微信好友 up to 2 for QQ空间, and the
				// listener runs before the sheet is dismissed.
				ShareDialog.this.listener.onSelected(position);
				ShareDialog.this.dialog.dismiss();
			}
		});
	}

	public void loadItems() {
		for (int i = 0; i < iconIds.length; i++) {
			adapter.addItem(iconIds[i], labels[i]);
		}
	}

	public interface OnShareItemListener {
		void onSelected(int which);
	}
}
