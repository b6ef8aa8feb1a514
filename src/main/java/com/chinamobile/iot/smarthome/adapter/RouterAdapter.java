/*
 * Shows routers in an expandable list with one fixed group heading, whose children are the routers
 * of the supplied list, each row showing its devName. Group and child rows inflate the same text
 * layout and are reused through view holders stored as the view tag. A child row gets its
 * background tint only when it is first inflated. The list is held by reference, so changes to it
 * appear once the list view is refreshed.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.protocol.data.RouterListItemData;

import java.util.ArrayList;

public class RouterAdapter extends BaseExpandableListAdapter {
	private Activity mContext = null;
	private ArrayList<RouterListItemData> mRouterInfoList = null;

	public RouterAdapter(Activity context, ArrayList<RouterListItemData> list) {
		this.mContext = context;
		this.mRouterInfoList = list;
	}

	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return (mRouterInfoList == null) ? 0 : mRouterInfoList.size();
	}

	@Override
	public RouterListItemData getGroup(int groupPosition) {
		return (mRouterInfoList != null && mRouterInfoList.size() > 0) ? mRouterInfoList
				.get(groupPosition) : null;
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return mRouterInfoList.get(childPosition).devName;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder = null;
		if (convertView == null) {
			holder = new GroupHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.text, null);
			holder.groupname = (TextView) convertView
					.findViewById(R.id.tvString_routerName);
			holder.ivRouter = (ImageView) convertView
					.findViewById(R.id.ivText_image);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		// Size and color are reapplied on each bind rather than only at inflation, so a recycled
		// view keeps the large white heading style.
		int size = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_large);
		holder.groupname.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		holder.groupname.setTextColor(mContext.getResources().getColor(R.color.white));
		holder.groupname.setText("我的路由器");
		holder.ivRouter.setImageResource(R.drawable.router_selector);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder = null;
		if (convertView == null) {
			holder = new ChildHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.text, null);
			holder.childName = (TextView) convertView
					.findViewById(R.id.tvString_routerName);
			holder.ivRouter = (ImageView) convertView
					.findViewById(R.id.ivText_image);
			// The tint is applied only when the row is inflated; recycled child views keep it from
			// that first inflation.
			int colorId = mContext.getResources().getColor(R.color.setting_router_background);
			View parentView = convertView.findViewById(R.id.llText_parent);
			parentView.setBackgroundColor(colorId);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		holder.childName.setText(getChild(groupPosition, childPosition));
		// Clears any background drawable on the name text on every bind.
		holder.childName.setBackgroundDrawable(null);
		holder.ivRouter.setImageResource(R.drawable.setting_router);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private static class GroupHolder {
		TextView groupname;
		ImageView ivRouter;
	}

	public static class ChildHolder {
		TextView childName;
		ImageView ivRouter;
	}
}
