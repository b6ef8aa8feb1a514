/*
 * Lists sub-devices in a dialog, each row showing a device name and a radio image chosen from a
 * parallel int array: 0 draws the plain radio and any other value draws the focused one. The
 * caller owns the array and changes the selection by editing it, or by passing a new list and
 * array to initList, which redraws.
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
import com.chinamobile.iot.smarthome.protocol.data.SubDevData;

import java.util.ArrayList;

public class DeviceAddAdapter extends BaseAdapter
{

	private ArrayList<SubDevData> itemList;
	private LayoutInflater inflater;
	private Context context;
	//选中的效果显示
	private int[] mRadioButtonFlag;
	
	public DeviceAddAdapter(Context c, ArrayList<SubDevData> itemList, int[] radioButtonFlag)
	{
		this.itemList = itemList;
		this.mRadioButtonFlag = radioButtonFlag;
		this.context = c;
		this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void initList(ArrayList<SubDevData > itemList, int[] radioButtonFlag)
	{
		this.itemList = itemList;
		this.mRadioButtonFlag = radioButtonFlag;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty; getView still expects the flag array to have an entry for
		// every position.
		return itemList!=null?itemList.size():0;
	}

	@Override
	public Object getItem(int position)
	{
		return itemList!=null?itemList.get(position):null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		View view = convertView;
		final SubDevData subDev = itemList.get(position);
		Holder holder;
		if(view == null)
		{
			view = inflater.inflate(R.layout.dialog_add_device_item, null, true);
			holder = new Holder();
			holder.deviceName = (TextView) view.findViewById(R.id.device_name);
			holder.openBox = (ImageView) view.findViewById(R.id.list_radioImg);
			view.setTag(holder);
		}
		else
		{
			holder = (Holder)view.getTag();
		}
		// Selection is applied on every bind because rows are recycled, and a reused view would
		// otherwise keep the previous row's radio image.
		if(mRadioButtonFlag[position] == 0)
		{
			holder.openBox.setImageDrawable(context.getResources().getDrawable(R.drawable.radio));
		}
		else
		{
			holder.openBox.setImageDrawable(context.getResources().getDrawable(R.drawable.radio_foucs));
		}
		holder.deviceName.setText(subDev.devName);
		return view;
	}
	
	public static class Holder
	{
		public TextView deviceName;
		public ImageView openBox;
	}

}
