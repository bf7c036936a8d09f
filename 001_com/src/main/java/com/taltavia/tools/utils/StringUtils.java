/*
 * Null-tolerant string checks, in which null and the empty string both count as empty.
 */
package com.taltavia.tools.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String defaultIfEmpty(String s, String defaultStr) {
		return isEmpty(s) ? defaultStr : s;
	}
}
