/*
 * Thin wrappers over android.util.Log that write only while CommonData.DEBUG is true. Each
 * prepends "" to the message, so a null msg is logged as the text "null" instead of being passed
 * to Log as null.
 */
package com.chinamobile.iot.smarthome.util;

import android.util.Log;

import com.chinamobile.iot.smarthome.common.CommonData;

/**
 * 日志输出，由CommonData.DEBUG开关控制
 */
public class LogFactory {

	public static void d(String tag, String msg) {
		if (CommonData.DEBUG)
			Log.d(tag, "" + msg);
	}

	public static void e(String tag, String msg) {
		if (CommonData.DEBUG)
			Log.e(tag, "" + msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (CommonData.DEBUG)
			Log.e(tag, "" + msg, tr);
	}

	public static void i(String tag, String msg) {
		if (CommonData.DEBUG)
			Log.i(tag, "" + msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (CommonData.DEBUG)
			Log.i(tag, "" + msg, tr);
	}

	public static void v(String tag, String msg) {
		if (CommonData.DEBUG)
			Log.v(tag, "" + msg);
	}
}
