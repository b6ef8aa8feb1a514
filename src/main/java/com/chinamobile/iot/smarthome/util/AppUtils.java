/*
 * Looks up an installed package and returns its label, icon and package name in an AppInfo.
 */
package com.chinamobile.iot.smarthome.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.chinamobile.iot.smarthome.model.AppInfo;

public class AppUtils {
	/**
	 * get application's appName,packageName and appIcon
	 * 
	 * @param context
	 * @param packageName
	 * @return AppInfo
	 */
	public static AppInfo getAppInfo(Context context, String packageName) {
		AppInfo appInfo = null;
		try {
			PackageManager pckManager = context.getPackageManager();
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
			appInfo = new AppInfo();
			// loadLabel and loadIcon fall back to system defaults when the app defines no label or
			// icon.
			appInfo.appName = packageInfo.applicationInfo.loadLabel(pckManager).toString();
			appInfo.imageDrawable = packageInfo.applicationInfo.loadIcon(pckManager);
			appInfo.packageName=packageInfo.packageName;
			return appInfo;
		} catch (PackageManager.NameNotFoundException e) {
			// When the package is not installed, the AppInfo has not been created yet, so the
			// caller receives null.
			return appInfo;
		}
	}
	
}
