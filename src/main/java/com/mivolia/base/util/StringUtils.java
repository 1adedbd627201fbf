package com.mivolia.base.util;

public class StringUtils {

	/**
	 * 是否是空字符串
	 * 
	 * @param s
	 *            input string
	 * @return True if the string is either null or empty.
	 */
	public static boolean isEmpty(String s) {
		// Whitespace-only strings are not empty here.
		return (s == null || s.length() == 0);
	}
}
