package com.chinamobile.iot.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Support ViewPager that also reports every horizontal scroll step to an OnMoveListener, so a tab
 * indicator can follow the pages.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
	private OnMoveListener mOnMoveListener;

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMoveListener(OnMoveListener listener) {
		mOnMoveListener = listener;
	}

	@Override
	public void scrollTo(int x, int y) {
		int startX = getScrollX();
		super.scrollTo(x, y);
		if (mOnMoveListener != null && x != startX) {
			mOnMoveListener.changeView(startX, x - startX, 0);
		}
	}

	public interface OnMoveListener {
		void changeView(float startX, float dx, int duration);
	}
}
