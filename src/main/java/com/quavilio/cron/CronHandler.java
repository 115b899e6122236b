/*
 * Connects the cron table to the AlarmManager. start saves a cron through CronManager, tagging the
 * row with the service class, and arms the alarm only after the save. finish cancels the alarm and
 * then deletes the row. Both alarm calls build the PendingIntent the same way, so a cancel matches
 * the alarm set earlier for the same cron id and service.
 */
package com.quavilio.cron;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavilio.commons.db.DBManager;
import com.quavilio.cron.db.CronManager;
import com.quavilio.cron.db.CronOpenHelper;
import com.quavilio.cron.model.Cron;

/**
 * Schedules crons with the AlarmManager. Each alarm starts the given service with the cron id;
 * the cron id is also the alarm's request code, so one cron has at most one alarm per service.
 */
public class CronHandler {

	public interface StartCronCallbacks {
		void onCronStarted(Cron cron);
	}

	public interface FinishCronCallbacks {
		void onCronFinished(Cron cron);
	}

	private final Context context;
	private final SQLiteOpenHelper openHelper;
	/**
	 * The service class that each alarm starts; its name is also stored with every cron this
	 * handler saves.
	 */
	private final Class<?> service;

	public CronHandler(Context context, SQLiteOpenHelper openHelper, Class<?> service) {
		this.context = context;
		this.openHelper = openHelper;
		this.service = service;
	}

	/**
	 * Saves the cron (a new one gets its id), then sets its repeating alarm, replacing the one it
	 * had, and calls back on the main thread.
	 */
	public void start(Cron cron, final StartCronCallbacks callbacks) {
		ContentValues values = cron.getContentValues();
		values.put(CronOpenHelper.KEY_CRON_SERVICE, service.getName());
		new CronManager(openHelper).save(cron, values, new DBManager.DBSaveCallbacks<Cron>() {
			@Override
			public void dataSaved(Cron cron) {
				// Arming waits for the save, because a new cron only has its id once saved, and
				// the id is the request code.
				setAlarm(cron);
				if (callbacks != null)
					callbacks.onCronStarted(cron);
			}
		});
	}

	/**
	 * Cancels the cron's alarm and deletes its row, then calls back on the main thread.
	 */
	public void finish(Cron cron, final FinishCronCallbacks callbacks) {
		// The alarm is cancelled straight away, and the row deletion follows.
		getAlarmManager().cancel(getPendingIntent(cron));
		new CronManager(openHelper).delete(cron, new DBManager.DBDeleteCallbacks<Cron>() {
			@Override
			public void dataDeleted(Cron cron) {
				if (callbacks != null)
					callbacks.onCronFinished(cron);
			}
		});
	}

	/**
	 * Fires first at the cron's trigger time (at once if that has passed), then every interval.
	 */
	void setAlarm(Cron cron) {
		getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, cron.getTriggerAtTime(), cron.getInterval(),
				getPendingIntent(cron));
	}

	private PendingIntent getPendingIntent(Cron cron) {
		Intent intent = new Intent(context, service);
		intent.putExtra(CronService.EXTRA_CRON_ID, cron.getId());
		// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent. A match is the
		// same service and request code, since extras are not compared.
		return PendingIntent.getService(context, (int) cron.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
