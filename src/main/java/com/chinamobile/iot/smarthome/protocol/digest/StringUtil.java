/*
 * Strips a double quote from the start and from the end, each end checked on its own.
 */
package com.chinamobile.iot.smarthome.protocol.digest;

public class StringUtil {
	/**
	 * 去掉首尾的双引号
	 */
	public static String trimQuot(String str) {
		// "\"abc\"" and "\"abc" both give abc, a lone "\"" gives an empty string, and a null input
		// throws.
		if (str.startsWith("\"")) {
			str = str.substring(1);
		}
		if (str.endsWith("\"")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}
}
