/*
 * Shows a list of followed account names, each with a delete control that opens a confirmation
 * dialog. Confirming removes the name at that row's position, redraws the list and shows a short
 * success toast, while cancelling only closes the dialog. MyDialog wraps the inflated dialog
 * layout in a themed Dialog that is full width, content height and centered.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.R;

import java.util.ArrayList;

public class FollowAdapter extends BaseAdapter
{
	private Activity mContext;
	private ArrayList<String> mFollowList;

	public FollowAdapter(Activity context, ArrayList<String> list)
	{
		mContext = context;
		mFollowList = list;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return mFollowList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mFollowList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are row positions, which shift after a removal, and hasStableIds returns false to
		// match.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,ViewGroup parent)
	{
		final String followName = mFollowList.get(position);
		Holder holder = null;
		if(convertView == null)
		{
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.follow_item, null);
			holder.tvName = (TextView)convertView.findViewById(R.id.tvFollowitem_name);
			holder.tvDelete = (TextView)convertView.findViewById(R.id.tvFollowitem_delete);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		holder.tvName.setText(followName);
		// The listener is created on each bind, so it captures the row's current name and
		// position; after a removal notifyDataSetChanged rebinds the rows with their updated
		// positions.
		holder.tvDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDeleteDialog("你确认删除账号\n" + followName + "?", position);
				
			}
		});
		return convertView;
	}
	
	private void showDeleteDialog(String message, final int position)
	{
		View content = LayoutInflater.from(mContext).inflate(R.layout.follow_dialog, null);
		final MyDialog dialog = new MyDialog(mContext, content, R.style.FullDialog);
		TextView tvContent = (TextView)content.findViewById(R.id.tvFollowDialog_hint);
		tvContent.setText(message);
		Button btnRight = (Button)content.findViewById(R.id.tvFollowDialog_cancel);
		Button btnLeft = (Button)content.findViewById(R.id.tvFollowDialog_delete);
		btnRight.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
				
			}
		});
		btnLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
				// Removal is by index into the list given to the constructor, so the caller's list
				// shrinks too.
				mFollowList.remove(position);
				notifyDataSetChanged();
				Toast.makeText(mContext, "删除成功!", Toast.LENGTH_SHORT).show();
			}
		});
		// The dialog is not cancelable, so the back key does not dismiss it and only the two
		// buttons close it.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	public static class Holder
	{
		TextView tvName;
		TextView tvDelete;
	}
	
	public static class MyDialog extends Dialog
	{

		public MyDialog(Context context, View layout, int theme)
		{
			// The short constructor passes full width and content height on to the long one.
			this(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout, theme);
		}

		/**
		 * 构造方法
		 * */
		public MyDialog(Context context, int width, int height, View layout,
				int theme)
		{
			super(context, theme);
			setContentView(layout);
			Window window = getWindow();
			window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// 获取窗口的参数
			android.view.WindowManager.LayoutParams lp = window.getAttributes();
			lp.gravity = Gravity.CENTER;// 设置居中
			window.setAttributes(lp);
		}
	}

}
