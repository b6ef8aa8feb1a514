/*
 * Adds only the two standard View constructors to the package's own ViewPager, so it keeps that
 * class's scroll reporting to OnMoveListener.
 */
package com.chinamobile.iot.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;

public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
