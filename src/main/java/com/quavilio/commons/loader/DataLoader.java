/*
 * Runs a subclass's getData() on the loader's background thread, keeps the last result in data and
 * hands it to the main thread through deliverResult. A subclass sets errorMessage during getData()
 * to mark that load as failed, and loadInBackground clears it first. onStartLoading then reads
 * data and errorMessage together to choose between handing back the kept result and loading again.
 */
package com.quavilio.commons.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Support loader that runs getData() on a background thread and delivers the result on the main
 * thread. A failure is left in errorMessage rather than thrown, and the last result is handed back
 * when the loader is started again.
 */
public abstract class DataLoader<T> extends AsyncTaskLoader<T> {

	public ErrorMessage errorMessage;

	protected T data;

	public DataLoader(final Context context) {
		super(context);
	}

	/**
	 * errorMessage is cleared first, so afterwards it describes this load only.
	 */
	@Override
	public T loadInBackground() {
		errorMessage = null;
		return getData();
	}

	@Override
	public void deliverResult(final T data) {
		if (isReset()) {
			return;
		}
		// Kept even while stopped, so the next onStartLoading can hand it back without loading.
		this.data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	/**
	 * A load that ended with an error is not repeated on a later start until the error is cleared
	 * (as HttpDataLoader does for 1200 once the network is back) or the content changes.
	 */
	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		if (takeContentChanged() || (data == null && errorMessage == null)) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		// Clearing data makes the next start load again instead of delivering the old result.
		data = null;
	}

	/**
	 * Runs on the background thread.
	 */
	protected abstract T getData();

	public ErrorMessage getErrorMessage() {
		return errorMessage;
	}

	public static class ErrorMessage {
		private final int code;
		private final String text;

		public ErrorMessage(final int code, final String text) {
			this.code = code;
			this.text = text;
		}

		public int getCode() {
			return code;
		}

		@Override
		public String toString() {
			return code + " - " + text;
		}
	}
}
