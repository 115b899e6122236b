/*
 * Wraps DataTask with a shared DataCache keyed by getDataId(). Before the work runs,
 * preDoInBackground answers from the cache when the parent gave nothing and the entry has not
 * expired. Afterwards, postDoInBackground stores a fresh, error-free result under the same id.
 * cacheEnabled switches both steps off together.
 */
package com.quavilio.commons.task;

import android.content.Context;

import com.quavilio.commons.cache.DataCache;

/**
 * DataTask whose results are kept in the DataCache shared under the cache name, by getDataId().
 * While the cached data has not expired a task with the same id is answered from it. A task whose
 * id does not tell its request apart (HttpDataTask's id is its source alone) must turn the cache
 * off with setCacheEnabled(false).
 */
public abstract class DataCacheTask<T> extends DataTask<T> {

	protected DataCache dataCache;

	protected boolean cacheEnabled = true;

	public DataCacheTask(Context context, DataCache.DataCacheParams cacheParams) {
		super(context);
		this.dataCache = DataCache.getInstance(cacheParams);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T preDoInBackground() {
		T data = super.preDoInBackground();
		// The parent's answer wins; the cache is only consulted when it returned null.
		if (data == null && this.cacheEnabled && !this.dataCache.isExpired(getDataId())) {
			data = (T) this.dataCache.get(getDataId());
		}
		return data;
	}

	/**
	 * Caches data loaded without an error; data that came from the cache is not put again, so it
	 * keeps its time.
	 */
	@Override
	public void postDoInBackground(T data) {
		super.postDoInBackground(data);
		// The comparison is by reference, so only the very object held in the cache counts as
		// already cached; an equal but new object is put again.
		if (this.cacheEnabled && data != null && this.errorMessage == null && data != this.dataCache.get(getDataId())) {
			this.dataCache.put(getDataId(), data);
		}
	}

	abstract protected String getDataId();

	/**
	 * Set this before execute().
	 */
	public DataCacheTask<T> setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
		return this;
	}

	public static class DataTaskCacheParams extends DataCache.DataCacheParams {

		public DataTaskCacheParams(Context context, String uniqueName) {
			super(context, uniqueName);
		}
	}
}
