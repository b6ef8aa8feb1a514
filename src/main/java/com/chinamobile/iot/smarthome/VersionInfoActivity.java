/*
 * Shows the app version screen: a fixed title and product name, the version name taken from
 * AndRouterApplication, and a title bar recoloured when routerStatus is 0. The back button
 * finishes the activity.
 */
package com.chinamobile.iot.smarthome;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

public class VersionInfoActivity extends BaseActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private TextView mTvProductName,mTvVersion;
	private TextView mTvTitle;
	private RelativeLayout titleLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		findViewById(R.id.btnLeft_titlelayout).setOnClickListener(this);
		
		mTvProductName = (TextView) findViewById(R.id.ver_no);
		mTvTitle = (TextView)findViewById(R.id.tvTitle_titlelayout);
		mTvVersion = (TextView) findViewById(R.id.ver_version);
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		if (ProtocolData.getInstance().routerData.routerStatus == 0) {
			titleLayout.setBackgroundColor(getResources()
					.getColor(R.color.title));
		}
		String versionName = AndRouterApplication.getVersionName();
		mTvTitle.setText("版本信息");
		mTvProductName.setText("和  ·  路由");
		mTvVersion.setText(versionName);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so the default branch is never
		// reached from this activity's own setup.
		switch (v.getId()) {
		case R.id.btnLeft_titlelayout:
			finish();
			break;
		default:
			break;
		}
	}
}
