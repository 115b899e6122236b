/*
 * Deletes matching rows through DBManager.delete within one DBTask transaction.
 */
package com.quavilio.commons.db.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavilio.commons.db.DBManager;

/**
 * Deletes the rows matching where (every row when where is null). The result is the number of
 * rows deleted.
 */
public class DeleteDBTask extends DBTask<Integer> {

	private final String table;
	private final String where;
	private final String[] whereArgs;

	public DeleteDBTask(SQLiteOpenHelper openHelper, String table, String where, String[] whereArgs,
			DBTaskCallbacks<Integer> callbacks) {
		super(openHelper, callbacks);
		this.table = table;
		this.where = where;
		this.whereArgs = whereArgs;
		// Set here because deleting writes, so every DeleteDBTask opens the writable database.
		setWritableDatabase(true);
	}

	@Override
	protected Integer doInTransaction(SQLiteDatabase db) {
		// The Integer result reaches onPreFinalizeTransaction and then onCompletion.
		return DBManager.delete(db, table, where, whereArgs);
	}
}
