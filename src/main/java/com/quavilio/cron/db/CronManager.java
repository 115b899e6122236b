/*
 * Implements DBManager for Cron with the table's own tasks. Each method builds a select, save or
 * delete task restricted to one cron_id, executes it, and reports through the caller's callback in
 * onCompletion. Work that needs the open database, such as reading the cursor or taking a new id,
 * is done in onPreFinalizeTransaction, before the completion callback runs.
 */
package com.quavilio.cron.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.db.task.DBTask;
import com.quavilio.commons.db.task.DeleteDBTask;
import com.quavilio.commons.db.task.SaveDBTask;
import com.quavilio.commons.db.task.SelectDBTask;
import com.quavilio.cron.model.Cron;

/**
 * Stores Cron rows in the cron table, matched by cron_id.
 */
public class CronManager extends DBManager<Cron> {

	public CronManager(SQLiteOpenHelper openHelper) {
		super(openHelper);
	}

	/**
	 * dataFound receives null when no row matches.
	 */
	@Override
	public void find(String id, final DBFindCallbacks<Cron> callbacks) {
		new SelectDBTask(getOpenHelper(), CronOpenHelper.CRON_TABLE_NAME, CronOpenHelper.KEY_CRON_ID + "=?",
				new String[] { id }, new DBTask.DBTaskCallbacks<Cursor>() {

			// Holds the row read inside the transaction until onCompletion hands it on.
			private Cron cron = null;

			@Override
			public void onBeginTransaction(SQLiteDatabase db) { }

			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
				if (cursor.moveToFirst())
					cron = new Cron(cursor);
				// The cursor is closed here, so onCompletion receives a closed cursor and uses
				// only the field.
				cursor.close();
			}

			@Override
			public void onCompletion(Cursor cursor) {
				if (callbacks != null)
					callbacks.dataFound(cron);
			}
		}).execute();
	}

	@Override
	public void findAll(final DBFindAllCallbacks<Cron> callbacks) {
		// Not implemented
	}

	/**
	 * A cron without id is inserted and takes the new id before dataSaved.
	 */
	@Override
	public void save(Cron cron, DBSaveCallbacks<Cron> callbacks) {
		save(cron, cron.getContentValues(), callbacks);
	}

	/**
	 * Saves the given values as the cron's row; CronHandler adds the service column to them.
	 */
	public void save(final Cron cron, ContentValues values, final DBSaveCallbacks<Cron> callbacks) {
		// A new cron has id 0, which no row has, and its values carry no id, so the row is
		// inserted and gets a fresh id.
		new SaveDBTask(getOpenHelper(), CronOpenHelper.CRON_TABLE_NAME, values,
				CronOpenHelper.KEY_CRON_ID + "=?", new String[] { Long.toString(cron.getId()) },
				new DBTask.DBTaskCallbacks<Object>() {

			@Override
			public void onBeginTransaction(SQLiteDatabase db) { }

			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Object result) {
				// A Long result is taken as the new id; any other result leaves the id as it was.
				if (result instanceof Long)
					cron.setId((Long) result);
			}

			@Override
			public void onCompletion(Object result) {
				if (callbacks != null)
					callbacks.dataSaved(cron);
			}
		}).execute();
	}

	@Override
	public void delete(final Cron cron, final DBDeleteCallbacks<Cron> callbacks) {
		new DeleteDBTask(getOpenHelper(), CronOpenHelper.CRON_TABLE_NAME, CronOpenHelper.KEY_CRON_ID + "=?",
				new String[] { Long.toString(cron.getId()) }, new DBTask.DBTaskCallbacks<Integer>() {

			@Override
			public void onBeginTransaction(SQLiteDatabase db) { }

			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Integer result) { }

			@Override
			public void onCompletion(Integer result) {
				// The callback gets the cron that was passed in; the deleted row count is not
				// used.
				if (callbacks != null)
					callbacks.dataDeleted(cron);
			}
		}).execute();
	}

	@Override
	public void deleteAll(final DBDeleteAllCallbacks<Cron> callbacks) {
		// Not implemented
	}
}
