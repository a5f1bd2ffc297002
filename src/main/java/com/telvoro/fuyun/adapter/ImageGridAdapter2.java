/*
 * Shows a grid of images that Glide loads from the strings added with addItem, and opens an
 * AvatarDialog for the tapped cell. The constructor installs the click listener on the given
 * GridView, and getView recycles cells through a holder stored in the view tag.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.TitleInfo;
import com.telvoro.fuyun.view.AvatarDialog;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter2 extends BaseAdapter {

	private List<TitleInfo> items;

	private LayoutInflater inflater;

	private Context context;
	
	private GridView gridView;

	public ImageGridAdapter2(final Context context, GridView gridView) {
		this.context = context;
		if (items == null) {
			items = new ArrayList<TitleInfo>();
		}
		inflater = LayoutInflater.from(context);
		this.gridView = gridView;
		// The listener looks up items by the clicked position, so the grid's positions must match
		// this adapter's list. It hands the dialog the same string that Glide loads for that cell.
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				AvatarDialog avatarDialog = new AvatarDialog();
				avatarDialog.show(context, items.get(position).text);
			}
		});
	}

	/**
	 * Appends one entry and notifies the grid so it redraws with the new cell at the end.
	 */
	public void addItem(String imageRef) {
		if (items == null) {
			items = new ArrayList<TitleInfo>();
		}
		TitleInfo item = new TitleInfo();
		item.text = imageRef;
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
		ImageViewHolder holder;
		if (convertView == null) {
			holder = new ImageViewHolder();
			convertView = inflater.inflate(R.layout.da, null);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.d2);
			convertView.setTag(holder);
		} else {
			holder = (ImageViewHolder) convertView.getTag();
		}
		// The placeholder drawable shows until loading finishes. Calling into() on a recycled
		// ImageView replaces the request left by the cell's previous item, so an old image does
		// not land on the new position.
		Glide.with(context)
				.load(items.get(position).text)
				.placeholder(R.drawable.hz)
				.into(holder.thumbnail);
		return convertView;
	}

	class ImageViewHolder {

		ImageView thumbnail;
		
	}

}
