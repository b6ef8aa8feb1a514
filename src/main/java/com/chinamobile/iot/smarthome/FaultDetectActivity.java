/*
 * Runs a router fault detection as soon as the screen opens and lists the reasons it returns.
 * onCreate registers the activity as an observer and then sends CMD_ROUTERDETECT. When the result
 * is 0, onProtocolNotifycation fills the ListView with a ReasonAdapter over
 * runData.routerDetectList.
 */
package com.chinamobile.iot.smarthome;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.adapter.ReasonAdapter;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterDetectData;

import java.util.List;

public class FaultDetectActivity extends BaseActivity implements View.OnClickListener, IProtocolInterface{

	private RelativeLayout titleLayout;
	private ListView mListView;
    private TextView tvTitle;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fault_detect);
		tvTitle=(TextView) super.findViewById(R.id.tvTitle_titlelayout);
		tvTitle.setText("故障检测");
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		if (ProtocolData.getInstance().routerData.routerStatus == 0) {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
		mListView = (ListView) findViewById(R.id.reasonlist);
		registerListener();
		// Registering before sending the request lets the reply reach onProtocolNotifycation.
		mProtocolEngine.addObserver(this);
		mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_ROUTERDETECT);
	}
	
	private void registerListener() {
		findViewById(R.id.btnLeft_titlelayout).setOnClickListener(this);
	}
	
	@Override
	public void onDestroy() {
		mProtocolEngine.delObserver(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft_titlelayout:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onProtocolNotifycation(int cmd, int result) {
		switch (cmd) {
		case ELiveCommand.CMD_ROUTERDETECT:
			// A non-zero result leaves the list empty and shows no message.
			if (result == 0) {
				List<RouterDetectData> detectDevList = mProtocolData.runData.routerDetectList;
				ReasonAdapter adapter = new ReasonAdapter(this, detectDevList);
				mListView.setAdapter(adapter);
			}
			break;
		default:
			break;
		}
	}
}
