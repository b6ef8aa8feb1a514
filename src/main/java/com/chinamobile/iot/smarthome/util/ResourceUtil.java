/*
 * Looks up a string resource by its name at run time instead of by a compiled ID.
 */
package com.chinamobile.iot.smarthome.util;

import android.content.Context;

public class ResourceUtil {
	/**
	 * 按名称取字符串资源，找不到时返回""
	 */
	public static String getString(Context context, String name, String packageName) {
		int id = context.getResources().getIdentifier(name, "string", packageName);
		// getIdentifier returns 0 when no such resource exists.
		if (id == 0) {
			return "";
		}
		return context.getString(id);
	}
}
