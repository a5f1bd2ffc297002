/*
 * Backs a list of messages, each added as an id, an HTML text and a time string. getView recycles
 * rows through a holder in the view tag, blanks a reused row, then fills in the time, the title
 * and the converted text. clear drops every message and invalidates the data set instead of only
 * reporting a change.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.ReplyInfo;
import com.telvoro.fuyun.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows show the message's time, its title (kept in id) and its HTML text converted to spans.
 */
public class RichTextListAdapter extends BaseAdapter {

	private List<ReplyInfo> items;

	private LayoutInflater inflater;

	private Context context;

	public RichTextListAdapter(Context context) {
		this.context = context;
		if (items == null) {
			items = new ArrayList<ReplyInfo>();
		}
		inflater = LayoutInflater.from(context);
	}

	public void addItem(String id, String replyInfo, String time) {
		ReplyInfo item = new ReplyInfo();
		if (items == null) {
			items = new ArrayList<ReplyInfo>();
		}
		item.id = id;
		item.text = replyInfo;
		item.time = time;
		items.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RichViewHolder holder;
		if (convertView == null) {
			holder = new RichViewHolder();
			convertView = inflater.inflate(R.layout.ct,
					null);
			holder.time = (TextView) convertView
					.findViewById(R.id.iv);
			holder.text = (TextView) convertView
					.findViewById(R.id.i1);
			holder.title = (TextView) convertView
					.findViewById(R.id.iy);
			convertView.setTag(holder);
		} else {
			// A reused row still shows the previous message until the new values are set below.
			// Blanking the time and title and putting loading text into the body resets the row
			// first.
			holder = (RichViewHolder) convertView.getTag();
			holder.time.setText("");
			holder.title.setText("");
			holder.text.setText("加载中...");
		}
		// LinkMovementMethod makes clickable spans in the converted text respond to taps. Without
		// it, links would render but do nothing when touched.
		holder.text.setMovementMethod(LinkMovementMethod.getInstance());
		holder.time.setText(items.get(position).time);
		holder.title.setText(items.get(position).id);
		// The time and title are plain strings, while the body goes through
		// CommonUtils.htmlToSpanned with the context before it is shown.
		holder.text.setText(CommonUtils.htmlToSpanned(context,
				items.get(position).text));
		return convertView;
	}

	public void clear() {
		items.clear();
		// Invalidation tells the attached view the old data is gone entirely, not just changed.
		// The view then rebuilds from the now empty list.
		notifyDataSetInvalidated();
	}

	class RichViewHolder {

		TextView title;
		TextView time;
		TextView text;
		
	}

}
