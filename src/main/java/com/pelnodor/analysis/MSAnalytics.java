/*
 * Sends usage hits to Google Analytics through EasyTracker. startEvent must run first to obtain
 * the tracker from a Context. trackEvent then maps a type string to a button-press event, a
 * language-change event or, for every other type, a screen view named by eventTrackerId. endEvent
 * does nothing.
 */
package com.pelnodor.analysis;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.dormedor.aam.analysis.ILIAnalyticsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSAnalytics implements ILIAnalyticsManager {
	private static final Logger LOG = LoggerFactory.getLogger(MSAnalytics.class);
	/**
	 * Stays null until startEvent runs, so hits sent before that are silently dropped by the guard
	 * in trackEvent.
	 */
	private Tracker trackerInstance = null;

	@Override
	public void startEvent(Context context) {
		LOG.debug("GoogleAnalyticsTracker.starting");
		trackerInstance = EasyTracker.getInstance(context);		
	}

	@Override
	public void trackEvent(String type, String eventTrackerId, String label, String value) {
		// A null type is dropped here too, rather than falling through to the screen-view branch.
		if (trackerInstance!=null && type!=null) {
			if(type.equals("event_button")) {
				LOG.debug("GoogleAnalyticsTracker.sendEvent: /android/button/"+eventTrackerId);
				trackerInstance.send(MapBuilder.createEvent(
                        "android/button",
                        "button_press",
                        eventTrackerId,
                        null)
                        .build()
                );
			} else if(type.equals("event_language")) {
				LOG.debug("GoogleAnalyticsTracker.sendEvent: /android/language_change/"+eventTrackerId);
				trackerInstance.send(MapBuilder.createEvent(
                        "android/languge",
                        "language_changed",
                        eventTrackerId,
                        null)
                        .build()
                );
			} else {
				LOG.debug("GoogleAnalyticsTracker.sendView: /android/"+eventTrackerId);
                // "&cd" is the screen-name field. It is set on the tracker itself, so it also
                // applies to later hits until another view replaces it.
                trackerInstance.set("&cd", eventTrackerId);
                trackerInstance.send(MapBuilder.createAppView().build());
			}
		}
	}

	@Override
	public void endEvent(Context context) { }
}
