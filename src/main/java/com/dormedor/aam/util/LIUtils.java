/*
 * Static helpers shared by the view layer: blank checks, resolving configured text to string
 * resources, and date parsing and formatting in Locale.US.
 */
package com.dormedor.aam.util;

import android.content.Context;

import com.quavilio.commons.util.DateFormatUtils;
import com.quavilio.commons.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LIUtils {

	private static final String CLASSTAG = LIUtils.class.getSimpleName();

	private LIUtils() {
	}

	/**
	 * False for null, "" and blanks only.
	 */
	public static boolean hasValue(String value) {
		return Utils.hasValue(value);
	}

	/**
	 * The string resource named by value, else value itself (titles and view names given either
	 * way in the view configuration).
	 */
	public static String resolveString(Context context, String value) {
		if (hasValue(value)) {
			// Blank values skip the lookup. "app_name" with a matching string resource returns its
			// text, while "Settings" with none comes back unchanged.
			int id = context.getResources().getIdentifier(value, "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return value;
	}

	/**
	 * Parses with the pattern in Locale.US (service dates); null when the text does not match.
	 */
	public static Date parseDate(String date, String pattern) {
		try {
			// Makes a new SimpleDateFormat per call, since instances of it are not thread-safe;
			// only a ParseException is turned into null.
			return new SimpleDateFormat(pattern, Locale.US).parse(date);
		} catch (ParseException e) {
			Log.e(CLASSTAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Formats with the pattern in Locale.US (service dates).
	 */
	public static String stringFromDate(Date date, String pattern) {
		// A pattern that SimpleDateFormat cannot build throws IllegalArgumentException here.
		return stringFromDate(date, new SimpleDateFormat(pattern, Locale.US));
	}

	public static String stringFromDate(Date date, DateFormat format) {
		return DateFormatUtils.dateToString(date, format);
	}
}
