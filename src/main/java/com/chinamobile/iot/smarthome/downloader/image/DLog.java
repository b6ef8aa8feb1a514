/*
 * Writes debug messages to the Android log under one fixed tag, gated by a compile-time switch.
 */
package com.chinamobile.iot.smarthome.downloader.image;

import android.util.Log;

public class DLog {

	public final static String LOG_TAG = "Rock";
	public final static boolean LOG_OPEN = true;

	public static void d(String msg) {
		if (LOG_OPEN)
			Log.d(LOG_TAG, msg);
	}

}
