package com.raldemex.util;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

	private StringUtil() {}

	/** Trims <code>s</code>; null stays null. */
	public static String safeTrim(String s) {
		return (s == null) ? null : s.trim();
	}

	/** True for null or "". */
	public static boolean isEmptyString(String s) {
		return s == null || s.isEmpty();
	}
}
