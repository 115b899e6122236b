/*
 * Runs DBManager.save's update-or-insert on the writable database within one DBTask transaction.
 */
package com.quavilio.commons.db.task;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavilio.commons.db.DBManager;

/**
 * Updates the rows matching where, or inserts the values when none matches. The result is as
 * DBManager.save gives it: an Integer for an update, a Long row id for an insert.
 */
public class SaveDBTask extends DBTask<Object> {

	private final String table;
	private final ContentValues values;
	private final String where;
	private final String[] whereArgs;

	public SaveDBTask(SQLiteOpenHelper openHelper, String table, ContentValues values, String where,
			String[] whereArgs, DBTaskCallbacks<Object> callbacks) {
		super(openHelper, callbacks);
		this.table = table;
		this.values = values;
		this.where = where;
		this.whereArgs = whereArgs;
		// Saving writes, so every SaveDBTask opens the writable database.
		setWritableDatabase(true);
	}

	@Override
	protected Object doInTransaction(SQLiteDatabase db) {
		// The result is typed Object because DBManager.save returns either an Integer or a Long;
		// onCompletion must check which.
		return DBManager.save(db, table, values, where, whereArgs);
	}
}
