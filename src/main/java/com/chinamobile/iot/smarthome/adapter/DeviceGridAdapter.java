/*
 * Feeds a grid of ApplicationInfo entries. Each cell shows the entry's applicationName and the
 * icon of the app installed under its packageName, which AppUtils looks up when the cell is bound.
 * The list is kept by reference, so changes made to it show after notifyDataSetChanged.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.model.AppInfo;
import com.chinamobile.iot.smarthome.model.ApplicationInfo;
import com.chinamobile.iot.smarthome.util.AppUtils;

import java.util.List;

/**
 * Grid of the installed companion apps: the installed app's icon and the catalogue name.
 */
public class DeviceGridAdapter extends BaseAdapter {
	private Context context;
	private List<ApplicationInfo> appList;

	public DeviceGridAdapter(Context context, List<ApplicationInfo> appList) {
		this.context = context;
		this.appList = appList;
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when there is no recycled cell to reuse.
			convertView = LayoutInflater.from(context).inflate(R.layout.app_item, parent, false);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon);
		TextView name = (TextView) convertView.findViewById(R.id.app_title);
		ApplicationInfo info = appList.get(position);
		// Looked up on every bind, with no caching, so an app installed or removed meanwhile shows
		// the current state.
		AppInfo installed = AppUtils.getAppInfo(context, info.packageName);
		// A null result clears the icon, so a recycled cell never keeps the previous app's icon.
		icon.setImageDrawable(installed != null ? installed.imageDrawable : null);
		name.setText(info.applicationName);
		return convertView;
	}
}
