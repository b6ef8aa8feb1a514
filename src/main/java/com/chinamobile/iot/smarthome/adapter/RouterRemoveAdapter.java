/*
 * Lists routers one per row, each with a selection radio image and an unbind button. Tapping
 * unbind asks for confirmation, then records the router's devID in the shared protocol data and
 * sends the unbind request through the hosting activity's protocol engine. The radio state comes
 * from a parallel int array indexed by row position, which setRadioButtonFlag can replace. Rows
 * are recycled through a Holder kept in each view's tag.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.BaseActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.RouterActivity;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterListItemData;

import java.util.ArrayList;

public class RouterRemoveAdapter extends BaseAdapter {
	private Activity mContext;
	private ArrayList<RouterListItemData> mRouterInfoList;
	/**
	 * Parallel to mRouterInfoList: 0 draws the plain radio image and any other value draws the
	 * focused one, so it needs an entry for every row position.
	 */
	private int[] radioButtonFlag = null;

	public RouterRemoveAdapter(Activity context,
			ArrayList<RouterListItemData> list, int[] radioButtonFlag) {
		this.mContext = context;
		this.mRouterInfoList = list;
		this.radioButtonFlag = radioButtonFlag;
	}

	@Override
	public int getCount() {
		return mRouterInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mRouterInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Read before the holder is resolved so that the listener below and the row text both use
		// the router at this position.
		final RouterListItemData routerInfo = mRouterInfoList.get(position);
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.router_item, null);
			holder.radioButton = (ImageView) convertView
					.findViewById(R.id.list_radioImg);
			holder.tvRouterName = (TextView) convertView
					.findViewById(R.id.tvRouter_name);
			holder.unBoundBtn = (TextView) convertView
					.findViewById(R.id.mvRouter_off);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final String devID = routerInfo.devID;

        // Set on every bind because a recycled row may have belonged to another router; the
        // listener captures this row's routerInfo and devID.
        holder.unBoundBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setCancelable(false)
				.setMessage("您确定要解绑路由器" + routerInfo.devName+"？")
				.setNegativeButton("取消",null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The id to unbind is stored in the shared protocol data before the unbind request
						// goes out. If the context is not a BaseActivity, only this store happens
						// and no request is sent.
						ProtocolData.getInstance().userData.unboundDevId = devID;
						if (mContext!=null && mContext instanceof BaseActivity) {
							((BaseActivity) mContext).showProgressDialog("正在解绑，请稍后!");
							// 使能再次触发解绑
							if (mContext instanceof RouterActivity) {
								((RouterActivity) mContext).unBoundDevCheck = true;

							}
							((BaseActivity) mContext).mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_UNBOUNDDEV);
						}
						// Dismisses in every case, including when no request was sent.
						dialog.dismiss();
					}
				}).show();
			}
		});
		// Status 3 hides the unbind button but keeps its space, since INVISIBLE still takes layout
		// room; every other status shows it. The name is set the same way in both branches.
		if (routerInfo.devStatus == 3) {
			holder.unBoundBtn.setVisibility(View.INVISIBLE);
			holder.tvRouterName.setText(routerInfo.devName);
		} else {
			holder.unBoundBtn.setVisibility(View.VISIBLE);
			holder.tvRouterName.setText(routerInfo.devName);
		}
		// For example, flags {0,1,0} show row 1 as selected and rows 0 and 2 as plain.
		if (radioButtonFlag[position] == 0) {
			holder.radioButton.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.radio));
		} else {
			holder.radioButton.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.radio_foucs));
		}
		return convertView;
	}

	/**
	 * Replaces the array by reference; rows pick up the new values when they are next bound.
	 */
	public void setRadioButtonFlag(int[] radioButtonFlag) {
		this.radioButtonFlag = radioButtonFlag;
	}

	public static class Holder {
		ImageView radioButton;
		TextView unBoundBtn;
		TextView tvRouterName;
	}

}
