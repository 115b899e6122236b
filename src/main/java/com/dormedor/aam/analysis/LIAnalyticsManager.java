/*
 * Singleton that forwards tracking to the one handler set at startup. Each tracked event is sent
 * as one start, track and end sequence with the fragment's activity as context, and the label and
 * value left null. Nothing is sent while no handler is set.
 */
package com.dormedor.aam.analysis;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Hands the screens' tracking to the analytics handler the application sets. Without a handler
 * nothing is tracked.
 */
public class LIAnalyticsManager {

	/**
	 * Created on first use by getInstance.
	 */
	private static LIAnalyticsManager instance;

	private ILIAnalyticsManager analyticsHandler;

	/**
	 * Synchronized so two threads calling first still share one instance.
	 */
	public static synchronized LIAnalyticsManager getInstance() {
		if (instance == null) {
			instance = new LIAnalyticsManager();
		}
		return instance;
	}

	/**
	 * Tracks an event of the fragment's screen, between startEvent and endEvent with the
	 * fragment's activity.
	 */
	public void trackEvent(Fragment fragment, String type, String eventTrackerId) {
		if (analyticsHandler != null) {
			// getActivity is null for a detached fragment, and the handler then receives null as
			// its context.
			Context context = fragment.getActivity();
			analyticsHandler.startEvent(context);
			analyticsHandler.trackEvent(type, eventTrackerId, null, null);
			analyticsHandler.endEvent(context);
		}
	}

	public ILIAnalyticsManager getAnalyticsHandler() {
		return analyticsHandler;
	}

	public void setAnalyticsHandler(ILIAnalyticsManager analyticsHandler) {
		// Replaces any earlier handler; null turns tracking off.
		this.analyticsHandler = analyticsHandler;
	}
}
