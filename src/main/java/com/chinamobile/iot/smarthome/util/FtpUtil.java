/*
 * Re-decodes text that was first decoded with the wrong charset.
 */
package com.chinamobile.iot.smarthome.util;

import java.io.UnsupportedEncodingException;

public class FtpUtil {
	/**
	 * 把按ISO-8859-1读到的字符串按charset重新解码
	 */
	public static String convertString(String str, String charset) {
		try {
			// ISO-8859-1 turns each char back into its original byte, so UTF-8 bytes read as
			// Latin-1 decode correctly with "UTF-8".
			return new String(str.getBytes("ISO-8859-1"), charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unknown charset returns the input unchanged.
			return str;
		}
	}
}
