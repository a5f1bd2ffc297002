/*
 * Binds two parallel arrays, icon resource IDs and label strings, to list rows. The row count
 * comes from `labels` alone. Each row view is inflated once and reused through a `ViewHolder`
 * stored in its tag.
 */
package com.telvoro.fuyun.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.R;

public class ChoiceAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private Context context;

	private int[] icons;
	private String[] labels;

	private ListViewForScrollView listView;

	public ChoiceAdapter(Context context, ListViewForScrollView listView) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.listView = listView;
	}

	/**
	 * Both arrays are replaced together. `icons` must be at least as long as `labels`, because
	 * `getView` indexes both by the same position. `notifyDataSetInvalidated` makes the list
	 * rebuild its rows.
	 */
	public void setItems(int[] icons, String[] labels) {
		this.labels = labels;
		this.icons = icons;
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		// Before `setItems` is called, or with null labels, the list shows zero rows.
		return (labels != null) ? labels.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null `convertView` means no recycled row is available. The new row caches its child
		// views in its tag, so later reuse skips `findViewById`.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.d3, null);
			holder.label = (TextView) convertView.findViewById(R.id.i1);
			holder.icon = (ImageView) convertView.findViewById(R.id.d2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.label.setText(labels[position]);
		// The icon is applied as the view's background, not as its image source.
		holder.icon.setBackgroundResource(icons[position]);

		return convertView;
	}

	class ViewHolder {
		TextView label;
        ImageView icon;
	}

}
