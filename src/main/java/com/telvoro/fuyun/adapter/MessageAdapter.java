/*
 * Backs a list of notifications, each a MessageItem that addMessage builds from separate strings
 * and appends at the end. getView shows the avatar, loaded without Glide's disk cache, then a
 * caption picked by type, the time, the location, and the text only when it is non-empty. Callers
 * read fields back by position through the small getters and reset the list with clear. Each
 * change calls notifyDataSetChanged so the list redraws.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.MessageItem;
import com.telvoro.fuyun.view.CircleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<MessageItem> items;

    public MessageAdapter(Context context) {
        this.context = context;
        // Always true here, since items has no initializer, and the other methods assume a
        // non-null list.
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void addMessage(String type, String id, String nickname, String avatarUrl, String text, String subtitle, String topic, String time, String location) {
        MessageItem item = new MessageItem();
        if (items == null)
            items = new ArrayList<>();
        item.type = type;
        item.id = id;
        item.nickname = nickname;
        item.avatarUrl = avatarUrl;
        item.text = text;
        item.subtitle = subtitle;
        item.topic = topic;
        item.time = time;
        item.location = location;
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Empties the same list object in place rather than replacing it.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * These getters index items directly, so a position outside 0..getCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public String getText(int position){
        return items.get(position).text;
    }
    public String getTopic(int position){
        return items.get(position).topic;
    }
    public String getSubtitle(int position){
        return items.get(position).subtitle;
    }
    public String getType(int position){return items.get(position).type;}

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
            view = inflater.inflate(R.layout.c1, null);
            holder.avatar = (CircleImageView) view.findViewById(R.id.dg);
            holder.title = (TextView) view.findViewById(R.id.jp);
            holder.time = (TextView) view.findViewById(R.id.iv);
            holder.text = (TextView) view.findViewById(R.id.i1);
            holder.location = (TextView) view.findViewById(R.id.iy);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Every field is blanked and the text hidden first, so a recycled row never keeps values
        // from the message it showed before.
        holder.title.setText("");
        holder.time.setText("");
        holder.location.setText("");
        holder.text.setText("");
        holder.text.setVisibility(View.GONE);

        //显示头像
        Glide.with(context).load(items.get(position).avatarUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.avatar);

        // Type "1" gives the replied-to-you caption, and every other value, including unknown
        // ones, gives the liked-your-post caption. type must be non-null, since equals is called
        // on it.
        if(items.get(position).type.equals("1"))
            holder.title.setText(items.get(position).nickname + "回复了你：");
        else
            holder.title.setText(items.get(position).nickname + "赞了你的帖子");
        holder.time.setText(items.get(position).time);
        holder.location.setText(items.get(position).location);
        // Null and empty text both leave the text view hidden. For example, a like with text ""
        // shows only the caption, time and location.
        if (items.get(position).text != null && !items.get(position).text.equals("")) {
            holder.text.setText(items.get(position).text);
            holder.text.setVisibility(View.VISIBLE);
        } else
            holder.text.setVisibility(View.GONE);

        return view;
    }

    class ViewHolder {
        CircleImageView avatar;
        TextView title;
        TextView time;
        TextView text;
        TextView location;
    }
}
