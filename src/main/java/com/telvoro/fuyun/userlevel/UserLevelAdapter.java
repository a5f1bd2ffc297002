/*
 * Feeds a ListView with rows in three layouts, chosen by each item's type. Types 1 and 3 inflate
 * fixed layouts and bind no data. Type 2 shows an icon, a badge and a title, plus either a value
 * text or a level picture. Callers append rows with addItem and then read or replace one row's
 * value through getItemValue and setItemValue. A type 2 row whose title contains the fixed marker
 * text tested in getView hides its value text and instead shows the picture that setLevelIcon
 * picks from the value parsed as an integer.
 */
package com.telvoro.fuyun.userlevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvoro.fuyun.R;

import java.util.ArrayList;
import java.util.List;

public class UserLevelAdapter extends BaseAdapter {
    private Context context;
    private List<UserLevelItem> items;
    private LayoutInflater inflater;
    private ListView listView;
    private EmptyHolder currentItem;
    private ViewHolder viewHolder;
    private Placeholder placeholderHolder;

    /**
     * The item list is created here and the inflater comes from the given context; the list
     * reference is only stored.
     */
    public UserLevelAdapter(Context context, ListView listView) {
        this.context = context;
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.listView = listView;
    }

    /**
     * Appends one row and invalidates the data set. visibility is passed straight to the badge's
     * setVisibility, so it should be View.VISIBLE, View.INVISIBLE or View.GONE. For a level row,
     * value must be an integer string, because setLevelIcon parses it.
     */
    public void addItem(int type, int imageRes, String title, String value, int visibility) {
        if (items == null)
            items = new ArrayList<>();
        UserLevelItem item = new UserLevelItem();
        item.type = type;
        item.imageRes = imageRes;
        item.title = title;
        item.value = value;
        item.visibility = visibility;

        items.add(item);
        notifyDataSetInvalidated();
    }

    /**
     * Replaces the value of the row at pos and redraws. On a level row the new value must parse as
     * an int, or getView throws NumberFormatException.
     */
    public void setItemValue(int pos, String value) {
        items.get(pos).value = value;
        notifyDataSetChanged();
    }

    public String getItemValue(int pos) {
        return items.get(pos).value;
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
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Type 1 becomes view type 0, 2 becomes 1 and 3 becomes 2, matching the 3 declared by
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // These shared holder fields are cleared on every call, so they refer only to the row now
        // being bound.
        viewHolder = null;
        placeholderHolder = null;
        currentItem = null;

        if (convertView == null) {
            // Type 1 and type 3 rows get no holder and no tag, since their layouts show nothing
            // that depends on the item.
            if (items.get(position).type == 1) {
                convertView = inflater.inflate(R.layout.d4, null);
            } else if (items.get(position).type == 2) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.d5, null);
                viewHolder.icon = convertView.findViewById(R.id.df);
                viewHolder.levelIcon = convertView.findViewById(R.id.jn);
                viewHolder.badge = convertView.findViewById(R.id.aa);
                viewHolder.titleText = convertView.findViewById(R.id.iy);
                viewHolder.valueText = convertView.findViewById(R.id.i1);
                viewHolder.icon.setBackgroundResource(items.get(position).imageRes);
                // New level row: the level picture replaces the value text. Other new rows keep
                // the visibilities set by the layout.
                if (items.get(position).title.contains("用户等级")) {
                    viewHolder.levelIcon.setVisibility(View.VISIBLE);
                    viewHolder.valueText.setVisibility(View.GONE);
                    setLevelIcon(viewHolder.levelIcon, items.get(position).value);
                }
                viewHolder.badge.setVisibility(items.get(position).visibility);
                viewHolder.titleText.setText(items.get(position).title);
                viewHolder.valueText.setText(items.get(position).value);
                convertView.setTag(viewHolder);
            } else if (items.get(position).type == 3) {
                convertView = inflater.inflate(R.layout.d6, null);
            }
        } else {
            // Recycled type 1 and type 3 views are returned unchanged, because they hold no
            // per-item data.
            if (items.get(position).type == 1) {
            } else if (items.get(position).type == 2) {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.icon.setBackgroundResource(items.get(position).imageRes);
                viewHolder.badge.setVisibility(items.get(position).visibility);
                viewHolder.titleText.setText(items.get(position).title);
                viewHolder.valueText.setText(items.get(position).value);
                // Both visibilities are set explicitly here, because a recycled view may have
                // belonged to a level row last time, or to a plain row.
                boolean levelRow = items.get(position).title.contains("用户等级");
                viewHolder.levelIcon.setVisibility(levelRow ? View.VISIBLE : View.GONE);
                viewHolder.valueText.setVisibility(levelRow ? View.GONE : View.VISIBLE);
                if (levelRow) {
                    setLevelIcon(viewHolder.levelIcon, items.get(position).value);
                }
            } else if (items.get(position).type == 3) {
            }
        }
        return convertView;
    }

    /**
     * Parses value and picks the first band whose upper bound is at least that number. For
     * example, "5000" is above 3000 and at most 6000, so it selects R.drawable.hh. Values of 1 or
     * less, including negatives, select hf. A value above 2000000 matches no band and leaves the
     * background unchanged. A value that is not an integer throws NumberFormatException.
     */
    public void setLevelIcon(ImageView imageView, String value) {
        int lv = Integer.parseInt(value);
        if (lv <= 1) {
            imageView.setBackgroundResource(R.drawable.hf);
        } else if (lv <= 3000) {
            imageView.setBackgroundResource(R.drawable.hg);
        } else if (lv <= 6000) {
            imageView.setBackgroundResource(R.drawable.hh);
        } else if (lv <= 10000) {
            imageView.setBackgroundResource(R.drawable.hi);
        } else if (lv <= 40000) {
            imageView.setBackgroundResource(R.drawable.hj);
        } else if (lv <= 80000) {
            imageView.setBackgroundResource(R.drawable.hk);
        } else if (lv <= 200000) {
            imageView.setBackgroundResource(R.drawable.hl);
        } else if (lv <= 400000) {
            imageView.setBackgroundResource(R.drawable.hm);
        } else if (lv <= 1000000) {
            imageView.setBackgroundResource(R.drawable.hn);
        } else if (lv <= 2000000) {
            imageView.setBackgroundResource(R.drawable.ho);
        }


    }

    public class Placeholder {
    }

    public class EmptyHolder {
    }

    /**
     * Views of a type 2 row, found once at inflation and stored as the view's tag.
     */
    public class ViewHolder {
        ImageView icon;
        ImageView badge;
        ImageView levelIcon;
        TextView titleText;
        TextView valueText;
    }
}
