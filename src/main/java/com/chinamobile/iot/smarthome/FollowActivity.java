/*
 * Shows sub-accounts in a list and adds names returned from AddAcountActivity. The list starts
 * with six fixed entries from getTestData. The title's right button starts AddAcountActivity for a
 * result, and onActivityResult appends the returned "name" extra to the same list and refreshes
 * the adapter, so additions last only while this activity lives.
 */
package com.chinamobile.iot.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.adapter.FollowAdapter;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

import java.util.ArrayList;

public class FollowActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout titleLayout;
	/**
	 * Request code that onActivityResult checks to recognise the add-account reply.
	 */
	private static final int REQUESTCODE = 10;
	/**
	 * Shared by the adapter and onActivityResult: adding to this list and then calling
	 * notifyDataSetChanged is how new names reach the ListView.
	 */
	private ArrayList<String> mStrList = null;
	private FollowAdapter mFollowAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow);
		ImageView btnLeft = (ImageView) findViewById(R.id.btnLeft_titlelayout);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle_titlelayout);
		TextView btnRight = (TextView) findViewById(R.id.btnRight_titlelayout);
		ListView mLvFolow = (ListView) findViewById(R.id.lvFollow_account);

		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		if (ProtocolData.getInstance().routerData.routerStatus == 0) {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}

		tvTitle.setText("管理从账号");

		// The right title button is hidden by default in the layout's title bar use here; it is
		// made visible so it can open the add screen.
		btnRight.setVisibility(View.VISIBLE);

		mStrList = getTestData();
		mFollowAdapter = new FollowAdapter(context, mStrList);
		mLvFolow.setAdapter(mFollowAdapter);

		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
	}

	private ArrayList<String> getTestData() {
		ArrayList<String> mDeviceList = new ArrayList<String>();
		mDeviceList.add("从账号1");
		mDeviceList.add("从账号2");
		mDeviceList.add("从账号3");
		mDeviceList.add("从账号4");
		mDeviceList.add("从账号5");
		mDeviceList.add("从账号6");
		return mDeviceList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft_titlelayout:
			finish();
			break;
		case R.id.btnRight_titlelayout:
			Intent intent = new Intent(this, AddAcountActivity.class);
			startActivityForResult(intent, REQUESTCODE);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Both the result code and the request code must match before the extra is read.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUESTCODE) {
				mStrList.add(data.getStringExtra("name"));
				mFollowAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
