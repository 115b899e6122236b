/*
 * Formats dates as text through a DateFormat, either building one from a pattern or first wrapping
 * epoch milliseconds in a Date.
 */
package com.quavilio.commons.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

	/**
	 * The date in the SimpleDateFormat pattern (e.g. "yyyy-MM-dd"), in the default locale.
	 */
	public static String dateToString(Date date, String pattern) {
		// A new formatter is made per call, so none is shared between threads.
		return dateToString(date, new SimpleDateFormat(pattern, Locale.getDefault()));
	}

	/**
	 * The time in milliseconds since the epoch, in the given format.
	 */
	public static String dateToString(long time, DateFormat format) {
		return dateToString(new Date(time), format);
	}

	public static String dateToString(Date date, DateFormat format) {
		return format.format(date);
	}
}
