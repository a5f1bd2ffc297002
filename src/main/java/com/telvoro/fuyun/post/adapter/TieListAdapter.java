/*
 * Backs a Footer_ListView with PostItem rows and opens the thread detail screen when one is
 * tapped. Rows are appended one at a time through addItem and emptied by clearItems, each change
 * notifying the list. getView reuses row views through a ViewHolder kept in the view's tag, resets
 * images to placeholders, then binds the text and loads the avatar and up to three thumbnails with
 * Glide. The constructor installs the item click listener on the list view it receives.
 */
package com.telvoro.fuyun.post.adapter;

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

public class TieListAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Row data in display order; the click listener and getView index it directly by list
	 * position.
	 */
	private List<PostItem> items;
	private Footer_ListView listView;
	private Animation animation;
	
	public TieListAdapter(Context c,Footer_ListView list){
		context=c;
		inflater = LayoutInflater.from(c);
        listView=list; 
        
        if (items==null) {
        	items = new ArrayList<PostItem>();
		}
        // Installed on the list view passed in, so taps on that list are handled here; a row whose
        // tid is null or empty shows a toast instead of opening the detail screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            	if (items.get(position).tid==null||items.get(position).tid.equals("")) {
            		Toast.makeText(context, "无法打开帖子，因为tid为空", Toast.LENGTH_SHORT).show();
				}else {
            		Intent intent=new Intent();
        			intent.setClass(context, Window_bbs_tie_detailed.class);
        			// The detail screen gets the post id under the extra key "tid".
        			intent.putExtra("tid",items.get(position).tid);
        			context.startActivity(intent);
				}
        		
            }
        });
        animation=AnimationUtils.loadAnimation(context, R.anim.r);
	}
	
	public void addItem(String tid,String title,String content,String avatarUrl,String username,String viewCount,String replyCount,String time,List<String> imageUrls){
		if (items==null) {
        	items = new ArrayList<PostItem>();
		}
		// The item is added before its fields are set; the list holds the same object, so getView
		// reads the filled values.
		PostItem item = new PostItem();
		items.add(item);
		
		item.tid=tid;
		item.title=title;
		item.content=content;
		item.avatarUrl=avatarUrl;
		item.username=username;
		item.viewCount=viewCount;
		item.replyCount=replyCount;
		item.time=time;
		item.imageUrls=imageUrls;
		// Each call notifies the list, so rows appear one by one as they are added.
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
		// Ids are positions, so a row's id shifts when earlier rows are removed.
		return position;
	}
	
	/**
	 * Empties the rows and notifies the list so it redraws empty.
	 */
	public void clearItems(){
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated and its ViewHolder stored as the view's tag; a recycled
		// convertView returns that holder, so findViewById runs once per row view.
		ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.cz, null);
			holder.titleView=(TextView) convertView.findViewById(R.id.iy);
            holder.contentView=(TextView) convertView.findViewById(R.id.i1);
            holder.userNameView=(TextView) convertView.findViewById(R.id.jp);
            holder.viewCountView=(TextView) convertView.findViewById(R.id.is);
            holder.replyCountView=(TextView) convertView.findViewById(R.id.it);
            holder.timeView=(TextView) convertView.findViewById(R.id.iu);
            holder.image1 =(ImageView) convertView.findViewById(R.id.d3);
            holder.image2= (ImageView) convertView.findViewById(R.id.d4);
            holder.image3= (ImageView) convertView.findViewById(R.id.d5);
            holder.imageLayout=(LinearLayout) convertView.findViewById(R.id.dc);
            holder.avatarView=(CircleImageView) convertView.findViewById(R.id.jq);
            convertView.setTag(holder);
        }else {
        	holder=(ViewHolder) convertView.getTag();
		}
        // A recycled row still holds the previous post's avatar and thumbnails. Reset them to
        // placeholders and hide the image strip before binding, so no stale
        // pictures show while new loads run.
        holder.avatarView.setImageResource(R.drawable.g8);
        holder.image1.setImageResource(R.drawable.f3);
        holder.image2.setImageResource(R.drawable.f3);
        holder.image3.setImageResource(R.drawable.f3);
        holder.imageLayout.setVisibility(View.GONE);
        holder.image1.setVisibility(View.GONE);
        holder.image2.setVisibility(View.GONE);
        holder.image3.setVisibility(View.GONE);
        // Title and content must be non-null because replace is called on them; line breaks become
        // spaces in both.
        holder.titleView.setText(items.get(position).title.replace("\n", " "));
        String content=items.get(position).content.replace("\n", " ");
        // long contents are cut to a 40 character preview
        if (items.get(position).content.length()>40) {
        	// Example: a 50-character content shows its first 40 characters plus "...", 43 in all,
        	// while exactly 40 is shown whole; replacing newlines with spaces keeps the length, so
        	// testing the raw content matches the replaced string.
        	holder.contentView.setText(content.substring(0, 40)+"...");
		}else {
            holder.contentView.setText(items.get(position).content.replace("\n", " "));
		}
        
        holder.userNameView.setText(items.get(position).username);
        holder.viewCountView.setText(items.get(position).viewCount);
        holder.replyCountView.setText(items.get(position).replyCount);
        holder.timeView.setText(items.get(position).time);
        // With no avatar URL the placeholder set above stays; the avatar load skips Glide's disk
        // cache.
        if (items.get(position).avatarUrl!=null) {
        	Glide.with(context)
			.load(items.get(position).avatarUrl)
			.diskCacheStrategy(DiskCacheStrategy.NONE)
			.into(holder.avatarView);
		}
        // The strip shows for one or more URLs and slots open in order; past three only indexes 0
        // to 2 load, so five URLs fill all three slots and the rest are not shown.
        if (items.get(position).imageUrls!=null&&items.get(position).imageUrls.size()>0) {
        	holder.imageLayout.setVisibility(View.VISIBLE);
        	if (items.get(position).imageUrls.size()==1) {
        		holder.image1.setVisibility(View.VISIBLE);
            	Glide.with(context)
    			.load(items.get(position).imageUrls.get(0))
    			.placeholder(R.drawable.f3)
    			.into(holder.image1);
			}else if (items.get(position).imageUrls.size()==2) {
				holder.image1.setVisibility(View.VISIBLE);
            	holder.image2.setVisibility(View.VISIBLE);
            	Glide.with(context)
       			 .load(items.get(position).imageUrls.get(0))
       			 .placeholder(R.drawable.f3)
       			 .into(holder.image1);
				Glide.with(context)
				 .load(items.get(position).imageUrls.get(1))
				 .placeholder(R.drawable.f3)
				 .into(holder.image2);
			}else if (items.get(position).imageUrls.size()>2) {
				holder.image1.setVisibility(View.VISIBLE);
            	holder.image2.setVisibility(View.VISIBLE);
            	holder.image3.setVisibility(View.VISIBLE);
            	Glide.with(context)
       			 .load(items.get(position).imageUrls.get(0))
       			 .placeholder(R.drawable.f3)
       			 .into(holder.image1);
				Glide.with(context)
				 .load(items.get(position).imageUrls.get(1))
				 .placeholder(R.drawable.f3)
				 .into(holder.image2);
				Glide.with(context)
				 .load(items.get(position).imageUrls.get(2))
				 .placeholder(R.drawable.f3)
				 .into(holder.image3);
			}
			
		}
		return convertView;
	}

	/**
	 * Holds one row's child views so a recycled row skips the lookups.
	 */
	class ViewHolder{
		ImageView image1,image2,image3;
		TextView titleView,contentView,userNameView,viewCountView,replyCountView,timeView;
		LinearLayout imageLayout;
		CircleImageView avatarView;
	}
}
