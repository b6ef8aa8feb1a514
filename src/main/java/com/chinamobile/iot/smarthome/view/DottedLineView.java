/*
 * Draws one vertical dashed line through the horizontal centre of the view. onDraw builds a
 * top-to-bottom path at half the width and strokes it with a 3-pixel paint and a dash effect. The
 * dash length comes from the px10 dimension.
 */
package com.chinamobile.iot.smarthome.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.chinamobile.iot.smarthome.R;

/**
 * 竖直居中的虚线
 */
public class DottedLineView extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int line;

	public DottedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		int color = context.getResources().getColor(R.color.darkgrey);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(3);
		line = context.getResources().getDimensionPixelSize(R.dimen.px10);
	}

	public DottedLineView(Context context) {
		super(context);
		mPaint.setStyle(Paint.Style.STROKE);
		// The code-only constructor paints white, while the XML constructor takes the darkgrey
		// colour resource.
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(3);
		line = context.getResources().getDimensionPixelSize(R.dimen.px10);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Path path = new Path();
		// Float division keeps the half pixel for odd widths: a width of 5 puts the line at x 2.5,
		// not 2.
		path.moveTo(getWidth() * 1.0f / 2, 0);
		path.lineTo(getWidth() * 1.0f / 2, getHeight());
		PathEffect effects = new DashPathEffect(new float[] {
		line, line / 1.5f,
				line, line / 1.5f }, 1);

		mPaint.setPathEffect(effects);
		canvas.drawPath(path, mPaint);
	}
}
