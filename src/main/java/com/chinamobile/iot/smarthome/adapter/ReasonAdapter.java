/*
 * Shows each router detection result as a numbered row with its fault reason and full resolution
 * steps, reusing recycled rows through a view holder.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.protocol.data.RouterDetectData;

import java.util.List;

public class ReasonAdapter extends BaseAdapter {
	List<RouterDetectData> mDetectDevList;
	Context mContext;
	
	public ReasonAdapter(Context context, List<RouterDetectData> list) {
		this.mContext = context;
		this.mDetectDevList = list;
	}
	
	@Override
	public int getCount() {
		return mDetectDevList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDetectDevList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.reason_item, null);
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.reason = (TextView) convertView.findViewById(R.id.reason);
			holder.resolution = (TextView) convertView.findViewById(R.id.resolution);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		RouterDetectData data = mDetectDevList.get(position);
		// Numbering is one-based, so position 0 shows "1.".
		holder.number.setText((position + 1) + ".");
		holder.reason.setText(data.faultReason);
		holder.resolution.setText(data.faultAllSteps);
		return convertView;
	}

	/**
	 * Caches the three text views so that findViewById runs only when a row is inflated.
	 */
	public static class Holder {
		TextView number;
		TextView reason;
		TextView resolution;
	}
}
