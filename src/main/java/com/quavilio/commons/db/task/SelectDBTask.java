/*
 * Queries a table through a DBTask and hands the Cursor, already run, to the callbacks.
 */
package com.quavilio.commons.db.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Selects every column of the rows of a table, all of them or those matching where.
 */
public class SelectDBTask extends DBTask<Cursor> {

	private final String table;
	private final String where;
	private final String[] whereArgs;

	public SelectDBTask(SQLiteOpenHelper openHelper, String table, DBTaskCallbacks<Cursor> callbacks) {
		// A null where and whereArgs select every row.
		this(openHelper, table, null, null, callbacks);
	}

	public SelectDBTask(SQLiteOpenHelper openHelper, String table, String where, String[] whereArgs,
			DBTaskCallbacks<Cursor> callbacks) {
		// Never set writable, so selects run on the readable database.
		super(openHelper, callbacks);
		this.table = table;
		this.where = where;
		this.whereArgs = whereArgs;
	}

	@Override
	protected Cursor doInTransaction(SQLiteDatabase db) {
		Cursor cursor = db.query(table, null, where, whereArgs, null, null, null);
		// Counting runs the query now, inside the transaction, rather than at the first move.
		cursor.getCount();
		// The Cursor stays open after the transaction ends; whoever receives it in onCompletion
		// must close it.
		return cursor;
	}
}
