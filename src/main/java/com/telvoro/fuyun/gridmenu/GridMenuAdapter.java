/*
 * Feeds a GridView with cells in three layouts, chosen by each item's type field (1, 2 or 3): icon
 * with label, title with subtitle in an asset font, or icon with label and a count badge. Callers
 * append cells with addItem or change one with updateItem, and both call notifyDataSetChanged so
 * the grid asks getCount and getView again. getItemViewType turns types 1 to 3 into view types 0
 * to 2, within the 3 declared by getViewTypeCount. This means a recycled view handed back to
 * getView was built for the same type and carries the matching holder in its tag.
 */
package com.telvoro.fuyun.gridmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.R;

import java.util.ArrayList;
import java.util.List;

public class GridMenuAdapter extends BaseAdapter {
    private Context context;
    private List<GridMenuItem> items;
    private LayoutInflater inflater;
    private GridView gridView;
    private ImageTextHolder imageTextHolder;

    private TextPairHolder textPairHolder;
    private ImageTextCountHolder countHolder;

    /**
     * The item list is created here and the inflater comes from the given context; the grid
     * reference is only stored.
     */
    public GridMenuAdapter(Context context, GridView gridView) {
        this.context = context;
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.gridView = gridView;

    }

    /**
     * Appends one cell and notifies observers. type should be 1, 2 or 3 to pick a layout. imageRes
     * is a drawable resource id applied as a background. count is read only by type 3 cells, where
     * "0" hides the badge.
     */
    public void addItem(int type, int imageRes, String text, String subtitle, String count) {
        if (items == null)
            items = new ArrayList<>();
        GridMenuItem item = new GridMenuItem();
        item.type = type;
        item.imageRes = imageRes;
        item.text = text;
        item.subtitle = subtitle;
        item.count = count;

        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Position 5 has its count replaced instead of its text. For example, updateItem(5, "3") shows
     * a badge reading 3, while updateItem(2, "Foo") renames cell 2. A pos outside 0..size-1 throws
     * from List.get.
     */
    public void updateItem(int pos, String text) {
        if (pos == 5) {
            items.get(pos).count = text;
        } else {
            items.get(pos).text = text;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * notifyDataSetInvalidated makes the grid treat the old data as gone, not just changed.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetInvalidated();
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
     * Type 1 becomes view type 0, 2 becomes 1 and 3 becomes 2, matching the range set by
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The three holder fields are shared by all calls, so they are cleared first and describe
        // only the cell bound by the current call.
        imageTextHolder = null;
        textPairHolder = null;
        countHolder = null;
        // A new view is inflated and its holder is stored with setTag, so later recycling can skip
        // the findViewById lookups.
        if (convertView == null) {
            if (items.get(position).type == 1) {
                imageTextHolder = new ImageTextHolder();
                convertView = inflater.inflate(R.layout.d7, null);
                imageTextHolder.icon = convertView.findViewById(R.id.d2);
                imageTextHolder.label = convertView.findViewById(R.id.i1);
                imageTextHolder.icon.setBackgroundResource(items.get(position).imageRes);
                imageTextHolder.label.setText(items.get(position).text);
                convertView.setTag(imageTextHolder);
            } else if (items.get(position).type == 2) {
                textPairHolder = new TextPairHolder();
                convertView = inflater.inflate(R.layout.d8, null);
                textPairHolder.title = convertView.findViewById(R.id.i2);
                textPairHolder.subtitle = convertView.findViewById(R.id.i3);
                // The font and the title color are set only when a type 2 view is created. They
                // stay on the view when it is recycled, which is why the recycle branch sets only
                // the texts.
                Typeface font = Typeface.createFromAsset(context.getAssets(), "display.ttf");
                textPairHolder.title.setTypeface(font);
                textPairHolder.title.setTextColor(Color.parseColor("#039BE5"));
                textPairHolder.title.setText(items.get(position).text);
                textPairHolder.subtitle.setText(items.get(position).subtitle);
                convertView.setTag(textPairHolder);
            } else if (items.get(position).type == 3) {
                countHolder = new ImageTextCountHolder();
                convertView = inflater.inflate(R.layout.d9, null);
                countHolder.icon = convertView.findViewById(R.id.d2);
                countHolder.label = convertView.findViewById(R.id.i1);
                countHolder.count = convertView.findViewById(R.id.fr);
                countHolder.icon.setBackgroundResource(items.get(position).imageRes);
                countHolder.label.setText(items.get(position).text);
                countHolder.count.setText(items.get(position).count);
                // For type 3 cells count must be non-null, because equals is called on it. The
                // string "0" hides the badge, and any other value shows it with a red background.
                if (items.get(position).count.equals("0")) {
                    countHolder.count.setVisibility(View.GONE);
                } else {
                    countHolder.count.setVisibility(View.VISIBLE);
                    setTextBackgroundColor(countHolder.count, "#F44336");
                }
                convertView.setTag(countHolder);
            }
        } else {
            if (items.get(position).type == 1) {
                imageTextHolder = (ImageTextHolder) convertView.getTag();
                imageTextHolder.icon.setBackgroundResource(items.get(position).imageRes);
                imageTextHolder.label.setText(items.get(position).text);
            } else if (items.get(position).type == 2) {
                textPairHolder = (TextPairHolder) convertView.getTag();
                textPairHolder.title.setText(items.get(position).text);
                textPairHolder.subtitle.setText(items.get(position).subtitle);
            } else if (items.get(position).type == 3) {
                countHolder = (ImageTextCountHolder) convertView.getTag();
                countHolder.icon.setBackgroundResource(items.get(position).imageRes);
                countHolder.label.setText(items.get(position).text);
                countHolder.count.setText(items.get(position).count);
                // Visibility is set in both branches because a recycled badge may have been hidden
                // by an earlier cell whose count was "0".
                if (items.get(position).count.equals("0")) {
                    countHolder.count.setVisibility(View.GONE);
                } else {
                    countHolder.count.setVisibility(View.VISIBLE);
                    setTextBackgroundColor(countHolder.count, "#F44336");
                }
            }
        }
        return convertView;
    }

    /**
     * The view's current background is cast to GradientDrawable, so the badge layout must give it
     * a shape drawable or the cast throws ClassCastException. colorString must be a format that
     * Color.parseColor accepts, such as "#F44336".
     */
    private void setTextBackgroundColor(TextView view, String colorString) {
        GradientDrawable bg = (GradientDrawable) view.getBackground();
        bg.setColor(Color.parseColor(colorString));
    }

    /**
     * Views of a type 3 cell, found once at inflation and reused on every rebind.
     */
    public class ImageTextCountHolder {
        ImageView icon;
        TextView label;
        TextView count;
    }

    /**
     * Views of a type 2 cell.
     */
    public class TextPairHolder {
        TextView title;
        TextView subtitle;
    }

    /**
     * Views of a type 1 cell.
     */
    public class ImageTextHolder {
        ImageView icon;
        TextView label;
    }
}
