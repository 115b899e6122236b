/*
 * Thin static forwarders to android.util.Log with the same tags and levels; String.valueOf is the
 * only change made to the message.
 */
package com.dormedor.aam.util;

/**
 * android.util.Log that also takes a null message (e.g. an exception's getMessage()), logged as
 * "null".
 */
public final class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
