/*
 * Draws a ring whose stroke is one eighth of the view's shorter side. A full light-grey circle is
 * drawn first, then a blue arc from the top. The arc's sweep is progress/100 of 360 degrees.
 * setProgress stores the value and requests a redraw.
 */
package com.chinamobile.iot.smarthome.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress indicator: a grey ring with a blue arc from the top, clockwise, for 0..100.
 */
public class CircleProgressBar extends View {
	private int mProgress = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 8f;
		mPaint.setStrokeWidth(stroke);
		// The oval is inset by half the stroke on every side because a stroke is centred on its
		// path and would otherwise be clipped at the view's edges.
		mOval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		mPaint.setColor(Color.rgb(0x1e, 0x90, 0xff));
		// -90 degrees is 12 o'clock. 360f makes this float arithmetic: progress 25 sweeps 90
		// degrees, to 3 o'clock, and 33 sweeps 118.8 degrees.
		canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
	}
}
