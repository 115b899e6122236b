/*
 * String helper that upper-cases only the first character and keeps the rest unchanged.
 */
package com.quavilio.commons.util;

public class StringUtils {

	/**
	 * The text with its first character in upper case, e.g. "dose" gives "Dose". Null and empty
	 * text are returned as they are.
	 */
	public static String capitalize(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
