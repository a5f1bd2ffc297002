/*
 * Backs a list of posts held as PostItem objects, which addItem puts either at the top or at the
 * end and the getters read back by position. getView first resets a row through showLoadingState,
 * then binds the avatar, the nickname in the post's own color, time, floor, text, a reply-count
 * label and a row of small images. That order matters because showLoadingState also empties the
 * image row, which getView refills with one ImageView per image URL.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.PostItem;
import com.telvoro.fuyun.util.DensityUtil;
import com.telvoro.fuyun.view.CircleImageView;
import com.telvoro.fuyun.view.Footer_ListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<PostItem> items;
    private Footer_ListView footer;

    public PostAdapter(Context context, Footer_ListView footer) {
        this.context = context;
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.footer = footer;
    }

    public String getId(int position) {
        return items.get(position).id;
    }

    public String getAvatarUrl(int position) {
        return items.get(position).avatarUrl;
    }

    public String getNickname(int position) {
        return items.get(position).nickname;
    }

    public String getUserId(int position) {
        return items.get(position).userId;
    }

    public String getColor(int position) {
        return items.get(position).color;
    }

    public String getTime(int position) {
        return items.get(position).time;
    }

    public String getText(int position) {
        return items.get(position).text;
    }

    public List<String> getImages(int position) {
        return items.get(position).images;
    }

    /**
     * With insertTop the item becomes row 0 and every existing row shifts down by one; otherwise
     * it is appended. The images list is stored as the same reference that was passed in.
     */
    public void addItem(boolean insertTop, String id, String threadId, String userId, String avatarUrl, String nickname, String color, String time, String floor, String text, String replyCount, List<String> images) {
        if (items == null)
            items = new ArrayList<>();
        PostItem item = new PostItem();
        item.id = id;
        item.threadId = threadId;
        item.userId = userId;
        item.avatarUrl = avatarUrl;
        item.nickname = nickname;
        item.color = color;
        item.time = time;
        item.floor = floor;
        item.text = text;
        item.replyCount = replyCount;
        item.images = images;
        if (insertTop)
            items.add(0,item);
        else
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
        // Ids equal positions, so after an insertTop add every existing post's id grows by one.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup group) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.c3, null);
            holder.images = (LinearLayout) view.findViewById(R.id.eu);
            holder.avatar = (CircleImageView) view.findViewById(R.id.dg);
            holder.nickname = (TextView) view.findViewById(R.id.jp);
            holder.time = (TextView) view.findViewById(R.id.iv);
            holder.floor = (TextView) view.findViewById(R.id.ep);
            holder.text = (TextView) view.findViewById(R.id.i1);
            holder.replyCount = (TextView) view.findViewById(R.id.cy);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Runs before any binding so that a recycled row starts from placeholder values.
        // replyCount is not reset there, but both branches below set its visibility.
        showLoadingState(holder);

        //显示头像
        Glide.with(context).load(items.get(position).avatarUrl)
                .error(R.drawable.g8)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.avatar);
        holder.nickname.setText(items.get(position).nickname);
        // color must be a string Color.parseColor accepts, such as "#212121", or this throws
        // IllegalArgumentException.
        holder.nickname.setTextColor(Color.parseColor(items.get(position).color));
        holder.time.setText(items.get(position).time);
        holder.floor.setText(items.get(position).floor);
        holder.text.setText(items.get(position).text);
        // A count of "0" hides the label, and any other string, e.g. "5", shows it as a
        // view-5-replies label.
        if (!items.get(position).replyCount.equals("0")) {
            holder.replyCount.setVisibility(View.VISIBLE);
            holder.replyCount.setText("查看" + items.get(position).replyCount + "条回复");
        } else
            holder.replyCount.setVisibility(View.GONE);

        // The image row was emptied in showLoadingState, so this loop adds exactly one ImageView
        // per URL; without that reset, a recycled row would also keep the previous post's images.
        for (int i = 0; i < items.get(position).images.size(); i++) {
            ImageView image = new ImageView(context);
            ((LinearLayout) holder.images).addView(image);
            // getLayoutParams is read after addView because a newly created ImageView has no
            // layout params until the LinearLayout assigns its defaults.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
            // Each image is 30 wide and 13 high with a left margin of 3, all given as values
            // passed through DensityUtil.dip2px.
            params.height = DensityUtil.dip2px(context, 13.0F);
            params.width = DensityUtil.dip2px(context, 30.0F);
            params.setMargins(DensityUtil.dip2px(context, 3.0F), 0, 0, 0);
            image.setLayoutParams(params);

            Glide.with(context).load(items.get(position).images.get(i)).into(image);

        }

        return view;
    }

    /**
     * Puts a row into its placeholder state: the default avatar drawable, a loading label in
     * #212121, empty time, floor and text, and no images.
     */
    public void showLoadingState(ViewHolder holder) {
        //显示头像
        Glide.with(context).load(R.drawable.g8).into(holder.avatar);
        holder.nickname.setText("加载中...");
        holder.nickname.setTextColor(Color.parseColor("#212121"));
        holder.time.setText("");
        holder.floor.setText("");
        holder.text.setText("");
        holder.images.removeAllViews();
    }

    class ViewHolder {
        CircleImageView avatar;
        TextView nickname;
        TextView time;
        TextView floor;
        TextView text;
        TextView replyCount;
        LinearLayout images;
    }
}
