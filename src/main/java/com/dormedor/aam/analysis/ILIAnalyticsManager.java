/*
 * Analytics service that receives each tracked event as a start, a track and an end call, and that
 * a class named in the configuration implements.
 */
package com.dormedor.aam.analysis;

import android.content.Context;

/**
 * An analytics service. LIAnalyticsManager wraps every trackEvent of a screen in startEvent and
 * endEvent.
 */
public interface ILIAnalyticsManager {

	/**
	 * Called with the screen's activity before trackEvent.
	 */
	void startEvent(Context context);

	/**
	 * type is "view" for a screen, or the kind of event ("event_button", "event_language", ...).
	 */
	void trackEvent(String type, String eventTrackerId, String label, String value);

	/**
	 * Called with the same context, after trackEvent.
	 */
	void endEvent(Context context);
}
