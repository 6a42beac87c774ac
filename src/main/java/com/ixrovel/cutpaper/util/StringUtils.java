package com.ixrovel.cutpaper.util;

public class StringUtils {

	/** True for null, empty or whitespace only. */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** Pads str on the left with padChar up to size characters. */
	public static String leftPad(String str, int size, char padChar) {
		StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < size; i++) {
			sb.append(padChar);
		}
		return sb.append(str).toString();
	}
}
