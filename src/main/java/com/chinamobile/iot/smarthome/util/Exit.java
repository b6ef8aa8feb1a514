/*
 * Sets a flag on the first back press and clears it 2000 ms later on a new HandlerThread, so
 * isExit reports true only within that window unless setExit changes it.
 */
package com.chinamobile.iot.smarthome.util;

import android.os.Handler;
import android.os.HandlerThread;

//连续按两次返回退出程序,在当前页面
public class Exit {
	private boolean exit = false;

	private Runnable task = new Runnable() {
		@Override
		public void run() {
			exit = false;
		}
	};

	public void doExitInOneSecond() {
		exit = true;
		HandlerThread handlerThread = new HandlerThread("doTask");
		handlerThread.start();
		Handler exitH = new Handler(handlerThread.getLooper());
		exitH.postDelayed(task, 2000);
	}
	public boolean isExit() {
		return exit;
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}
}
