/*
 * Static helpers used across the app: blank-text checks for strings and TextViews, reading a whole
 * InputStream into a String, naming an Xml.Encoding as a charset, and reading device and package
 * facts from the Context. Failures in the stream reader are logged through the class's SLF4J
 * logger rather than thrown, and the Play services check logs its result code when the services
 * cannot be used.
 */
package com.quavilio.commons.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

	/**
	 * False for null, empty or blank text.
	 */
	public static boolean hasValue(String value) {
		// Trimming first means "  " gives false while " a " gives true.
		return value != null && value.trim().length() > 0;
	}

	/**
	 * True when the view is a TextView (EditText included) whose text has a value.
	 */
	public static boolean hasValue(View view) {
		// Any other view, null included, gives false.
		return view instanceof TextView && hasValue(((TextView) view).getText().toString());
	}

	public static String readInputStream(InputStream is) {
		return readInputStream(is, Xml.Encoding.UTF_8);
	}

	/**
	 * Reads the whole stream as text and closes it. An IOException is logged and gives null.
	 */
	public static String readInputStream(InputStream is, Xml.Encoding encoding) {
		String result = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Bytes are collected in 4096-byte chunks and decoded only at the end, so a multi-byte
			// character split between two reads stays whole.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			result = out.toString(encodingToString(encoding));
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		} finally {
			// The stream is closed in every case, so the caller hands ownership of it to this
			// method.
			try {
				is.close();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * The charset name of the encoding, e.g. UTF_8 gives "UTF-8" and ISO_8859_1 "ISO-8859-1".
	 */
	public static String encodingToString(Xml.Encoding encoding) {
		// Only underscores are changed; a name without one is returned as it is.
		return encoding.name().replace('_', '-');
	}

	/**
	 * Settings.Secure.ANDROID_ID, the id the app gives this device ("phoneid").
	 */
	public static String getSecureAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * True when Google Play services can be used on this device.
	 */
	public static boolean checkPlayServices(Context context) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// Any other code is logged with its number and gives false.
		if (resultCode != ConnectionResult.SUCCESS) {
			LOG.info("Google Play services not available: " + resultCode);
		}
		return resultCode == ConnectionResult.SUCCESS;
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * The app's versionCode from its manifest.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always installed
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
