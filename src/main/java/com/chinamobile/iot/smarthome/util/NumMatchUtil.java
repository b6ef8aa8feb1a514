/*
 * Checks that a string is an 11-digit mobile number; null gives false.
 */
package com.chinamobile.iot.smarthome.util;

public class NumMatchUtil {
	/**
	 * 11位手机号码，1开头、第二位3-9
	 */
	public static boolean isPhoneNumber(String num) {
		return num != null && num.matches("1[3-9]\\d{9}");
	}
}
