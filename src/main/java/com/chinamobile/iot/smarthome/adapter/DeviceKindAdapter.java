/*
 * Backs an expandable list where each group is an app category and each child is an application in
 * it. Group rows show a category icon, a name and an expand indicator, and they open a category
 * description screen. Child rows show the app icon and name and hide the download button when the
 * app is installed. A tap on a child opens a web page for the app, and a tap on download hands the
 * download URL to the DownLoadListener. Icons load through Universal Image Loader with memory and
 * disk caching, and counts treat a null list or a null app list as empty.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.AppKindDescriptionActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.WebViewActivity;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.interfaces.DownLoadListener;
import com.chinamobile.iot.smarthome.model.AppGroupInfo;
import com.chinamobile.iot.smarthome.model.AppInfo;
import com.chinamobile.iot.smarthome.model.ApplicationInfo;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.AppUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class DeviceKindAdapter extends BaseExpandableListAdapter
{
	private Context context;
	private ArrayList<AppGroupInfo> mAppGroupInfoList;
	private ImageLoader imageLoader;
	/**
	 * Shared by every displayImage call, so both group and child icons are cached in memory and on
	 * disk.
	 */
	private DisplayImageOptions options;
	private DownLoadListener listener = null;

	public DeviceKindAdapter(Context context, ArrayList<AppGroupInfo> appGroupInfoList,DownLoadListener listener)
	{
		this.context = context;
		this.mAppGroupInfoList = appGroupInfoList;
		this.listener = listener;
		this.imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.build();
	}
	
	
	/**
	 * The given list itself is kept, so later changes to it appear on the next redraw.
	 */
	public void setGroupInfoList(ArrayList<AppGroupInfo> appGroupInfoList)
	{
		this.mAppGroupInfoList = appGroupInfoList;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		if(mAppGroupInfoList != null)
		{
			ArrayList<ApplicationInfo> appList = mAppGroupInfoList.get(groupPosition).appList;
			if(appList != null)
			{
				return appList.get(childPosition);
			}
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Every id is 0 and hasStableIds returns false, so the list view does not track rows by
		// id.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,	boolean isLastChild, View convertView, ViewGroup parent) {

		ChildHolder cHolder;
		// The group's appList is indexed directly, so this relies on the non-null lists that
		// getChildrenCount counted.
		final ApplicationInfo aInfo = mAppGroupInfoList.get(groupPosition).appList.get(childPosition);
		View view;
		if (convertView == null)
		{

			view = LayoutInflater.from(context).inflate(R.layout.device_kind_child_layout, parent, false);
			cHolder = new ChildHolder();
			cHolder.appDetails = (LinearLayout) view.findViewById(R.id.app_details);
			cHolder.icon = (ImageView) view.findViewById(R.id.kind_child_icon);
			cHolder.name = (TextView) view.findViewById(R.id.kind_child_name);
			cHolder.download = (TextView) view.findViewById(R.id.download_app);
			cHolder.childView = view.findViewById(R.id.child_view);
			view.setTag(cHolder);
		} else {
			view = convertView;
			cHolder = (ChildHolder) convertView.getTag();
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cHolder.childView.getLayoutParams();
		
		// The first child is indented 24 dp and later ones 40 dp; the margin is set on every bind
		// because recycled rows keep the previous value.
		if(childPosition == 0)
		{
			lp.leftMargin = (int)dp2px(24);
		}
		else
		{
			lp.leftMargin = (int)dp2px(40);
		}
		
		cHolder.childView.setLayoutParams(lp);
		// Set to 1 when the app is found installed and 0 otherwise; it is copied into a final
		// local for the click listener and sent to WebViewActivity.
		int downMiss = 0;//是否已安装
		AppInfo ai = AppUtils.getAppInfo(context, aInfo.packageName);
		// An app counts as installed only when AppUtils returns info with a non-null icon
		// drawable.
		if(ai !=null && ai.imageDrawable != null)
		{
			cHolder.download.setVisibility(View.GONE);
			downMiss = 1;
		}
		else
		{
			cHolder.download.setVisibility(View.VISIBLE);
			downMiss = 0;
		}
		String url = aInfo.applicationLogoURL;
		// With no logo URL the not-installed icon is set instead of starting a load.
		if(url != null)
		{
			imageLoader.displayImage(url, cHolder.icon, options, new ImageLoadingListener()
			{

				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason)
				{
					
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					if(loadedImage != null)
					{
						ImageView imageView = (ImageView) view;
						imageView.setImageBitmap(loadedImage);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
					
				}
			});
		}
		else
		{
			cHolder.icon.setImageResource(R.drawable.not_install_app);
		}
		cHolder.name.setText(aInfo.applicationName);
		final int finalDownMiss = downMiss;
		cHolder.appDetails.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The tapped app's subDevID goes into the shared ProtocolData user data first, so
				// any code reading searched_applicationID sees this app; the bundle then reads the
				// value back from there.
				ProtocolData.getInstance().userData.searched_applicationID =  aInfo.subDevID;
				LogFactory.i("applicationDesURL", "applicationDesURL="+aInfo.applicationDesURL);
				LogFactory.i("applicationDesURL", "applicationLogoURL="+aInfo.applicationLogoURL);
				Intent intent = new Intent(context, WebViewActivity.class);
				// CLEAR_TOP closes activities above an existing WebViewActivity in the task
				// instead of stacking a new one on them.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("applicationID", ProtocolData.getInstance().userData.searched_applicationID);
				bundle.putString("applicationLogoURL", aInfo.applicationLogoURL);
				bundle.putString("applicationDesURL", aInfo.applicationDesURL);
				bundle.putInt("downMiss", finalDownMiss);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		cHolder.download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the URL is passed on; the download itself is left to the listener given to
				// the constructor.
				listener.downLoadApp(aInfo.applicationURL);
			}
		});

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		if(mAppGroupInfoList != null)
		{
			ArrayList<ApplicationInfo> appList = mAppGroupInfoList.get(groupPosition).appList;
			if(appList != null)
			{
				return appList.size();
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return mAppGroupInfoList != null ? mAppGroupInfoList.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount()
	{
		return mAppGroupInfoList != null ? mAppGroupInfoList.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent)
	{
		View view;
		GroupHolder gHolder;
		final AppGroupInfo agInfo = mAppGroupInfoList.get(groupPosition);
		if (convertView == null)
		{
			view = LayoutInflater.from(context).inflate(
					R.layout.device_kind_layout, parent, false);
			gHolder = new GroupHolder();
			gHolder.icon = (ImageView) view.findViewById(R.id.kind_icon);
			gHolder.name = (TextView) view.findViewById(R.id.kind_name);
			gHolder.status = (ImageView) view.findViewById(R.id.img_status);
			gHolder.kindDetailBtn = (RelativeLayout) view
					.findViewById(R.id.kind_detail_btn);
			gHolder.deviceView = view.findViewById(R.id.device_view);
			view.setTag(gHolder);
		} else {
			view = convertView;
			gHolder = (GroupHolder) convertView.getTag();
		}
		// The divider view is hidden above the first group only.
		if(groupPosition == 0)
		{
			gHolder.deviceView.setVisibility(View.GONE);
		}
		else
		{
			gHolder.deviceView.setVisibility(View.VISIBLE);
		}
		// The category icon loads from classURL; on failure the default icon for the group's
		// classID comes from CommonData.KIND_DEFAULT_ICON_MAP.
		imageLoader.displayImage(agInfo.classURL, gHolder.icon, options, new ImageLoadingListener()
		{
			
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason)
			{
				int resID = CommonData.KIND_DEFAULT_ICON_MAP.get(agInfo.classID);
				ImageView imageView = (ImageView) view;
				imageView.setImageResource(resID);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				if(loadedImage != null)
				{
					ImageView imageView = (ImageView) view;
					imageView.setImageBitmap(loadedImage);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				
			}
		});
		gHolder.name.setText(agInfo.className);
		// The indicator is hidden for categories without apps, which needs a non-null appList;
		// expanded groups show the off drawable and collapsed ones the on drawable.
		gHolder.status.setVisibility(agInfo.appList.size() == 0?View.GONE:View.VISIBLE);
		if(isExpanded)
		{
			gHolder.status.setImageResource(R.drawable.off);
		}
		else
		{
			gHolder.status.setImageResource(R.drawable.on);
		}
		// The group is stored on the button and read back from its tag on click, so a recycled
		// button opens the category it was last bound to.
		gHolder.kindDetailBtn.setTag(agInfo);
		gHolder.kindDetailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AppKindDescriptionActivity.class);
				intent.putExtra("classID", ((AppGroupInfo) v.getTag()).classID);
				context.startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	public static class GroupHolder
	{
		public ImageView icon;
		public TextView name;
		public RelativeLayout kindDetailBtn;
		public View deviceView;
		public ImageView status;
	}
	
	public static class ChildHolder
	{
		public ImageView icon;
		public TextView download;
		public TextView name;
		public LinearLayout appDetails;
		public View childView;
	}
	
	private float dp2px(float dp)
	{
		// Adding 0.5 before the caller's int cast rounds to the nearest pixel, e.g. at density
		// 1.33125, 24 dp is 31.95, plus 0.5 gives 32.45 and casts to 32 rather than 31.
		float scale = context.getResources().getDisplayMetrics().density;
		return dp*scale+0.5f;
		
	}
	
}
