/*
 * Draws a line of text with a blurred colored halo, plus an image, onto an off-screen bitmap, and
 * copies that bitmap to the screen on each draw. onSizeChanged creates the bitmap and the paints,
 * so fillBackground, setText and the setters only work after the view has been laid out. Each
 * setter stores its value, repaints the background, and calls setText to redraw the current text
 * onto the cleared bitmap.
 */
package com.telvoro.fuyun.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.telvoro.fuyun.R;

public class DrawinView extends View {

	private String text;

	private Canvas bitmapCanvas;
	private Canvas viewCanvas;

	private Paint redPaint;
	private Paint drawPaint;
	private Paint textPaint;

	private Bitmap bitmap;
	private Path path;

	/**
	 * View size from the last onSizeChanged; the bitmap has these dimensions and the text is
	 * centered on them.
	 */
	private int width;
	private int height;

	private int backColor = Color.parseColor("#121212");
	private int textColor = Color.parseColor("#FFFFFF");
	private int yguangColor = Color.parseColor("#FF0000");

	private int textSize = 80;
	private int textStyle = 0;

	public DrawinView(Context context) {
		super(context);

		text = "";
	}

	public DrawinView(Context context, AttributeSet attrs) {
		super(context, attrs);

		text = "";
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		height = h;
		width = w;

		setupCanvas();
	}

	private void setupCanvas() {
		// A new bitmap is made on every size change, so anything drawn earlier is gone until
		// fillBackground or setText runs again.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);

		redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		path = new Path();

		drawPaint = new Paint();
		redPaint.setColor(yguangColor);
		redPaint.setAntiAlias(true);
		redPaint.setStyle(Paint.Style.FILL);
		redPaint.setStrokeWidth(8);

		// SOLID keeps the glyph itself opaque and blurs a 12 pixel rim outside it, which forms the
		// halo around the text.
		BlurMaskFilter bluFilter = new BlurMaskFilter(12, BlurMaskFilter.Blur.SOLID);
		redPaint.setMaskFilter(bluFilter);

		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(8);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		viewCanvas = canvas;

		drawPaint = new Paint();

		// Copies the off-screen bitmap at the view origin, so what appears comes from whatever was
		// drawn on bitmapCanvas.
		canvas.drawBitmap(bitmap, 0, 0, drawPaint);
		canvas.drawPath(path, textPaint);
	}

	/**
	 * Fill the background canvas with color.
	 */
	public void fillBackground() {
		Paint paint = new Paint();
		paint.setColor(backColor);
		bitmapCanvas.drawRect(0, 0, width, height, paint);
		invalidate();
	}

	public void setText(String text) {

		Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.g1);

		// Clears the whole bitmap first so the previous text does not stay visible beneath the new
		// text.
		fillBackground();
		this.text = text;

		// Set the alignment.
		redPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextAlign(Paint.Align.CENTER);

		redPaint.setTextSize(textSize);
		textPaint.setTextSize(textSize);

		redPaint.setColor(yguangColor);
		textPaint.setColor(textColor);

		// The blurred halo pass is drawn twice so its semi-transparent rim compounds, then the
		// plain text goes on top; the CENTER alignment centers each pass horizontally on the view,
		// with its baseline at mid-height.
		bitmapCanvas.drawText(this.text, width / 2, height / 2, redPaint);
		bitmapCanvas.drawText(this.text, width / 2, height / 2, redPaint);
		bitmapCanvas.drawText(this.text, width / 2, height / 2, textPaint);
		// The image's top-left corner goes at width / 4.2 and mid-height; for a width of 420 that
		// is x = 100.
		bitmapCanvas.drawBitmap(bitmap1, (float) (width / 4.2), height / 2,
				redPaint);
		invalidate();
	}

	/**
	 * The stored text is reused and starts as an empty string; setText fills the background again
	 * itself.
	 */
	public void setbackColor(int backColor) {
		this.backColor = backColor;
		fillBackground();
		setText(text);
	}

	public int getbackColor() {
		return this.backColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		fillBackground();
		setText(text);
	}

	public int getTextColor() {
		return this.textColor;
	}

	public void setYguangColor(int yguangColor) {
		this.yguangColor = yguangColor;
		fillBackground();
		setText(text);
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		fillBackground();
		setText(text);
	}

	public void setTextStyle(int textStyle) {
		this.textStyle = textStyle;
		fillBackground();
		setText(text);
	}
}
