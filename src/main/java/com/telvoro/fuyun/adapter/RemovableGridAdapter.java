/*
 * Keeps chosen image paths as UserRef names for a GridView, newest first. addUnique skips a path
 * that is already present, and getValues returns the non-null names in display order. Each cell's
 * remove button deletes its own item and redraws the grid.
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
import com.telvoro.fuyun.model.UserRef;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of chosen images, each with its own remove button.
 */
public class RemovableGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private GridView grid;
    private List<UserRef> items;

    public RemovableGridAdapter(Context context, GridView grid) {
        this.context = context;
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.grid = grid;
    }

    /**
     * Adds path only if no item has an equal name. New entries go to index 0, so the newest is
     * shown first.
     */
    public void addUnique(String path) {
        if (items == null)
            items = new ArrayList<>();
        boolean isSame = false;
        // Linear scan comparing each stored name to path. The first match stops the scan, and then
        // nothing is added.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name.equals(path)) {
                isSame = true;
                break;
            }
        }
        if (!isSame) {
            UserRef item = new UserRef();
            item.name = path;
            items.add(0, item);
            notifyDataSetChanged();
        }
    }

    /**
     * Builds a new list on each call, so changing it leaves items untouched. The order matches the
     * grid, newest first.
     */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name != null)
                values.add(items.get(i).name);
        }
        return values;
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
    public View getView(final int position, View view, ViewGroup group) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.cs, null);
            holder.avatar = (ImageView) view.findViewById(R.id.dg);
            holder.removeButton = (ImageView) view.findViewById(R.id.bo);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // If the path cannot be loaded, Glide shows R.drawable.ft instead.
        Glide.with(context).load(items.get(position).name).error(R.drawable.ft).into(holder.avatar);

        // The listener is set again on every bind, so the captured position belongs to the row now
        // shown. Removing index 0 from [c, b, a] leaves [b, a], and the redraw moves each later
        // cell up one place.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                items.remove(position);
                notifyDataSetChanged();
            }
        });
        return view;
    }

    class ViewHolder {
        ImageView avatar;
        ImageView removeButton;
    }
}
