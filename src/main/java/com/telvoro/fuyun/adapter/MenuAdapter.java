package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.R;

import java.util.ArrayList;
import java.util.List;

/** Menu grid cells (icon and label); flag 1 shows a "新" badge. Positions follow insertion order. */
public class MenuAdapter extends BaseAdapter {

    private List<Item> items = new ArrayList<>();
    private LayoutInflater inflater;
    private GridView gridView;

    public MenuAdapter(Context context, GridView gridView) {
        this.inflater = LayoutInflater.from(context);
        this.gridView = gridView;
    }

    public void addItem(int iconRes, String label, int flag) {
        Item item = new Item();
        item.iconRes = iconRes;
        item.label = label;
        item.flag = flag;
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_menu, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.menu_icon);
            holder.label = (TextView) convertView.findViewById(R.id.menu_label);
            holder.badge = (TextView) convertView.findViewById(R.id.menu_badge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Item item = items.get(position);
        holder.icon.setImageResource(item.iconRes);
        holder.label.setText(item.label);
        holder.badge.setVisibility(item.flag == 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    static class Item {
        int iconRes;
        String label;
        int flag;
    }

    class ViewHolder {
        ImageView icon;
        TextView label;
        TextView badge;
    }
}
