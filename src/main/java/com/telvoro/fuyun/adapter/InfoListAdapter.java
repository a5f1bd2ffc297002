/*
 * Backs a list of entries that each hold a title, author, content and date. Rows show only the
 * title and author. The content is never drawn but can be read back by position with getCodeAt,
 * and the date is stored without being used here. clear empties the list and notifies observers so
 * the view redraws with no rows.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

public class InfoListAdapter extends BaseAdapter {

	private List<ThreadInfo> items;

	private LayoutInflater inflater;

	private Context context;

	public InfoListAdapter(Context context) {
		this.context = context;
		if (items == null) {
			items = new ArrayList<ThreadInfo>();
		}
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Each call appends at the end, so an entry's position equals the number of addItem calls made
	 * before it since the last clear.
	 */
	public void addItem(String title, String author, String content, String date) {
		if (items == null) {
			items = new ArrayList<ThreadInfo>();
		}
		ThreadInfo item = new ThreadInfo();
		item.title = title;
		item.author = author;
		item.content = content;
		item.date = date;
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
		InfoViewHolder holder;
		if (convertView == null) {
			holder = new InfoViewHolder();
			convertView = inflater.inflate(R.layout.cr, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.i1);
			holder.subtitle = (TextView) convertView
					.findViewById(R.id.iy);
			convertView.setTag(holder);
		} else {
			holder = (InfoViewHolder) convertView.getTag();
		}
		holder.title.setText("加载中..."); // clear for re-use
		holder.subtitle.setText("加载中...");
		holder.title.setText(items.get(position).title);
		holder.subtitle.setText(items.get(position).author);
		return convertView;
	}

	/**
	 * After this, the attached list re-queries getCount, which now returns zero.
	 */
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Positions follow insertion order, so position 0 returns the content passed to the first
	 * addItem call after the last clear. An out-of-range position throws
	 * IndexOutOfBoundsException.
	 */
	public String getCodeAt(int position) {
		return items.get(position).content;
	}

	class InfoViewHolder {

		TextView title;
		TextView subtitle;

	}

}
