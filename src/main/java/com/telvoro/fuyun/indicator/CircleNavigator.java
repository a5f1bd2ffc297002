package com.telvoro.fuyun.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.telvoro.fuyun.util.DensityUtil;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;

/** Page dots: one circle per page, the current page's circle in the selected colour; tapping a circle reports it. */
public class CircleNavigator extends View implements IPagerNavigator {

    public interface CircleClickListener {
        void onCircleClick(int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int spacing;
    private int circleCount;
    private int normalCircleColor;
    private int selectedCircleColor;
    private int currentIndex;
    private CircleClickListener circleClickListener;

    public CircleNavigator(Context context) {
        super(context);
        radius = DensityUtil.dip2px(context, 4);
        spacing = DensityUtil.dip2px(context, 10);
    }

    public void setCircleCount(int circleCount) {
        this.circleCount = circleCount;
        requestLayout();
        invalidate();
    }

    public void setNormalCircleColor(int normalCircleColor) {
        this.normalCircleColor = normalCircleColor;
        invalidate();
    }

    public void setSelectedCircleColor(int selectedCircleColor) {
        this.selectedCircleColor = selectedCircleColor;
        invalidate();
    }

    public void setCircleClickListener(CircleClickListener circleClickListener) {
        this.circleClickListener = circleClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = circleCount * 2 * radius + Math.max(circleCount - 1, 0) * spacing + getPaddingLeft() + getPaddingRight();
        int height = 2 * radius + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    // x of circle i's centre; the row of circles is centred in the view.
    private float circleX(int i) {
        float rowWidth = circleCount * 2 * radius + Math.max(circleCount - 1, 0) * spacing;
        return (getWidth() - rowWidth) / 2f + radius + i * (2 * radius + spacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        for (int i = 0; i < circleCount; i++) {
            paint.setColor(i == currentIndex ? selectedCircleColor : normalCircleColor);
            canvas.drawCircle(circleX(i), y, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (circleClickListener == null || circleCount == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < circleCount; i++) {
                if (Math.abs(circleX(i) - event.getX()) < Math.abs(circleX(nearest) - event.getX())) {
                    nearest = i;
                }
            }
            circleClickListener.onCircleClick(nearest);
        }
        return true;
    }

    @Override
    public void onAttachToContainer() {
    }

    @Override
    public void onDetachFromContainer() {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentIndex = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }
}
