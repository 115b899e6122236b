/*
 * Plain model of one cron row. It converts to ContentValues for saves and from a Cursor for reads,
 * and keeps its status as a boolean here and as 1 or 0 in the table. CronHandler, CronReceiver and
 * CronService pass it between the database and the AlarmManager.
 */
package com.quavilio.cron.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.quavilio.commons.util.ObjectUtils;
import com.quavilio.cron.db.CronOpenHelper;

/**
 * A repeating alarm: first trigger time and interval in milliseconds, and whether it is enabled.
 * An id of 0 means the cron is not saved yet.
 */
public class Cron {
	private long id;
	/**
	 * Epoch milliseconds of the first alarm, as AlarmManager.RTC_WAKEUP takes them.
	 */
	private long triggerAtTime;
	/**
	 * Milliseconds between alarms, for example 86400000 for daily.
	 */
	private long interval;
	private boolean status;

	/**
	 * A new cron starts enabled.
	 */
	public Cron(long id, long triggerAtTime, long interval) {
		this(id, triggerAtTime, interval, 1);
	}

	/**
	 * Any status other than 0 means enabled.
	 */
	public Cron(long id, long triggerAtTime, long interval, int status) {
		super();
		this.id = id;
		this.triggerAtTime = triggerAtTime;
		this.interval = interval;
		// A status of 1 and any other nonzero int both become true; getContentValues writes it
		// back as 1.
		this.status = status != 0;
	}

	/**
	 * Column order is that of the cron table: id, trigger time, interval, status.
	 */
	public Cron(Cursor cursor) {
		this(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3));
	}

	/**
	 * Ids of zero or below are left out, so an insert gets a new id.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if (id > 0)
			values.put(CronOpenHelper.KEY_CRON_ID, id);
		values.put(CronOpenHelper.KEY_CRON_TRIGGER_AT_TIME, triggerAtTime);
		values.put(CronOpenHelper.KEY_CRON_INTERVAL, interval);
		values.put(CronOpenHelper.KEY_CRON_STATUS, status ? 1 : 0);
		return values;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTriggerAtTime() {
		return triggerAtTime;
	}

	public void setTriggerAtTime(long triggerAtTime) {
		this.triggerAtTime = triggerAtTime;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Prints as Cron{...} listing its four fields, for example id=3 and status=true.
		return ObjectUtils.dump(this);
	}
}
