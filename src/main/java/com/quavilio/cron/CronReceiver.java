/*
 * On a broadcast, reads every cron row whose service column names getCronService() and hands each
 * one, as a Cron, to CronHandler.setAlarm so its repeating alarm is set again. The query runs
 * synchronously, and the helper is closed once all rows are armed.
 */
package com.quavilio.cron;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.quavilio.commons.db.DBManager;
import com.quavilio.cron.db.CronOpenHelper;
import com.quavilio.cron.model.Cron;

/**
 * Alarms do not survive a reboot: on BOOT_COMPLETED this sets again the alarm of every cron that
 * CronHandler started for getCronService(), disabled ones too: CronService checks the status when
 * the alarm fires, so a cron enabled again later rings.
 */
public abstract class CronReceiver extends BroadcastReceiver {

	protected abstract CronOpenHelper initCronOpenHelper(Context context);

	public abstract Class<?> getCronService();

	@Override
	public void onReceive(Context context, Intent intent) {
		CronOpenHelper openHelper = initCronOpenHelper(context);
		CronHandler handler = new CronHandler(context, openHelper, getCronService());
		Cursor cursor = DBManager.select(openHelper, CronOpenHelper.CRON_TABLE_NAME,
				CronOpenHelper.KEY_CRON_SERVICE + "=?", new String[] { getCronService().getName() });
		long now = System.currentTimeMillis();
		while (cursor.moveToNext()) {
			// Example: a weekly cron whose trigger was 7 days and 1 hour ago leaves a remainder of
			// 1 hour, so it is set 6 days 23 hours from now, two intervals after its stored time.
			// A cron with interval 0 keeps its past time.
			Cron cron = new Cron(cursor);
			// A first trigger already past moves on to its next occurrence, so that the reboot
			// does not fire every alarm at once. Only the alarm uses it; the row keeps its time.
			if (cron.getInterval() > 0 && cron.getTriggerAtTime() < now)
				cron.setTriggerAtTime(now + cron.getInterval() - (now - cron.getTriggerAtTime()) % cron.getInterval());
			handler.setAlarm(cron);
		}
		cursor.close();
		openHelper.close();
	}
}
