/*
 * Holds the SQLiteOpenHelper a table manager works with and fixes the shape of its asynchronous
 * interface, one callback interface per operation. The static helpers do the SQL synchronously;
 * those taking a SQLiteDatabase use the handle they are given, so they join whatever transaction a
 * DBTask has open on it.
 */
package com.quavilio.commons.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Base of the table managers: asynchronous find/findAll/save/delete/deleteAll that report through
 * callbacks on the main thread, plus synchronous helpers for use inside a task's transaction.
 */
public abstract class DBManager<T> {

	public interface DBFindCallbacks<T> {
		void dataFound(T data);
	}

	public interface DBFindAllCallbacks<T> {
		void dataFound(List<T> data);
	}

	public interface DBSaveCallbacks<T> {
		void dataSaved(T data);
	}

	public interface DBDeleteCallbacks<T> {
		void dataDeleted(T data);
	}

	public interface DBDeleteAllCallbacks<T> {
		void dataDeleted(List<T> data);
	}

	private final SQLiteOpenHelper openHelper;

	public DBManager(SQLiteOpenHelper openHelper) {
		this.openHelper = openHelper;
	}

	public SQLiteOpenHelper getOpenHelper() {
		return openHelper;
	}

	public abstract void find(String id, DBFindCallbacks<T> callbacks);

	public abstract void findAll(DBFindAllCallbacks<T> callbacks);

	public abstract void save(T object, DBSaveCallbacks<T> callbacks);

	public abstract void delete(T object, DBDeleteCallbacks<T> callbacks);

	public abstract void deleteAll(DBDeleteAllCallbacks<T> callbacks);

	/**
	 * Every column of the rows of table matching where, on the calling thread.
	 */
	public static Cursor select(SQLiteOpenHelper oh, String table, String where, String[] whereArgs) {
		// A null column list selects every column; the caller owns the returned Cursor and must
		// close it.
		return oh.getReadableDatabase().query(table, null, where, whereArgs, null, null, null);
	}

	/**
	 * Runs a raw query on the calling thread.
	 */
	public static Cursor select(SQLiteOpenHelper oh, String sql, String[] selectionArgs) {
		return select(oh.getReadableDatabase(), sql, selectionArgs);
	}

	public static Cursor select(SQLiteDatabase db, String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * Updates the rows matching where; when none matches, inserts the values instead. Returns the
	 * Integer count of updated rows, or the Long row id of the insert (-1 if it failed).
	 */
	public static Object save(SQLiteDatabase db, String table, ContentValues values, String where, String[] whereArgs) {
		// A null where updates every row, so the insert branch is reached only when the table has
		// no rows.
		int updated = db.update(table, values, where, whereArgs);
		if (updated > 0)
			return Integer.valueOf(updated);
		// Callers tell an update from an insert by the result's type, Integer or Long.
		return Long.valueOf(db.insert(table, null, values));
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public static int delete(SQLiteDatabase db, String table, String where, String[] whereArgs) {
		// A null where deletes every row, as DeleteDBTask documents.
		return db.delete(table, where, whereArgs);
	}
}
