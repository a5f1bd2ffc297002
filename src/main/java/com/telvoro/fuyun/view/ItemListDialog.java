package com.telvoro.fuyun.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.telvoro.fuyun.R;

public class ItemListDialog extends Dialog {
    private Context context;
    private ListViewForScrollView listView;
    private StringListAdapter adapter;
    private View contentView;
    private Dialog dialog;

    private String[] items;

    ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each call creates a new inner Dialog and adapter and does not call the superclass show, so
     * the ItemListDialog window itself is never displayed.
     */
    @Override
    public void show() {
        dialog = new Dialog(context, R.style.b);
        contentView = LayoutInflater.from(context).inflate(
                R.layout.cc, null);
        listView = (ListViewForScrollView) contentView.findViewById(R.id.ec);
        adapter = new StringListAdapter(context, listView);
        listView.setAdapter(adapter);
        // A null items array leaves the list empty, because the adapter counts null as zero rows.
        adapter.setItems(items);

        dialog.setContentView(contentView);

        Window creenWindow = dialog.getWindow();
        creenWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = creenWindow.getAttributes();
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        creenWindow.setAttributes(lp);

        dialog.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (listener != null) {
                    // The inner dialog is passed along so the callback can close it; the listener
                    // is read at click time, so calling setListener after show still takes effect.
                    listener.onItemSelected(dialog, position);
                }
            }
        });
    }

    public ItemListDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public interface ItemClickListener {
        void onItemSelected(Dialog dialog, int position);
    }
}
