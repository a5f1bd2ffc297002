/*
 * Builds a bottom-anchored, full-width list dialog offering a choice among icon-and-label rows and
 * reports the tapped position. The class extends `Dialog`, but `show()` creates and shows a
 * separate inner `Dialog` with its own style. The setters only store values, which take effect at
 * the next `show()`. The listener receives that inner dialog, so a caller closes the choice dialog
 * through it.
 */
package com.telvoro.fuyun.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.telvoro.fuyun.R;

public class ChoiceDialog extends Dialog{

    public interface OnItemChosenListener {
        void onItemChosen(Dialog dialog, int position);
    }

    private Context context;
    private Dialog dialog;
    private View view;

    private ListViewForScrollView listView;
    private ChoiceAdapter adapter;

    private TextView headerView;
    /**
     * The default header is used unless `setHeaderText` is called before `show()`.
     */
    private String headerText = "性别";

    private int[] icons;
    private String[] labels;

    OnItemChosenListener listener;

    public ChoiceDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setOnItemChosenListener(OnItemChosenListener listener) {
        this.listener = listener;
    }

    public void setHeaderText(String text) {
        headerText = text;
    }

    public void setItems(int[] icons, String[] labels) {
        this.icons = icons;
        this.labels = labels;
    }

    @Override
    public void show() {
        // Each call builds a new inner dialog, layout and adapter; the outer `Dialog` this object
        // extends is not the one displayed.
        dialog = new Dialog(context, R.style.b);
        view = LayoutInflater.from(context).inflate(R.layout.d2, null);
        listView = (ListViewForScrollView) view.findViewById(R.id.ec);
        headerView = (TextView) view.findViewById(R.id.b);
        headerView.setText(headerText);
        adapter = new ChoiceAdapter(context, listView);
        listView.setAdapter(adapter);
        // When `setItems` was never called, `labels` is null and the adapter reports zero rows.
        adapter.setItems(icons, labels);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window width is set to the full screen width in pixels; with bottom gravity the
        // dialog spans the bottom edge.
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(lp);
        dialog.show();
        // The click handler reads `listener` when a row is tapped, so a listener set after
        // `show()` still receives the event.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (listener != null) {
                    listener.onItemChosen(dialog, position);
                }
            }
        });
    }

}
