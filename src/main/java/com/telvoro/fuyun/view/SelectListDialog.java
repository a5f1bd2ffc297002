package com.telvoro.fuyun.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.adapter.StringListAdapter;

import java.util.List;

public class SelectListDialog {
    private Context context;
    private AlertDialog dialog;
    private StringListAdapter adapter;
    private ListView listView;

    private ItemChooseListener listener;

    public SelectListDialog(Context context) {
        this.context = context;
    }

    public SelectListDialog setListener(ItemChooseListener listener) {
        this.listener = listener;
        return this;
    }

    public SelectListDialog showList(List<String> list, boolean canceledOnTouchOutside, boolean cancelable) {
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setCancelable(cancelable);
        dialog.show();
        // The list view lookup below works only because this layout is already on the window.
        dialog.getWindow().setContentView(R.layout.ck);

        listView = (ListView) dialog.getWindow().findViewById(R.id.ee);
        adapter = new StringListAdapter(context);
        listView.setAdapter(adapter);
        adapter.replaceItems(list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Closing the dialog is left to the listener; a tap alone does not dismiss it.
                listener.onItemChosen(dialog, position);
            }
        });
        return this;
    }

    public interface ItemChooseListener {
        void onItemChosen(AlertDialog dialog, int position);
    }


}
