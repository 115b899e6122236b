/*
 * Puts a per-loader DataCache in front of DataLoader's loadInBackground, keyed by the id that
 * subclasses give in getDataId.
 */
package com.quavilio.commons.loader;

import android.content.Context;

import com.quavilio.commons.cache.DataCache;

/**
 * DataLoader that answers from its DataCache while the cached data for getDataId() has not
 * expired. The cache belongs to the loader: LoaderManager.restartLoader makes a new loader for each
 * new request (other credentials, other answers), so no request is answered with the data of
 * another one, even though HttpDataLoader's id is its source alone.
 */
public abstract class DataCacheLoader<T> extends DataLoader<T> {

	protected DataCache dataCache;

	public DataCacheLoader(final Context context, final DataCache.DataCacheParams dataCacheParams) {
		super(context);
		dataCache = new DataCache(dataCacheParams);
	}

	/**
	 * Only data loaded without an error is cached.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public T loadInBackground() {
		final String id = getDataId();
		T data = (T) dataCache.get(id);
		// A null cached value counts as a miss, so null results are never served from the cache
		// and each such call loads again.
		if (data == null || isDataCacheExpired(data)) {
			data = super.loadInBackground();
			// Data returned alongside an error message stays uncached, so the next call retries
			// the load.
			if (data != null && errorMessage == null) {
				dataCache.put(id, data);
			}
		}
		return data;
	}

	protected boolean isDataCacheExpired(final T data) {
		// Decides by the id's age alone and ignores data; subclasses may override this to judge
		// the data itself.
		return dataCache.isExpired(getDataId());
	}

	protected abstract String getDataId();

	public static class DataLoaderCacheParams extends DataCache.DataCacheParams {

		public DataLoaderCacheParams(final Context context, final String uniqueName) {
			super(context, uniqueName);
		}
	}
}
