/*
 * Pager-style layout: every child is measured to exactly this view's size and laid out in a row,
 * with child i starting at i times the width. snapToScreen starts a Scroller animation toward one
 * child, and computeScroll advances it on each frame.
 */
package com.chinamobile.iot.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Holds its children side by side, one screen wide each, and scrolls between them.
 */
public class RotateView extends ViewGroup {
	private Scroller mScroller;

	public RotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only the first child lies inside the bounds at first; the others become visible only
			// through the scroll offset.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	public void snapToScreen(int whichScreen) {
		// Indexes out of range are clamped to the first or last child; with no children the target
		// is 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is twice the distance in pixels; moving 720 pixels takes 1440 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation has finished, which ends the
		// postInvalidate loop.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
