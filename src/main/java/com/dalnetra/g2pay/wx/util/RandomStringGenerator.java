/*
 * Builds random strings of letters and digits from one shared SecureRandom.
 */
package com.dalnetra.g2pay.wx.util;

import java.security.SecureRandom;

/**
 * 随机字符串
 */
public class RandomStringGenerator {
	private static final String BASE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 指定长度的随机字母和数字
	 */
	public static String getRandomStringByLength(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the 62 characters in BASE, and a length of 0
			// or below yields an empty string.
			sb.append(BASE.charAt(RANDOM.nextInt(BASE.length())));
		}
		return sb.toString();
	}
}
