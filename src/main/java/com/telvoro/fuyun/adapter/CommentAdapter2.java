package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvoro.fuyun.R;

import java.util.ArrayList;
import java.util.List;

/** Recent comments on the user's work: who commented, and when. */
public class CommentAdapter2 extends BaseAdapter {

    private List<String[]> items = new ArrayList<>();
    private LayoutInflater inflater;
    private ListView listView;

    public CommentAdapter2(Context context, ListView listView) {
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
    }

    public void addItem(String nickname, String time) {
        items.add(new String[]{nickname, time});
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
            convertView = inflater.inflate(R.layout.item_comment2, parent, false);
            holder = new ViewHolder();
            holder.nickname = (TextView) convertView.findViewById(R.id.comment_nickname);
            holder.time = (TextView) convertView.findViewById(R.id.comment_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nickname.setText(items.get(position)[0]);
        holder.time.setText(items.get(position)[1]);
        return convertView;
    }

    class ViewHolder {
        TextView nickname;
        TextView time;
    }
}
