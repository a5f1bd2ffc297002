/*
 * Feeds a Footer_ListView with post summaries: title, content cut to 40 characters, author, reply
 * and view counts, time, avatar and up to three thumbnails. The constructor adds a click listener
 * to the list. It opens Window_bbs_tie_detailed with the row's tid as the "tid" extra, or shows a
 * toast when the tid is null or empty. addThread appends and clear empties, and each calls
 * notifyDataSetChanged. getView first resets a recycled row to local placeholders and hidden
 * thumbnails, then lets Glide load the remote images.
 */
package com.telvoro.fuyun.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.Window_bbs_tie_detailed;
import com.telvoro.fuyun.community.model.PostItem;
import com.telvoro.fuyun.view.CircleImageView;
import com.telvoro.fuyun.view.Footer_ListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class ThreadAdapter extends BaseAdapter {
    /**
     * Each adapter owns its own list, and a row's position is its index in insertion order.
     */
    private List<PostItem> threads;
    private LayoutInflater inflater;
    private Footer_ListView lv;
    private Context context;
    private Animation animShow;

    public ThreadAdapter(Context context, Footer_ListView listView) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        lv = listView;
        if (threads == null) {
            threads = new ArrayList<PostItem>();
        }

        // The listener reads threads when the click happens, so posts added after construction
        // open correctly. The position indexes threads directly.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (threads.get(position).tid != null && !threads.get(position).tid.equals("")) {
                    Intent intent = new Intent();
                    intent.setClass(context, Window_bbs_tie_detailed.class);
                    intent.putExtra("tid", threads.get(position).tid);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "无法打开帖子，因为tid为空", Toast.LENGTH_SHORT).show();
                }
            }
        });

        animShow = AnimationUtils.loadAnimation(context, R.anim.r);

    }

    /**
     * title and content must be non-null, because getView calls replace on both. The given
     * imageUrls list object is stored as is, so later changes to it show on the next bind.
     */
    public void addThread(String tid, String title, String content, String avatarUrl,
                          String username, String viewCount, String replyCount, String time,
                          List<String> imageUrls) {
        if (threads == null) {
            threads = new ArrayList<PostItem>();
        }
        PostItem thread = new PostItem();
        thread.tid = tid;
        thread.title = title;
        thread.content = content;
        thread.avatarUrl = avatarUrl;
        thread.username = username;
        thread.time = time;
        thread.replyCount = replyCount;
        thread.viewCount = viewCount;
        thread.imageUrls = imageUrls;
        threads.add(thread);
        // Each added post triggers its own notification and redraw.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return threads.size();
    }

    @Override
    public Object getItem(int position) {
        return threads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Empties the list in place and tells the view, which then shows no rows.
     */
    public void clear() {
        threads.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThreadViewHolder holder;
        if (convertView == null) {
            holder = new ThreadViewHolder();
            convertView = inflater.inflate(R.layout.cz, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.iy);
            holder.contentView = (TextView) convertView.findViewById(R.id.i1);
            holder.usernameView = (TextView) convertView.findViewById(R.id.jp);
            holder.viewCountView = (TextView) convertView.findViewById(R.id.is);
            holder.replyCountView = (TextView) convertView.findViewById(R.id.it);
            holder.timeView = (TextView) convertView.findViewById(R.id.iu);
            holder.image1 = (ImageView) convertView.findViewById(R.id.d3);
            holder.image2 = (ImageView) convertView.findViewById(R.id.d4);
            holder.image3 = (ImageView) convertView.findViewById(R.id.d5);
            holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.dc);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.jq);

            convertView.setTag(holder);
        } else {
            holder = (ThreadViewHolder) convertView.getTag();
        }

        // 先重置为本地占位图
        holder.avatar.setImageResource(R.drawable.g8);
        holder.image1.setImageResource(R.drawable.f3);
        holder.image2.setImageResource(R.drawable.f3);
        holder.image3.setImageResource(R.drawable.f3);

        // Hiding the container and all three thumbnails first keeps a recycled row from showing
        // images left over from a post that had more of them.
        holder.imageContainer.setVisibility(View.GONE);
        holder.image1.setVisibility(View.GONE);
        holder.image2.setVisibility(View.GONE);
        holder.image3.setVisibility(View.GONE);

        // Newlines become spaces so the title and content stay on one line.
        holder.titleView.setText(threads.get(position).title.replace("\n", " "));
        // The length test uses the raw text, and the cut uses the replaced text. Replacing "\n"
        // with " " keeps the length, so substring(0, 40) is in range. A 55-character text shows
        // its first 40 characters plus "...", and text of exactly 40 characters is shown whole.
        if (threads.get(position).content.length() > 40) {
            holder.contentView.setText(threads.get(position).content.replace("\n", " ").substring(0, 40) + "...");
        } else {
            holder.contentView.setText(threads.get(position).content.replace("\n", " "));
        }
        holder.usernameView.setText(threads.get(position).username);
        holder.timeView.setText(threads.get(position).time);
        holder.replyCountView.setText(threads.get(position).replyCount);
        holder.viewCountView.setText(threads.get(position).viewCount);

        // 使用Glide加载头像
        if (threads.get(position).avatarUrl != null) {
            // Disk caching is turned off, so the avatar is not served from Glide's disk cache.
            // When avatarUrl is null, the g8 placeholder set above stays.
            Glide.with(context)
                    .load(threads.get(position).avatarUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(holder.avatar);
        }

        // 处理图片显示
        if(threads.get(position).imageUrls != null && threads.get(position).imageUrls.size() > 0) {
            // The container is shown only when there is at least one URL, so a null or empty list
            // leaves the row without an image strip.
            holder.imageContainer.setVisibility(View.VISIBLE);
            // One URL fills image1 and two fill image1 and image2. With more than two, only the
            // first three are shown, so five URLs show indices 0 to 2. Each thumbnail shows f3
            // while it loads.
            if(threads.get(position).imageUrls.size() == 1) {
                holder.image1.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(threads.get(position).imageUrls.get(0))
                        .placeholder(R.drawable.f3)
                        .into(holder.image1);

            } else if(threads.get(position).imageUrls.size() == 2) {
                holder.image1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(threads.get(position).imageUrls.get(0))
                        .placeholder(R.drawable.f3)
                        .into(holder.image1);
                Glide.with(context)
                        .load(threads.get(position).imageUrls.get(1))
                        .placeholder(R.drawable.f3)
                        .into(holder.image2);

            } else if(threads.get(position).imageUrls.size() > 2) {
                holder.image1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.VISIBLE);
                holder.image3.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(threads.get(position).imageUrls.get(0))
                        .placeholder(R.drawable.f3)
                        .into(holder.image1);
                Glide.with(context)
                        .load(threads.get(position).imageUrls.get(1))
                        .placeholder(R.drawable.f3)
                        .into(holder.image2);
                Glide.with(context)
                        .load(threads.get(position).imageUrls.get(2))
                        .placeholder(R.drawable.f3)
                        .into(holder.image3);
            }
        }

        return convertView;
    }

    /**
     * Caches the views of one inflated row so a rebind only sets their contents.
     */
    class ThreadViewHolder {
        TextView titleView;
        TextView contentView;
        TextView usernameView;
        TextView timeView;
        TextView replyCountView;
        TextView viewCountView;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        LinearLayout imageContainer;
        CircleImageView avatar;
    }
}
