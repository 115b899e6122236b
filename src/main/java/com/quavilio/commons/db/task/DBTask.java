/*
 * Wraps an AsyncTask around a single SQLite transaction. Subclasses supply only doInTransaction;
 * the callbacks object hooks in before and after it on the background thread and receives the
 * result on the main thread.
 */
package com.quavilio.commons.db.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

/**
 * Runs its work in the background inside one transaction. onBeginTransaction and
 * onPreFinalizeTransaction run in that transaction, with its db handle; the transaction commits
 * unless one of them throws. onCompletion then gets the result on the main thread.
 */
public abstract class DBTask<T> extends AsyncTask<Void, Void, T> {

	public interface DBTaskCallbacks<T> {
		void onBeginTransaction(SQLiteDatabase db);
		void onPreFinalizeTransaction(SQLiteDatabase db, T result);
		void onCompletion(T result);
	}

	private final SQLiteOpenHelper openHelper;
	private final DBTaskCallbacks<T> callbacks;
	/**
	 * False by default, so only subclasses that call setWritableDatabase(true) get
	 * getWritableDatabase.
	 */
	private boolean writableDatabase;

	protected DBTask(SQLiteOpenHelper openHelper, DBTaskCallbacks<T> callbacks) {
		this.openHelper = openHelper;
		this.callbacks = callbacks;
	}

	/**
	 * Set before execute. Without it the task works on the readable database.
	 */
	public void setWritableDatabase(boolean writableDatabase) {
		this.writableDatabase = writableDatabase;
	}

	protected abstract T doInTransaction(SQLiteDatabase db);

	@Override
	protected T doInBackground(Void... params) {
		SQLiteDatabase db = writableDatabase ? openHelper.getWritableDatabase() : openHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			callbacks.onBeginTransaction(db);
			T result = doInTransaction(db);
			callbacks.onPreFinalizeTransaction(db, result);
			// Marked successful only after every step has returned. endTransaction in the finally
			// block then commits, or rolls back when an exception skipped this line.
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	protected void onPostExecute(T result) {
		callbacks.onCompletion(result);
	}
}
