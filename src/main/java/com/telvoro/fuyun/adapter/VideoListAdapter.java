/*
 * Backs a video list in which each row shows a frame grabbed from the item, and tapping a row
 * opens a VideoAvatarDialog with the item's name, url and total. getView sets a placeholder, tags
 * the thumbnail with the item's name and calls loadThumbnail, which runs fetchFrame on a new
 * thread and posts the bitmap back through a Handler. fetchFrame first tries a JPEG cached on disk
 * under a name built from the item's url. Otherwise it extracts a frame with
 * MediaMetadataRetriever and writes it out through cacheBitmap. The tag check in the handler keeps
 * late results off rows that were recycled for another item.
 */
package com.telvoro.fuyun.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.model.PagingInfo;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.view.VideoAvatarDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {

	private List<PagingInfo> items;

	private LayoutInflater inflater;

	private Context context;
	
	private ListView listView;
	
	private Animation animation;

	public VideoListAdapter(Context context, ListView listView) {
		this.context = context;
		if (items == null) {
			items = new ArrayList<PagingInfo>();
		}
		inflater = LayoutInflater.from(context);
		this.listView = listView;
		// The listener looks up items by the clicked position, so the ListView's positions must
		// line up with this adapter's list.
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				VideoAvatarDialog videoDialog = new VideoAvatarDialog();
				videoDialog.show(context, items.get(position).name, items.get(position).url, items.get(position).total);
			}
		});
		animation = AnimationUtils.loadAnimation(context, R.anim.r);
	}

	/**
	 * Later, page is passed as the frame time and total goes only to the dialog.
	 */
	public void addItem(String name,String url,int page,int total) {
		if (items == null) {
			items = new ArrayList<PagingInfo>();
		}
		PagingInfo item = new PagingInfo();
		item.name = name;
		item.url = url;
		item.page = page;
		item.total = total;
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
		VideoViewHolder holder;
		if (convertView == null) {
			holder = new VideoViewHolder();
			convertView = inflater.inflate(R.layout.c_, null);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.d2);
			holder.badge = (ImageView) convertView.findViewById(R.id.g6);
			convertView.setTag(holder);
		} else {
			holder = (VideoViewHolder) convertView.getTag();
		}
		// The name is both the tag compared in the handler and the path passed to the retriever. A
		// bitmap is applied only if the tag still equals the path it was fetched for.
		holder.thumbnail.setTag(items.get(position).name);
		holder.thumbnail.setImageResource(R.drawable.fc);
		loadThumbnail(holder.thumbnail, items.get(position).name, items.get(position).url, items.get(position).page);
		return convertView;
	}

	class VideoViewHolder {

		ImageView thumbnail;
		ImageView badge;
	}
	
	private void loadThumbnail(final ImageView thumbnail, final String path, final String cacheName, final int page){
		// The handler is created during getView, so it binds to the calling thread's Looper,
		// normally the main thread, where setImageBitmap may run. The worker thread only sends it
		// a message.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				final Bitmap bitmap = (Bitmap)message.obj;
				// If fetchFrame throws, the runnable prints the exception, sends nothing, and the
				// placeholder stays. A null frame still arrives here, and setImageBitmap(null)
				// clears the placeholder.
				if(message.what == 1){
					// only apply if the view was not recycled for another item meanwhile
					if(thumbnail != null && path != null && path.equals(thumbnail.getTag())){
						thumbnail.setImageBitmap(bitmap);
					}
				}
			}
		};
		Runnable runnableImage = new Runnable() {
			public void run() {
				try {
					if(path != null){
						final Bitmap bitmap = fetchFrame(path, 480, 480, cacheName, page);
						Message message = new Message();
						message.what = 1;
						message.obj = bitmap;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// A separate thread is started on every call, one per row bound by getView.
		new Thread(runnableImage).start();
	}
	
	private Bitmap fetchFrame(String path, int width, int height, String cacheName, int page) throws IOException {
		Bitmap bitmap = null;
		// The cache file name is built from cacheName, which getView fills with the item's url.
		// For example, url "abc" gives the files dir plus "cache/abc.ylt".
		if(new File(CommonUtils.getAppFilesDir()+"cache/"+cacheName+".ylt").exists()){
			// A cache file that is present but empty or undecodable gives null here, so the code
			// falls through and extracts the frame again.
			if(decodeCachedBitmap(CommonUtils.getAppFilesDir()+"cache/"+cacheName+".ylt") != null){
				return decodeCachedBitmap(CommonUtils.getAppFilesDir()+"cache/"+cacheName+".ylt");
			}
		}
			
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload that takes a headers map exists from API 14. Older versions use the
			// single-argument form.
			if (Build.VERSION.SDK_INT >= 14)
				retriever.setDataSource(path, new HashMap<String, String>());
			else
				retriever.setDataSource(path);
			// getFrameAtTime takes microseconds, so page is used as a time offset. For example,
			// page 2000000 asks for a frame near two seconds.
			bitmap = retriever.getFrameAtTime(page);
		} catch (IllegalArgumentException ex) {
			// No frame could be read; bitmap stays null.
		} catch (RuntimeException ex) {
			// No frame could be read; bitmap stays null.
		} finally {
			try {
				retriever.release();
			} catch (RuntimeException ex) {
				// Ignore failures while cleaning up.
			}
		}
		// If no frame was read, bitmap is null and compress throws inside cacheBitmap, where the
		// exception is caught. The FileOutputStream has already created an empty file, which
		// decodeCachedBitmap later treats as a miss.
		cacheBitmap(CommonUtils.getAppFilesDir()+"cache/"+cacheName+".ylt", bitmap);
		return bitmap;
	}

	public Bitmap decodeCachedBitmap(String path) {
		byte[] data;
		try {
			FileInputStream cacheInput = new FileInputStream(path);
			// The buffer is sized from available() and filled with one read call. Any exception
			// while opening or reading sets data to null, and the method returns null.
			data = new byte[cacheInput.available()];
			cacheInput.read(data);
			try {
				cacheInput.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		}
	    return (data != null && data.length != 0) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}
	
	public void cacheBitmap(String path, Bitmap bitmap) {
		// Creates the cache directory under external storage if it is missing, before opening the
		// output file at path.
		if(!new File(CommonUtils.getExternalStoragePath()+"/Android/data/com.telvoro.fuyun/cache/").exists()) CommonUtils.ensureDirectory(CommonUtils.getExternalStoragePath()+"/Android/data/com.telvoro.fuyun/cache/");
	    FileOutputStream cacheOutput = null;
	    try {
	        cacheOutput = new FileOutputStream(path);
	        if (cacheOutput != null) {
	            // Quality 100 is the highest JPEG setting, and the stream is closed after compress
	            // returns.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, cacheOutput);
	            cacheOutput.close();
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

}
