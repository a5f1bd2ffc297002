/*
 * Grid view that measures itself tall enough to lay out every item, rather than capping its height
 * at the parent's measure spec.
 */
package com.telvoro.fuyun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AdaptiveGridView extends GridView {

	public AdaptiveGridView(Context context) {
		super(context);
	}

	public AdaptiveGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdaptiveGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 接管Measure过程，通过调整heightMeasureSpec为一个足够大的值来让GridView能够展示所有item
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifted right by two because MeasureSpec keeps the mode in the top two bits, so the size
		// must fit the rest.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
