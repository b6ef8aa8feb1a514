/*
 * Small checks made before loading images: whether external storage is mounted, whether a string
 * looks like an http(s) URL or an absolute path, and whether a network is connected.
 */
package com.chinamobile.iot.smarthome.downloader.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

public class Utils {

	public static boolean isSDReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * http(s)地址或本地绝对路径
	 */
	public static boolean checkURL(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		return url.startsWith("http://") || url.startsWith("https://")
				|| url.startsWith("/");
	}

	public static boolean isNetworkReady(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network means none is available.
		return info != null && info.isConnected();
	}
}
