package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvoro.fuyun.R;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends BaseAdapter {

	private List<String> items; // 列表项内容
	
	private LayoutInflater inflater;  //列表项布局加载器

	private Context context;  //应用程序上下文，可以用来获取活动，布局等

	/**
	 * 这是一个字符串适配器
	 * @param context : 应用程序上下文
	 */
	public StringListAdapter(Context context) {
		this.context = context;
		if (items == null) {
			items = new ArrayList<String>();
		}
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 替换现有列表项
	 * @param items : 列表项内容
	 */
	public void replaceItems(List<String> items) {
		// The adapter holds its own copy, so clear() never empties the caller's list, even when
		// the same list comes back. A null list throws NullPointerException here.
		this.items.clear();
		this.items = new ArrayList<String>(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextViewHolder holder;
		if (convertView == null) {
			holder = new TextViewHolder();
			convertView = inflater.inflate(R.layout.cj, null);
			holder.text = (TextView) convertView
					.findViewById(R.id.i1);
			convertView.setTag(holder);
		} else {
			holder = (TextViewHolder) convertView.getTag();
		}
		holder.text.setText(""); // clear for re-use
		holder.text.setText(items.get(position));
		return convertView;
	}

	/**
	 * Holds the text view of a String item
	 */
	class TextViewHolder {
		TextView text;
	}

}
