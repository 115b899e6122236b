// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.Tracker.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit it is sent, in order, in hits, instead of sending it.
 */
public class Tracker {
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final Map<String, String> fields = new HashMap<String, String>();

	/**
	 * The field goes into every later hit, as in the real tracker.
	 */
	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	/**
	 * Keeps the tracker's fields with the hit's own on top.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
	}
}
