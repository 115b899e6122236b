// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.EasyTracker.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * One tracker for the process; its hits are in the inherited hits list.
 */
public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	/**
	 * Automatic activity tracking is off here, so nothing is sent.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
