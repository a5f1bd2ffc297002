/*
 * Shows a grid of color swatches: each string passed to addItem becomes a cell whose label
 * background is tinted with that color. getView reuses cells through a holder kept in the view
 * tag, then applyColor parses the string and recolors the label's existing background drawable.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.ImageRef;

import java.util.ArrayList;
import java.util.List;

public class ColorGridAdapter extends BaseAdapter {

	private List<ImageRef> items;

	private LayoutInflater inflater;

	private Context context;
	
	private GridView gridView;

	public ColorGridAdapter(Context context, GridView gridView) {
		this.context = context;
		// The field has no initializer, so this always creates the empty list before the first
		// getCount call.
		if (items == null) {
			items = new ArrayList<ImageRef>();
		}
		inflater = LayoutInflater.from(context);
		this.gridView = gridView;
	}

	public void addItem(String color) {
		if (items == null) {
			items = new ArrayList<ImageRef>();
		}
		ImageRef item = new ImageRef();
		item.label = color;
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
		ColorViewHolder holder;
		if (convertView == null) {
			holder = new ColorViewHolder();
			convertView = inflater.inflate(R.layout.c5, null);
			holder.label = (TextView) convertView
					.findViewById(R.id.bd);
			convertView.setTag(holder);
		} else {
			holder = (ColorViewHolder) convertView.getTag();
		}
		applyColor(holder.label, items.get(position).label);
		return convertView;
	}

	/**
	 * The label background must be a GradientDrawable or the cast throws ClassCastException.
	 * mutate() gives this view its own drawable state, so tinting one swatch does not recolor
	 * others built from the same resource. Color.parseColor accepts forms like "#FF0000" or
	 * "#80FF0000" and throws IllegalArgumentException for anything else, which then propagates out
	 * of getView.
	 */
	public void applyColor(TextView view, String color) {
		GradientDrawable v = (GradientDrawable)view.getBackground().mutate();
		v.setColor(Color.parseColor(color));
	}

	class ColorViewHolder {

		TextView label;
	}

}
