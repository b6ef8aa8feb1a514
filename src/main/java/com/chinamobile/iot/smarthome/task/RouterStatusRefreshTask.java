/*
 * Polls the router's status and storage space through ProtocolEngine on a single, lazily created
 * Timer. It polls every 20 seconds for CommonData.REMOTE_LINE and every 10 seconds for
 * CommonData.LOCAL_LINE. Each setRefreshTimer call cancels the current task and schedules a fresh
 * one that runs at once; any other status leaves no task running.
 */
package com.chinamobile.iot.smarthome.task;

import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.util.Timer;
import java.util.TimerTask;

public class RouterStatusRefreshTask extends Timer{
	
	private ProtocolEngine mProtocolEngine = ProtocolEngine.getInstance();
	private static RouterStatusRefreshTask mStatusFreshTimer = null;
	private TimerTask mTimertask = null;
	/**
	 * 内网刷新时间
	 */
	private static final int INERTIMER = 10 * 1000;
	/**
	 * 外网刷新时间
	 */
	private static final int OUTERTIMER = 20 * 1000;
	
	public static RouterStatusRefreshTask getStatusRefreshTask() {
		if (mStatusFreshTimer == null)
			mStatusFreshTimer = new RouterStatusRefreshTask();
		return mStatusFreshTimer;
	}
	
	public void setRefreshTimer(int netStatus){
		if (mStatusFreshTimer != null && mTimertask != null) {
			mTimertask.cancel();
			mTimertask = null;
		}
		
		// A new task object is needed each time because a cancelled TimerTask cannot be scheduled
		// again.
		mTimertask = new MyTimerTask();
		
		if(CommonData.REMOTE_LINE == netStatus){
			if (mStatusFreshTimer != null && mTimertask != null) {
				mStatusFreshTimer.schedule(mTimertask, 0, OUTERTIMER);
			}
		} else if(CommonData.LOCAL_LINE == netStatus){
			if (mStatusFreshTimer != null && mTimertask != null) {
				mStatusFreshTimer.schedule(mTimertask, 0, INERTIMER);
			}
		}else{
			if (mStatusFreshTimer != null && mTimertask != null) {
				mTimertask.cancel();
				mTimertask = null;
			}
		}
		
	}
	
	/**
	 * Only the task is cancelled; the Timer and its thread stay alive for the next setRefreshTimer
	 * call.
	 */
	public void stopRefresh(){
		if (mStatusFreshTimer != null && mTimertask != null) {
			mTimertask.cancel();
			mTimertask = null;
		}
	}
	
	public class MyTimerTask extends TimerTask{

		@Override
		public void run() {
			LogFactory.i("test", "MyTimerTask");
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERSTATUS);
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERSPACE);
		}
		
	}

}
