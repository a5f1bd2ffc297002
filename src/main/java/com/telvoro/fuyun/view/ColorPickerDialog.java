package com.telvoro.fuyun.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telvoro.fuyun.adapter.ColorGridAdapter;
import com.telvoro.fuyun.model.ImageRef;
import com.telvoro.fuyun.util.DensityUtil;

/** Grid of colour swatches; a tap hands the colour ("#RRGGBB") to the listener and closes. */
public class ColorPickerDialog {

    private static final String[] COLORS = {
            "#FFFFFF", "#9E9E9E", "#607D8B", "#795548", "#000000",
            "#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5",
            "#2196F3", "#03A9F4", "#00BCD4", "#009688", "#4CAF50",
            "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800",
    };

    private Context context;

    public ColorPickerDialog(Context context) {
        this.context = context;
    }

    public void show(final ColorPickListener listener) {
        int pad = DensityUtil.dip2px(context, 12);
        GridView grid = new GridView(context);
        grid.setNumColumns(5);
        grid.setHorizontalSpacing(pad);
        grid.setVerticalSpacing(pad);
        grid.setPadding(pad, pad, pad, pad);
        final ColorGridAdapter adapter = new ColorGridAdapter(context, grid);
        grid.setAdapter(adapter);
        for (String color : COLORS) {
            adapter.addItem(color);
        }
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("选择颜色").setView(grid).create();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onColorPicked(((ImageRef) adapter.getItem(position)).label);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public interface ColorPickListener {
        void onColorPicked(String color);
    }
}
