/*
 * Backs a list of message rows, each with an icon, title, subtitle and count badge, kept in one
 * static list. addMessage and setCount change that list and invalidate the view, and the static
 * getLink and getTitle read it by position. getView binds rows through a holder. The badge starts
 * light blue and visible, and turns red for titles containing "@我的消息" or "任务大厅". For those titles
 * it is hidden when the count is below 1.
 */
package com.telvoro.fuyun.community.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.community.model.MessageItem;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    /**
     * The list is static, so the latest MessageAdapter and the static getLink/getTitle share it. A
     * new adapter starts it empty.
     */
    private static List<MessageItem> messages;
    private LayoutInflater inflater;
    private ListView lv;

    public MessageAdapter(Context context, ListView listView) {
        inflater = LayoutInflater.from(context);
        lv = listView;
        // Replacing the static list here drops every row added through any earlier adapter, so
        // getLink and getTitle then answer only for this one.
        messages = new ArrayList<MessageItem>();
    }

    public void addMessage(int iconRes, String title, String subtitle, String count, String link) {
        if(messages == null){
            messages = new ArrayList<MessageItem>();
        }
        MessageItem message = new MessageItem();
        message.iconRes = iconRes;
        message.title = title;
        message.subtitle = subtitle;
        message.count = count;
        message.link = link;
        messages.add(message);
        // The attached list is told the data is invalid, so it redraws from the list, which now
        // holds the new row at the end.
        notifyDataSetInvalidated();
    }

    /**
     * position must be an existing index or get throws IndexOutOfBoundsException. For the two
     * special titles, count must be integer text, because getView parses it.
     */
    public void setCount(int position,String count){
        messages.get(position).count = count;
        notifyDataSetInvalidated();
    }

    /**
     * Both read the shared static list. Before any adapter is constructed the field is null, so
     * calling them throws NullPointerException.
     */
    public static String getLink(int position){return messages.get(position).link;}
    public static String getTitle(int position){return messages.get(position).title;}
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        if (convertView == null) {
            holder = new MessageViewHolder();
            convertView = inflater.inflate(R.layout.cx, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.d2);
            holder.titleView = (TextView) convertView.findViewById(R.id.iy);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.f0);
            holder.countView = (TextView) convertView.findViewById(R.id.cx);

            // Storing the holder as the tag lets a recycled row skip the findViewById lookups on
            // later binds.
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        holder.icon.setImageResource(messages.get(position).iconRes);
        holder.titleView.setText(messages.get(position).title);
        holder.subtitleView.setText(messages.get(position).subtitle);
        holder.countView.setText(messages.get(position).count);
        // Visibility and colour are reset on every bind because a recycled row may still be hidden
        // or red from the item it showed before.
        holder.countView.setVisibility(View.VISIBLE);
        setBadgeColor(holder.countView,"#81D4FA");

        // The count is parsed only for these titles. For example, "0" hides the badge, "3" keeps
        // it, and non-numeric text throws NumberFormatException.
        if (messages.get(position).title.contains("@我的消息")) {
            if(Integer.parseInt(messages.get(position).count) < 1){
                holder.countView.setVisibility(View.GONE);
            }
        }

        if (messages.get(position).title.contains("任务大厅")) {
            if(Integer.parseInt(messages.get(position).count) < 1){
                holder.countView.setVisibility(View.GONE);
            }
        }
        // Red replaces the default blue set above. Every other title keeps "#81D4FA".
        if (messages.get(position).title.contains("@我的消息")) {
            setBadgeColor(holder.countView,"#F44336");
        }

        if (messages.get(position).title.contains("任务大厅")) {
            setBadgeColor(holder.countView,"#F44336");
        }
        return convertView;
    }

    class MessageViewHolder {
        ImageView icon;
        TextView titleView;
        TextView subtitleView;
        TextView countView;
    }

    /**
     * The badge background must be a GradientDrawable, otherwise the cast throws
     * ClassCastException. The colour string must be one Color.parseColor accepts.
     */
    private void setBadgeColor(TextView badge, String color) {
        GradientDrawable drawable = (GradientDrawable) badge.getBackground();
        drawable.setColor(Color.parseColor(color));
    }
}
