/*
 * Narrowing cast that keeps the low 32 bits, so 4294967297 gives 1.
 */
package com.quavilio.commons.util;

public class ConvertUtils {

	public static int longToInt(long value) {
		return (int) value;
	}
}
