/*
 * Mutable holder for one app. It keeps the icon as a network path or a Drawable, names, size, id,
 * package, download URL, installed and online flags, and a position.
 */
package com.chinamobile.iot.smarthome.model;

import android.graphics.drawable.Drawable;

public class AppInfo {

	public String imagePath;  // 网络路径
	public Drawable imageDrawable;  // drawable类型图片
	public String appName;            // 应用名称
	public String activityName;       // activity名称
	public String appSize;            // 应用大小
	public String appId;              // 应用ID
	public String packageName;        // 包名
	public String downloadUrl;
	/**
	 * New instances start as not installed, at position 0, and offline.
	 */
	public boolean isInstalled = false;
	public int position = 0;
	public boolean isOnline;              // 应用在线状态
	
	@Override
	public String toString() {
		// Lists all eleven fields; the Drawable is printed through its own toString.
		return "AppInfo ["
				+ "imagePath=" + imagePath 
				+ ", imageDrawable=" + imageDrawable
				+ ", packageName=" + packageName
				+ ", appName=" + appName 
				+ ", activityName=" + activityName 
				+ ", appSize=" + appSize 
				+ ", appId=" + appId
				+ ", downloadUrl=" + downloadUrl
				+ ", isOnline=" + isOnline
				+ ", isInstalled=" + isInstalled
				+ ", position=" + position
				+ "]";
	}
	
	
}
