package com.quavilio.commons.util;

public class ConvertUtils {

	/**
	 * Throws IllegalArgumentException when the value does not fit in an int.
	 */
	public static int longToInt(long value) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new IllegalArgumentException(value + " does not fit in an int");
		return (int) value;
	}
}
