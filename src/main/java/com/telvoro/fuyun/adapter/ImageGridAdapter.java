/*
 * Feeds a GridView with one image per item: each item keeps an image source in its text field, and
 * Glide loads that source into the cell's ImageView. Callers append sources with addItem, which
 * redraws the grid at once, and nothing in this class removes items.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.TitleInfo;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private GridView grid;
    private List<TitleInfo> items;

    public ImageGridAdapter(Context context, GridView grid) {
        this.context = context;
        // items has no initializer, so this check always creates the list, and getCount relies on
        // it being non-null.
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.grid = grid;
    }

    /**
     * Appends imageUrl as the item's text. Duplicates are kept, so the same source can appear twice.
     */
    public void addItem(String imageUrl) {
        if (items == null)
            items = new ArrayList<>();
        TitleInfo item = new TitleInfo();
        item.text = imageUrl;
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
        // Ids equal positions, and since addItem only appends, an item's id stays the same once it
        // is added.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup group) {
        ViewHolder holder;
        // A recycled cell keeps its ViewHolder in the view tag, so findViewById runs only for a
        // newly inflated cell, and Glide is called on every bind so the new source replaces the
        // old one.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.cy, null);
            holder.image = (ImageView) view.findViewById(R.id.d2);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        //加载图片
        Glide.with(context).load(items.get(position).text).into(holder.image);

        return view;
    }

    class ViewHolder {
        ImageView image;
    }
}
