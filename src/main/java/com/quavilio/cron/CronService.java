/*
 * Each start intent carries a cron id. onHandleIntent, on the IntentService's single worker
 * thread, loads that row synchronously and calls the subclass's onCronLaunched with the cron and
 * the shared helper. The helper and the CronManager are made once in onCreate and reused for every
 * intent the service handles.
 */
package com.quavilio.cron;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavilio.commons.db.DBManager;
import com.quavilio.cron.db.CronManager;
import com.quavilio.cron.db.CronOpenHelper;
import com.quavilio.cron.model.Cron;

/**
 * Started by a cron's alarm with the cron id. Loads the cron and hands it to onCronLaunched, on
 * the worker thread, only while it is saved and enabled.
 */
public abstract class CronService extends IntentService {

	public static final String EXTRA_CRON_ID = "cron_id";

	private CronOpenHelper openHelper;
	private CronManager cronManager;

	public CronService() {
		super("CronService");
	}

	protected abstract CronOpenHelper initCronOpenHelper(Context context);

	protected abstract void onCronLaunched(SQLiteOpenHelper oh, Cron cron);

	@Override
	public void onCreate() {
		super.onCreate();
		// Not closed in onDestroy: saves started from onCronLaunched may still be running.
		openHelper = initCronOpenHelper(this);
		cronManager = new CronManager(openHelper);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Cursor cursor = DBManager.select(openHelper, CronOpenHelper.CRON_TABLE_NAME, CronOpenHelper.KEY_CRON_ID + "=?",
				new String[] { Long.toString(intent.getLongExtra(EXTRA_CRON_ID, 0L)) });
		Cron cron = cursor.moveToFirst() ? new Cron(cursor) : null;
		cursor.close();
		if (cron != null && cron.isStatus())
			onCronLaunched(openHelper, cron);
	}

	/**
	 * For subclasses, so onCronLaunched can save through the same helper.
	 */
	protected CronManager getCronManager() {
		return cronManager;
	}
}
