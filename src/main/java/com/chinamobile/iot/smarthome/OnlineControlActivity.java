/*
 * Lets the user view and edit a router's internet access control: an on/off switch, a bandwidth
 * level (0, 1 or 2) and up to two daily time periods picked from hourly slots. onCreate registers
 * the activity as a protocol observer and requests the current status. The reply in
 * onProtocolNotifycation copies the shared router data into fields, and onlineView turns those
 * fields into switch images and layout visibility. Clicks then change only local fields and views
 * until save writes them into the shared RouterData and sends the set request, whose reply shows a
 * toast.
 */
package com.chinamobile.iot.smarthome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.model.TimePeriodData;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.ELiveErrorCode;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterData;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 上网控制窗口，设置上网控制的一些常用属性
 * 
 */
public class OnlineControlActivity extends BaseActivity implements View.OnClickListener, IProtocolInterface {
	
	/**
	 * timeLayout is hidden when time control is switched off, while timeLayout2 and addTimeLayout
	 * are shown alternately according to timeFlag.
	 */
	private LinearLayout timeLayout;
	private LinearLayout timeLayout1;
	private LinearLayout timeLayout2;
	private LinearLayout addTimeLayout;
	private LinearLayout deleteTimeLayout;
	private LinearLayout bandLayout;
	private ImageView timeDelete;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog; the activity builds this
	 * dialog once and then reuses it.
	 */
	private static final int LIST_DIALOG = 275;
	private ImageView oBtnLeft;
	private TextView oBtnRight;
	private Button oBtnHign;
	private Button oBtnMiddle;
	private Button oBtnLow;
	
	private ImageView oImNetSwichControl;
	private ImageView oImTimeSwichControl;
	private ImageView oImAddcontrol;
	private ImageView oImControlTm2;
	
	private LinearLayout totalLayout;
	
	private TextView oImControlTitle;
	
	private TextView oTvStart1;
	private TextView oTvEnd1;
	private TextView oTvStart2;
	private TextView oTvEnd2;
	
	private RelativeLayout titleLayout;
	
	/**
	 * Hourly slots from "00:00" to "24:00", 25 entries, so each entry's index equals its hour and
	 * the position helpers compare these indices.
	 */
	private static final String[] TIME_DATAS = {
		"00:00","01:00","02:00","03:00","04:00","05:00","06:00","07:00","08:00","09:00","10:00","11:00","12:00",
		"13:00","14:00","15:00","16:00","17:00","18:00","19:00","20:00","21:00","22:00","23:00","24:00"};
	
	/**
	 * Start and end strings of the periods, index 0 for the first and 1 for the second; filled
	 * from router data, from placeholders or, in save, from the text views.
	 */
	private String[] strStartTime;
	private String[] strEndtTime;
	/**
	 * After a successful status reply this is the same list object as the shared
	 * routerData.netTime, so save's clear() also empties it.
	 */
	private List<TimePeriodData> netTime;
	/**
	 * Values from the router: accessControl is read as 0 or 1, and netLimit maps 0, 1 and 2 to the
	 * high, middle and low buttons as in onClick.
	 */
	private int accessControl = 0;
	private int netLimit = 0;
	/**
	 * True while the second period is shown; the status reply sets it when the router holds more
	 * than one period.
	 */
	private boolean timeFlag = false;
	/**
	 * Which of the four time fields (1 to 4) the shared list dialog fills on its next tap.
	 */
	private int timeNumber = 0;
	
	private ArrayAdapter<String> arrayTimeAdapter = null;

	// 1 = access control on, 0 = off
	private int onSwichControl = 1;
	
	/**
	 * Whether the time-period section is switched on; save sends periods only when it is true.
	 */
	private boolean isTimeControlOpen = false;

