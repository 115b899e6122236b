/*
 * Defines the cron table's name, columns and schema. It creates the table in onCreate and, on any
 * version change, drops and recreates it, which discards every stored cron.
 */
package com.quavilio.cron.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the cron table. Apps extend it with their own tables: their onCreate calls this one
 * first, and their onUpgrade drops their tables and then calls this one, which recreates
 * everything through onCreate.
 */
public class CronOpenHelper extends SQLiteOpenHelper {

	public static final String CRON_TABLE_NAME = "com_quavilio_cron";
	public static final String KEY_CRON_ID = "cron_id";
	public static final String KEY_CRON_TRIGGER_AT_TIME = "cron_trigger_at_time";
	public static final String KEY_CRON_INTERVAL = "cron_interval";
	public static final String KEY_CRON_STATUS = "cron_status";
	/**
	 * Class name of the service the cron fires, written by CronHandler.start, so that each
	 * CronReceiver re-arms only its own crons.
	 */
	public static final String KEY_CRON_SERVICE = "cron_service";

	/**
	 * Column order matters: Cron(Cursor) reads id, trigger time, interval and status by index 0 to
	 * 3, so the service column stays last and new columns go after it. AUTOINCREMENT ids start at
	 * 1, so 0 is free to mean unsaved.
	 */
	private static final String CRON_TABLE_CREATE = "CREATE TABLE " + CRON_TABLE_NAME + " ("
			+ KEY_CRON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_CRON_TRIGGER_AT_TIME + " INTEGER, "
			+ KEY_CRON_INTERVAL + " INTEGER, "
			+ KEY_CRON_STATUS + " INTEGER, "
			+ KEY_CRON_SERVICE + " TEXT"
			+ ");";

	public CronOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CRON_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Alarms still set for dropped crons find no row, and CronService skips them.
		db.execSQL("DROP TABLE IF EXISTS " + CRON_TABLE_NAME);
		onCreate(db);
	}
}
