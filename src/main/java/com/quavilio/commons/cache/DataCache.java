/*
 * Keeps objects in a least-recently-used map of 64 entries, each stamped with the time it was put.
 * get returns data regardless of age, so callers ask isExpired to decide whether to reload. Named
 * stores from getInstance live for the whole process.
 */
package com.quavilio.commons.cache;

import android.content.Context;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory store of loaded data by id, remembering when each entry was put. getInstance gives the
 * store shared under a cache name; a loader makes its own with the constructor.
 */
public class DataCache {
	private static final int MAX_ENTRIES = 64;
	/**
	 * Keyed by uniqueName; the first params given for a name are kept, and later ones with other
	 * expirations are ignored.
	 */
	private static final Map<String, DataCache> CACHES = new HashMap<String, DataCache>();

	private final DataCacheParams params;
	private final LruCache<String, Entry> entries = new LruCache<String, Entry>(MAX_ENTRIES);

	public DataCache(final DataCacheParams params) {
		this.params = params;
	}

	public static synchronized DataCache getInstance(final DataCacheParams params) {
		DataCache cache = CACHES.get(params.uniqueName);
		if (cache == null) {
			cache = new DataCache(params);
			CACHES.put(params.uniqueName, cache);
		}
		return cache;
	}

	/**
	 * Null when nothing is cached under id (or id is null), expired or not.
	 */
	public Object get(final String id) {
		final Entry entry = id != null ? entries.get(id) : null;
		return entry != null ? entry.data : null;
	}

	public void put(final String id, final Object data) {
		if (id != null) {
			entries.put(id, new Entry(data));
		}
	}

	/**
	 * True when nothing is cached under id or it was put more than params.expiration ms ago.
	 */
	public boolean isExpired(final String id) {
		final Entry entry = id != null ? entries.get(id) : null;
		// With the default 300000 ms, an entry put at time t is fresh up to t + 300000 and expired
		// at t + 300001.
		return entry == null || System.currentTimeMillis() - entry.time > params.expiration;
	}

	private static class Entry {
		final Object data;
		/**
		 * Stamped when the entry is built, which is when put stores it, so a new put of the same
		 * id restarts its age.
		 */
		final long time = System.currentTimeMillis();

		Entry(final Object data) {
			this.data = data;
		}
	}

	public static class DataCacheParams {
		public static final long DEFAULT_EXPIRATION = 5 * 60 * 1000;

		public final String uniqueName;
		/** Milliseconds an entry stays fresh. */
		public long expiration = DEFAULT_EXPIRATION;

		/**
		 * The store is in memory only, so the context is not kept.
		 */
		public DataCacheParams(final Context context, final String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
