package com.telvoro.fuyun.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvoro.fuyun.R;

public class StringListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ListViewForScrollView listView;

	public StringListAdapter(Context context, ListViewForScrollView listView) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.listView = listView;
	}

	private String[] items;

	public void setItems(String[] items) {
		this.items = items;
		// The list is told its old data is no longer valid, so it redraws against the new array.
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows, so the list stays empty until setItems supplies one.
		return items != null ? items.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so only new rows are inflated
		// and searched for the label.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.cd, null);
			holder.label = (TextView) convertView.findViewById(R.id.i7);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.label.setText(items[position]);
		return convertView;
	}

	class ViewHolder {
		TextView label;
	}
}
