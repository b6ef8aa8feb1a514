/*
 * Network settings kept in public static fields, shared by the whole process and changed directly
 * by any caller.
 */
package com.chinamobile.iot.smarthome.model;

/**
 * 网络相关配置
 */
public class NetContent {
	public static boolean isFirst = true;

	public static boolean isInside = false;

	public static boolean isAndRouter = false;

	public static int netType = 0;

	public static int lastType = 0;

	public static boolean isMainAccount = false;

	public static String connectRouterSn = "";

	public static String controlRouterSn = "";

	private static NetContent instance = null;

	/**
	 * Non-static, so it can only be called on an existing object; all settings are static, so the
	 * instance itself holds no state.
	 */
	public NetContent getInstance() {
		if (instance == null) {
			instance = new NetContent();
		}
		return instance;
	}

}
