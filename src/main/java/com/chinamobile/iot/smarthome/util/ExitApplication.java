/*
 * Records activities that register through addActivity so they can all be finished together,
 * either to end the process or to go back to LoginActivity. One shared instance from getInstance
 * holds the list.
 */
package com.chinamobile.iot.smarthome.util;

import android.app.Activity;
import android.content.Intent;

import com.chinamobile.iot.smarthome.LoginActivity;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开的Activity，用于退出程序或回到登录界面
 */
public class ExitApplication {
	/**
	 * Only finishAll empties it; no method here removes a single entry.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	private static ExitApplication instance;

	private ExitApplication() {
	}

	public static ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public List<Activity> getActivityList() {
		return activityList;
	}

	private void finishAll() {
		// The loop walks a copy, so the list can change while finish runs without breaking it.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}

	// 关闭所有Activity并结束进程
	public void exit() {
		finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// 关闭所有Activity并回到登录界面
	public void goLogin() {
		finishAll();
		Intent intent = new Intent(AndRouterApplication.appInstance, LoginActivity.class);
		// NEW_TASK is required because the start comes from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndRouterApplication.appInstance.startActivity(intent);
	}
}
