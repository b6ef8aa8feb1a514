/*
 * Frame layout that paints a blue bar from its left edge across progress/100 of its width. The bar
 * is drawn before and under its children.
 */
package com.chinamobile.iot.smarthome.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout whose background fills from the left with the progress (0..100) behind its children.
 */
public class ProgressLayout extends FrameLayout {
	private int mProgress = 0;
	private Paint mPaint = new Paint();

	public ProgressLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.rgb(0x1e, 0x90, 0xff));
		// A ViewGroup skips onDraw by default; without clearing will-not-draw, the bar would never
		// appear.
		setWillNotDraw(false);
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Dividing by 100f keeps fractional widths; for example, width 300 at progress 33 gives a
		// 99-pixel bar.
		canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
	}
}
