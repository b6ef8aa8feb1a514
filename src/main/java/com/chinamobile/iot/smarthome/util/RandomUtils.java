/*
 * Builds random strings from the 62 digits and ASCII letters in NUMBERS_AND_LETTERS.
 */
package com.chinamobile.iot.smarthome.util;

import java.util.Random;

public class RandomUtils {
	private static final String NUMBERS_AND_LETTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * 由数字和大小写字母组成的随机字符串
	 */
	public static String getRandomNumbersAndLetters(int length) {
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		// Each position draws one character uniformly; a length of zero or less gives an empty
		// string.
		for (int i = 0; i < length; i++) {
			sb.append(NUMBERS_AND_LETTERS.charAt(random.nextInt(NUMBERS_AND_LETTERS.length())));
		}
		return sb.toString();
	}
}