	/**
	 * onlineView runs here before any data arrives, so the default state (access control off)
	 * shows until the status reply calls it again.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_control);
		mProtocolEngine.addObserver(this);
		initView();
		onlineView();
		showProgressDialog(getString(R.string.refresh_message));
		mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETTERMINALSTATUS);
	}

	/**
	 * Removing the observer stops protocol notifications from reaching a destroyed activity.
	 */
	protected void onDestroy() {
		mProtocolEngine.delObserver(this);
		super.onDestroy();
	}

	private void initView() {
		totalLayout = (LinearLayout) findViewById(R.id.ly_time_control_set);
		timeLayout = (LinearLayout) findViewById(R.id.ly_net_time_set);
		timeLayout1 = (LinearLayout) findViewById(R.id.ly_net_time_set1);
		timeLayout2 = (LinearLayout) findViewById(R.id.ly_net_time_set2);
		bandLayout = (LinearLayout) findViewById(R.id.ly_band_level);
		addTimeLayout = (LinearLayout) findViewById(R.id.addTime_layout);
		deleteTimeLayout = (LinearLayout) findViewById(R.id.deleteTime_layout);
		timeDelete = (ImageView) findViewById(R.id.im_time_delete);
		oImNetSwichControl = (ImageView) findViewById(R.id.im_net_onoff);
		oImTimeSwichControl = (ImageView) findViewById(R.id.im_time_onoff);
		oImAddcontrol = (ImageView) findViewById(R.id.im_time_add);
		oImControlTitle = (TextView) findViewById(R.id.tvTitle_titlelayout);
		oImControlTitle.setText("上网访问控制");
		oBtnLeft = (ImageView) findViewById(R.id.btnLeft_titlelayout);
		oBtnRight = (TextView) findViewById(R.id.btnRight_titlelayout);
		oBtnRight.setVisibility(View.VISIBLE);
		oBtnRight.setText("保存");
		oBtnHign = (Button) findViewById(R.id.online_hign);
		oBtnMiddle = (Button) findViewById(R.id.online_middle);
		oBtnLow = (Button) findViewById(R.id.online_low);
		oTvStart1 = (TextView) findViewById(R.id.sp_time_set1);
		oTvEnd1 = (TextView) findViewById(R.id.sp_time_set2);
		oTvStart2 = (TextView) findViewById(R.id.sp_time_set3);
		oTvEnd2 = (TextView) findViewById(R.id.sp_time_set4);
		
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		// When the router status is 0 the title bar takes the title color.
		if(ProtocolData.getInstance().routerData.routerStatus == 0){
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
		oTvStart1.setOnClickListener(this);
		oTvEnd1.setOnClickListener(this);
		oTvStart2.setOnClickListener(this);
		oTvEnd2.setOnClickListener(this);
		timeDelete.setOnClickListener(this);
		addTimeLayout.setOnClickListener(this);
		deleteTimeLayout.setOnClickListener(this);
		oBtnHign.setOnClickListener(this);
		oBtnMiddle.setOnClickListener(this);
		oBtnLow.setOnClickListener(this);
		oBtnLeft.setOnClickListener(this);
		oBtnRight.setOnClickListener(this);
		oImNetSwichControl.setOnClickListener(this);
		oImTimeSwichControl.setOnClickListener(this);
		oImAddcontrol.setOnClickListener(this);
		
		// Starts empty so the first onlineView call falls back to placeholder data in
		// initTimePeriodData.
		netTime = new ArrayList<TimePeriodData>();
	}

	/**
	 * With timeFlag true it reads netTime entries 0 and 1, which exist because timeFlag is set
	 * only when the list has more than one entry; with only time control open it reads entry 0. An
	 * accessControl other than 0 or 1 changes nothing here except the band buttons.
	 */
	private void onlineView() {
		initTimePeriodData();
		setNetLimitView(netLimit);
		if(accessControl == 0){//关闭状态
			onSwichControl = 0 ;
			oImNetSwichControl.setImageResource(R.drawable.closed);
			totalLayout.setVisibility(View.GONE);
			bandLayout.setVisibility(View.GONE);
		}else if(accessControl == 1){//开启状态
			onSwichControl = 1 ;
			oImNetSwichControl.setImageResource(R.drawable.open);
			totalLayout.setVisibility(View.VISIBLE);
			bandLayout.setVisibility(View.VISIBLE);
			// timeFlag forces time control open regardless of what initTimePeriodData decided from
			// the periods.
			if(timeFlag){
				isTimeControlOpen = true;
				oImTimeSwichControl.setImageResource(R.drawable.open);
				timeLayout2.setVisibility(View.VISIBLE);
				addTimeLayout.setVisibility(View.GONE);
				oTvStart1.setText(netTime.get(0).startTime);
				oTvEnd1.setText(netTime.get(0).endTime);
				oTvStart2.setText(netTime.get(1).startTime);
				oTvEnd2.setText(netTime.get(1).endTime);
				
			}else{
				if(isTimeControlOpen){
					oImTimeSwichControl.setImageResource(R.drawable.open);
					timeLayout2.setVisibility(View.GONE);
					addTimeLayout.setVisibility(View.VISIBLE);
					oTvStart1.setText(netTime.get(0).startTime);
					oTvEnd1.setText(netTime.get(0).endTime);
					
				}else{
					oImTimeSwichControl.setImageResource(R.drawable.closed);
					timeLayout.setVisibility(View.GONE);
				}
			}		
		}
	}
	
    /**
     * Returns the index in TIME_DATAS of the first start time, so "09:00" gives 9; an unknown
     * string returns the fallback 0. The three helpers below do the same for the first end, second
     * start and second end, with fallbacks 1, 2 and 3, and need the arrays to hold the index they
     * read.
     */
    private int getTimePeriodData1Pos() {
        int iPos = 0;
        for (int i = 0; i < TIME_DATAS.length; ++i) {
            if (strStartTime[0].equals(TIME_DATAS[i])) {
                iPos = i;
                break;
            }
        }
        return iPos;
    }
    
    private int getTimePeriodData2Pos() {
        int iPos = 1;
        for (int i = 0; i < TIME_DATAS.length; ++i) {
            if (strEndtTime[0].equals(TIME_DATAS[i])) {
                iPos = i;
                break;
            }
        }
        return iPos;
    }
    
    private int getTimePeriodData3Pos() {
        int iPos = 2;
        for (int i = 0; i < TIME_DATAS.length; ++i) {
            if (strStartTime[1].equals(TIME_DATAS[i])) {
                iPos = i;
                break;
            }
        }
        return iPos;
    }
    
    private int getTimePeriodData4Pos() {
        int iPos = 3;
        for (int i = 0; i < TIME_DATAS.length; ++i) {
            if (strEndtTime[1].equals(TIME_DATAS[i])) {
                iPos = i;
                break;
            }
        }
        return iPos;
    }
	
	/**
	 * A period of "00:00" to "24:00" is what addNetTimeData sends when no period is set, so it
	 * reads as time control off; the flag is reassigned on each pass, so only the last period
	 * decides it. With no periods, placeholders are used and isTimeControlOpen is left unchanged.
	 */
	private void initTimePeriodData(){
		if(netTime.size() > 0){
			strStartTime = new String[netTime.size()];
			strEndtTime = new String[netTime.size()];	
			for(int i=0;i<netTime.size();i++){
				strStartTime[i] = netTime.get(i).startTime;
				strEndtTime[i] = netTime.get(i).endTime;
				if(strStartTime[i].equals("00:00") && strEndtTime[i].equals("24:00")){
					isTimeControlOpen = false;
				}else{
					isTimeControlOpen = true;
				}
			}	
		}else{
			addTestTimeData();
		}
	}
	
	/**
	 * Two entries each, so the position helpers can read index 1 of both arrays.
	 */
	private void addTestTimeData(){
		strStartTime = new String[2];
		strEndtTime = new String[2];	
		for(int i=0;i<2;i++){
			strStartTime[i] = "00:00";
			strEndtTime[i] = "00:00";
		}	
	}

	/**
	 * Clicks only change local fields and views; nothing reaches the router until save runs.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.online_hign:
			netLimit = 0;
			setNetLimitView(netLimit);
			break;
		case R.id.online_middle:
			netLimit = 1;
			setNetLimitView(netLimit);
			break;
		case R.id.online_low:
			netLimit = 2;
			setNetLimitView(netLimit);
			break;
		case R.id.btnLeft_titlelayout:
			finish();
			break;
		case R.id.btnRight_titlelayout:
			save();
			break;
		case R.id.im_net_onoff:
			// Turning access control on restores the time section from timeFlag and
			// isTimeControlOpen as onlineView does, without reloading the time texts.
			if(onSwichControl == 0 ){
				onSwichControl = 1 ;
				oImNetSwichControl.setImageResource(R.drawable.open);
				totalLayout.setVisibility(View.VISIBLE);
				if(timeFlag){
					isTimeControlOpen = true;
					oImTimeSwichControl.setImageResource(R.drawable.open);
					timeLayout2.setVisibility(View.VISIBLE);
					addTimeLayout.setVisibility(View.GONE);
				}else{
					if(isTimeControlOpen){
						oImTimeSwichControl.setImageResource(R.drawable.open);
						timeLayout2.setVisibility(View.GONE);
						addTimeLayout.setVisibility(View.VISIBLE);
					}else{
						oImTimeSwichControl.setImageResource(R.drawable.closed);
						timeLayout.setVisibility(View.GONE);
					}
				}	
				bandLayout.setVisibility(View.VISIBLE);
				
				
			}else if(onSwichControl == 1 ){
				onSwichControl = 0 ;
				oImNetSwichControl.setImageResource(R.drawable.closed);
				totalLayout.setVisibility(View.GONE);
				bandLayout.setVisibility(View.GONE);
			}
			LogFactory.d("test", "lbt test onSwichControl:" +onSwichControl);
			break;
		case R.id.addTime_layout:
		case R.id.im_time_add:
			// Toggles whether the second period is shown; save uses timeFlag to choose between
			// sending one and two periods.
			if(timeFlag)
			{	timeFlag = false;
				timeLayout2.setVisibility(View.GONE);
				addTimeLayout.setVisibility(View.VISIBLE);
			}
			else{
				timeFlag = true;
				timeLayout2.setVisibility(View.VISIBLE);
				addTimeLayout.setVisibility(View.GONE);
				
			}
			break;
		// When time control is reopened, the second period row follows the current timeFlag.
		case R.id.im_time_onoff:
			if(isTimeControlOpen){
				isTimeControlOpen = false;
				oImTimeSwichControl.setImageResource(R.drawable.closed);
				timeLayout.setVisibility(View.GONE);
			}else{
				isTimeControlOpen = true;
				oImTimeSwichControl.setImageResource(R.drawable.open);
				timeLayout.setVisibility(View.VISIBLE);
				if(timeFlag){
					timeLayout2.setVisibility(View.VISIBLE);
					addTimeLayout.setVisibility(View.GONE);
				}else{
					timeLayout2.setVisibility(View.GONE);
					addTimeLayout.setVisibility(View.VISIBLE);
				}
			}
			break;
		// The dialog is created once, so its listener reads timeNumber at tap time; setting it
		// before showDialog decides which field gets filled.
		case R.id.sp_time_set1:
			timeNumber = 1;
			showDialog(LIST_DIALOG);
			break;
		case R.id.sp_time_set2:
			timeNumber = 2;
			showDialog(LIST_DIALOG);
			break;
		// Deleting only hides the second period and clears timeFlag; its text views keep their
		// times.
		case R.id.deleteTime_layout:
		case R.id.im_time_delete:
			timeFlag = false;
			timeLayout2.setVisibility(View.GONE);
			addTimeLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.sp_time_set3:
			timeNumber = 3;
			showDialog(LIST_DIALOG);
			break;
		case R.id.sp_time_set4:
			timeNumber = 4;
			showDialog(LIST_DIALOG);
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights the button for the given level; any value other than 1 or 2 is shown as level 0.
	 */
	private void setNetLimitView(int netLimit) {
		switch (netLimit) {
		case 0:
			oBtnHign.setBackgroundResource(R.drawable.superslecet);
			oBtnMiddle.setBackgroundResource(R.drawable.standard);
			oBtnLow.setBackgroundResource(R.drawable.energysaving);
			break;
		case 1:
			oBtnHign.setBackgroundResource(R.drawable.superr);
			oBtnMiddle.setBackgroundResource(R.drawable.standardslecet);
			oBtnLow.setBackgroundResource(R.drawable.energysaving);
			break;
		case 2:
			oBtnHign.setBackgroundResource(R.drawable.superr);
			oBtnMiddle.setBackgroundResource(R.drawable.standard);
			oBtnLow.setBackgroundResource(R.drawable.energyslecet);
			break;
		default:
			oBtnHign.setBackgroundResource(R.drawable.superslecet);
			oBtnMiddle.setBackgroundResource(R.drawable.standard);
			oBtnLow.setBackgroundResource(R.drawable.energysaving);
			break;
		}
	}
	
	// Both periods must be valid and the second must start after the first ends
	private boolean checkTimeStatus(){
		// Needs two entries in each array. Passes when each period ends after it starts, neither
		// end of the second lies strictly inside the first, and the second starts strictly after
		// the first ends. Example: 08:00–12:00 then 14:00–18:00 gives 12>8, 18>14, 14>12, so true;
		// 08:00–12:00 then 12:00–18:00 fails because 12 is not greater than 12.
		boolean checktime ;
	
		// && binds tighter than ||, so the negation covers both inside-the-first-period tests.
		if(
			((getTimePeriodData2Pos() > getTimePeriodData1Pos()) && (getTimePeriodData4Pos() > getTimePeriodData3Pos())) &&
				(
					!((getTimePeriodData4Pos() > getTimePeriodData1Pos()) && 
							(getTimePeriodData4Pos() < getTimePeriodData2Pos()) || 
								((getTimePeriodData3Pos() > getTimePeriodData1Pos()) && 
										(getTimePeriodData3Pos() < getTimePeriodData2Pos())) ) && getTimePeriodData3Pos() > getTimePeriodData2Pos()
				)
		){
			checktime = true ;
		}
		else checktime =  false ;
		
		return 	checktime;
	}
	
	/**
	 * Three cases: access off or time control off gives count 0; time control on with the second
	 * period gives two periods checked by checkTimeStatus; time control on alone gives one period
	 * that must end after it starts, so 22:00 to 24:00 passes (24 > 22) but 22:00 to 06:00 fails.
	 */
	private void save(){
		
		int timesNumber = 0;
		boolean checktime ;
		// The values go into the RouterData held by the ProtocolData singleton, which other code
		// reading that singleton will see.
		RouterData routerData = ProtocolData.getInstance().routerData;
		//提交路由
		routerData.accessControl = onSwichControl ;
		routerData.netLimit = netLimit;
		// Cleared before periods are appended so the list holds only this save's periods.
		routerData.netTime.clear();
		if(onSwichControl == 0){
			timesNumber = 0;
			checktime = true;
		}else if(isTimeControlOpen && timeFlag){
			timesNumber = 2;
			strStartTime = new String[timesNumber];
			strEndtTime = new String[timesNumber];
			
			strStartTime[0] = oTvStart1.getText().toString();
			strEndtTime[0] = oTvEnd1.getText().toString();
			strStartTime[1] = oTvStart2.getText().toString();
			strEndtTime[1] = oTvEnd2.getText().toString();
			
			if (checkTimeStatus()) 
				checktime = true;
			else 
				checktime = false;
		}else if(isTimeControlOpen){
			timesNumber = 1;
			strStartTime = new String[timesNumber];
			strEndtTime = new String[timesNumber];
			
			strStartTime[0] = oTvStart1.getText().toString();
			strEndtTime[0] = oTvEnd1.getText().toString();
			if(getTimePeriodData2Pos() > getTimePeriodData1Pos()){
				checktime = true;
			}else{
				checktime = false;
			}

		}else{
			timesNumber = 0;
			checktime = true;
		}
		// Periods are written into the router data whether or not the check passed; only the
		// request depends on it.
		addNetTimeData(timesNumber, routerData);
		if (checktime) {
			showProgressDialog(getString(R.string.save_message));
			mProtocolEngine.addObserver(this);
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_SETTERMINALACCESS);
		}else{		
			showToast("时间重叠，请重新输入时间");
		}
	}

