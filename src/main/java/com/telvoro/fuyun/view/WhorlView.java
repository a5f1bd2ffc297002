package com.telvoro.fuyun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** Loading spinner: three arcs turning at different speeds while started. */
public class WhorlView extends View {

    private static final int[] COLORS = {Color.parseColor("#F44336"), Color.parseColor("#4CAF50"), Color.parseColor("#5677FC")};
    private static final float[] SPEEDS = {0.36f, 0.27f, 0.18f}; // degrees per millisecond

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean running;
    private long startTime;

    public WhorlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void start() {
        running = true;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stop() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 16f;
        paint.setStrokeWidth(stroke);
        long elapsed = running ? SystemClock.uptimeMillis() - startTime : 0;
        for (int i = 0; i < COLORS.length; i++) {
            float inset = stroke / 2 + i * stroke * 1.6f;
            oval.set(getWidth() / 2f - size / 2 + inset, getHeight() / 2f - size / 2 + inset,
                    getWidth() / 2f + size / 2 - inset, getHeight() / 2f + size / 2 - inset);
            paint.setColor(COLORS[i]);
            canvas.drawArc(oval, (elapsed * SPEEDS[i]) % 360, 120, false, paint);
        }
        if (running) {
            postInvalidateOnAnimation();
        }
    }
}
