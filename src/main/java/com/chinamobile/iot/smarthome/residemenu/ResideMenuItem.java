/*
 * Builds one ResideMenu row from a drawable resource id and a string resource id.
 */
package com.chinamobile.iot.smarthome.residemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.R;

/**
 * One side-menu row: icon and title from residemenu_item.
 */
public class ResideMenuItem extends LinearLayout {

	public ResideMenuItem(Context context, int icon, int title) {
		super(context);
		// With this as the root the layout's children attach to this row, so the findViewById
		// calls below find them.
		LayoutInflater.from(context).inflate(R.layout.residemenu_item, this);
		((ImageView) findViewById(R.id.iv_icon)).setImageResource(icon);
		((TextView) findViewById(R.id.tv_title)).setText(title);
	}
}
