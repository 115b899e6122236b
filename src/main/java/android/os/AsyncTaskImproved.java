/*
 * Runs a task in three steps: the pre-step where execute is called, the work on a pooled worker
 * thread, and the result step on the main thread. The Handler is bound to the main looper before
 * the work starts, so the result reaches onPostExecute on the main thread, whichever thread called
 * execute.
 */
package android.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask's contract (onPreExecute on the calling thread, doInBackground on a worker thread,
 * then onPostExecute on the main thread) without AsyncTask's single
 * serial queue: every task starts at once on a shared pool, so a slow request does not hold back
 * the ones after it.
 */
public abstract class AsyncTaskImproved<Params, Progress, Result> {
	/**
	 * A cached pool makes new threads as needed and reuses idle ones, so tasks never wait behind
	 * each other.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
	}

	@SafeVarargs
	public final void execute(final Params... params) {
		// Runs before the task is queued, so its setup is done before doInBackground can start.
		onPreExecute();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				// The result is captured in a final local so the posted Runnable can hand it over
				// later.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
