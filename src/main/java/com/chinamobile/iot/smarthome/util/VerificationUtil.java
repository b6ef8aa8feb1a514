/*
 * Validates user input with whole-string regular expressions whose length bounds come from
 * CommonData; every check returns false for null.
 */
package com.chinamobile.iot.smarthome.util;

import com.chinamobile.iot.smarthome.common.CommonData;

/**
 * 输入格式校验
 */
public class VerificationUtil {

	// 字母、数字、下划线，最长MAX_USERNAME_LENGTH位
	public static boolean checkUserName(String userName) {
		// The bounds are placed into the pattern on each call; for example, a maximum of 20 would
		// give [A-Za-z0-9_]{1,20}.
		return userName != null
				&& userName.matches("[A-Za-z0-9_]{1," + CommonData.MAX_USERNAME_LENGTH + "}");
	}

	// FIX_AUTH_CODE_LENGTH位数字
	public static boolean checkAuthcode(String authCode) {
		return authCode != null
				&& authCode.matches("\\d{" + CommonData.FIX_AUTH_CODE_LENGTH + "}");
	}

	// MIN_PWD_LENGTH到MAX_PWD_LENGTH位，不含空白
	public static boolean checkPassWord(String passWord) {
		return passWord != null
				&& passWord.matches("\\S{" + CommonData.MIN_PWD_LENGTH + ","
						+ CommonData.MAX_PWD_LENGTH + "}");
	}

	// 点分十进制的IPv4地址
	public static boolean validateIP(String ip) {
		return ip != null
				&& ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}
}
