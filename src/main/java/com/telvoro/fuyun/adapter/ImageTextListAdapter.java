/*
 * Backs a list whose rows pair a title with an image given as an int value. addItem stores both in
 * a StatusInfo and notifies the list. getView recycles rows through a holder in the view tag, sets
 * the title, then has Glide load the int into the row's ImageView.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.StatusInfo;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ImageTextListAdapter extends BaseAdapter {

	private List<StatusInfo> items; // 列表项内容

	private LayoutInflater inflater; // 列表项布局填充器

	private Context context; // 应用程序上下文，用来加载布局和图片

	/**
	 * 初始化适配器，加载列表项布局
	 * 
	 * @param context
	 */
	public ImageTextListAdapter(Context context) {
		this.context = context;
		// The field starts null, so the constructor always creates the empty list.
		if (items == null) {
			items = new ArrayList<StatusInfo>();
		}
		inflater = LayoutInflater.from(context);
	}

	/**
	 * @param imageRef
	 *            : 图片
	 * @param title
	 *            : 标题
	 */
	public void addItem(int imageRef, String title) {
		if (items == null) {
			items = new ArrayList<StatusInfo>();
		}
		StatusInfo item = new StatusInfo();
		// The int goes into code and the title into message. getView reads them back from these
		// same fields, so both must stay in step.
		item.code = imageRef;
		item.message = title;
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
		ImageTextViewHolder holder;
		if (convertView == null) {
			holder = new ImageTextViewHolder();
			convertView = inflater.inflate(R.layout.cv, null);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.dg);
			holder.title = (TextView) convertView
					.findViewById(R.id.i1);
			convertView.setTag(holder);
		} else {
			holder = (ImageTextViewHolder) convertView.getTag();
		}
		holder.title.setText(items.get(position).message);
		// Boxing the value to Integer makes Glide treat it as a drawable resource id rather than
		// as a path or URL. A value that is not a valid resource makes the load fail for that row.
		Glide.with(context)
				.load(Integer.valueOf(items.get(position).code)).into(holder.thumbnail);
		return convertView;
	}

	/**
	 * 带标题的图片
	 *
	 */
	class ImageTextViewHolder {

		ImageView thumbnail;
		TextView title;
		
	}

}