	/**
	 * Appends the first iCount entries of the string arrays as periods; with 0 it appends one
	 * full-day period, "00:00" to "24:00", which initTimePeriodData later reads as time control
	 * off.
	 */
	private void addNetTimeData(int iCount,RouterData routerData){
		if(iCount > 0){
			for(int i = 0 ;i < iCount;i ++){
				TimePeriodData period = new TimePeriodData();
				period.startTime = strStartTime[i];
				period.endTime = strEndtTime[i];
				routerData.netTime.add(period);
			}
		}else{
			TimePeriodData period = new TimePeriodData();
			period.startTime = "00:00";
			period.endTime = "24:00";
			routerData.netTime.add(period);
		}
	}
	
	/**
	 * On a successful status reply the router values are copied and timeFlag is set when there are
	 * two or more periods. Other errors leave the fields as they were, and onlineView runs in
	 * every case.
	 */
	@Override
	public void onProtocolNotifycation(int cmd, int errcode) {
		switch (cmd) {
		case ELiveCommand.CMD_GETTERMINALSTATUS:
			dismissProgressDialog();
			if (errcode == 0) {
				RouterData routerData = ProtocolData.getInstance().routerData;
				accessControl = routerData.accessControl;
				netLimit = routerData.netLimit;
				netTime = ProtocolData.getInstance().routerData.netTime;
				if(routerData.netTime.size() > 1){
					timeFlag = true;
				}else{
					timeFlag = false;
				}
			}else if(errcode == ELiveErrorCode.E_R_NOTSURPORT){
				createTipDialog(R.string.unsupport_msg, this);
			}
			onlineView();
			break;
			
		case ELiveCommand.CMD_SETTERMINALACCESS:
			dismissProgressDialog();
			if (errcode == 0) {
				showToast("保存成功");
			}else{
				showToast(getString(R.string.tip_failed));
			}
			break;

		}
	}
	
	/**
	 * Lists all 25 slots in TIME_DATAS order, so the tapped row index maps straight back to
	 * TIME_DATAS[which]; a timeNumber outside 1 to 4 fills no field.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle state) {
		Dialog dialog = null;
		switch (id) {
		case LIST_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("时间列表");
			List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		
			for(int i=0;i<TIME_DATAS.length;i++){
				Map<String, Object> listItem = new HashMap<String, Object>();
				listItem.put("times",TIME_DATAS[i]);
				listItems.add(listItem);
			}
			SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, R.layout.row,
					new String[]{"times"}, new int[]{R.id.time_select});

			builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog,int which){
					switch (timeNumber) {
					case 1:
						oTvStart1.setText(TIME_DATAS[which]);
						break;
					case 2:
						oTvEnd1.setText(TIME_DATAS[which]);
						break;
					case 3:
						oTvStart2.setText(TIME_DATAS[which]);
						break;
					case 4:
						oTvEnd2.setText(TIME_DATAS[which]);
						break;
					}					
				}
		
			});
			
			dialog = builder.create();
			break;
		}
		return dialog;
	}
}
