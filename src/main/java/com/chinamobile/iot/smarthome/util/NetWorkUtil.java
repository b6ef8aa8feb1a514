/*
 * Static helpers for network state: a single ping through a shell command, checks for an active
 * connection, the WiFi DHCP gateway as dotted text, a coarse classification of the active network
 * into the TYPE_ codes, and whether the router protocol data reports a local link.
 */
package com.chinamobile.iot.smarthome.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetWorkUtil {
	/**
	 * Return codes of checkNetType.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_2G = 2;
	public static final int TYPE_3G = 3;
	public static final int TYPE_4G = 4;
	
	/**
	 * Blocks until one ping with a 300-second deadline exits, then returns its whole stdout with a
	 * newline after each line, or null if starting or reading the process throws.
	 */
	public static String pingHost(final String ipAdress) {
		String result = null;
		BufferedReader reader = null;
		try {
			String command = "ping -c 1 -w 300 " + ipAdress;
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			InputStream ins = p.getInputStream();
			reader = new BufferedReader(new InputStreamReader(ins));
			String line = null;
			StringBuffer stringBuffer = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line);
				stringBuffer.append("\n");
			}
			result = stringBuffer.toString();
			p.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Returns false for a null context or when there is no active network; otherwise returns
	 * whether the active network is available.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
    public static String getGateWay(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return formatIP(dhcpInfo.gateway);
    }
    
    public static String formatIP(int ip){
        return Formatter.formatIpAddress(ip);
    }
	
	/**
	 * 判断网络连接类型 2G 3G WIFI 4G 0-NONE
	 */
	public static int checkNetType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// An EDGE, GPRS or CDMA subtype returns TYPE_2G whatever the network type. Otherwise, for
		// example, mobile LTE gives TYPE_4G, any other mobile subtype gives TYPE_3G, WiFi gives
		// TYPE_WIFI, and no active network gives TYPE_NONE.
		if (activeNetInfo == null
				|| (activeNetInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_EDGE
						&& activeNetInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_GPRS
						&& activeNetInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_CDMA)) {
			if (activeNetInfo != null
					&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE
					&& activeNetInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
				return TYPE_4G;
			} else if (activeNetInfo != null
					&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return TYPE_3G;
			} else if (activeNetInfo != null
					&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {// wifi 连接
				return TYPE_WIFI;
			} else {
				return TYPE_NONE;
			}
				
		} else {
			return TYPE_2G;
		}
	}
	
	/**
	 * Reads the shared ProtocolData singleton and makes no system query; the result is true only
	 * when the router's link status equals CommonData.LOCAL_LINE.
	 */
	public static boolean isInerNetwork(){
		ProtocolData proData = ProtocolData.getInstance();
		return proData.routerData.linkStatus == CommonData.LOCAL_LINE;
	}
}
