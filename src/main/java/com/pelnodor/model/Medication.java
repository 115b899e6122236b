/*
 * Holds a medication's name, dose and from/to values together with a list of Cron schedules. The
 * cursor constructor reads columns 0–4 and adds at most one cron from columns 5–9.
 * getContentValues builds the medication row, and getAlarmContentValues builds a row pairing this
 * medication's id with one cron's id.
 */
package com.pelnodor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.quavilio.commons.util.ObjectUtils;
import com.quavilio.cron.model.Cron;

import java.util.ArrayList;
import java.util.List;

public class Medication {
	/**
	 * Starts empty, so getCrons and addCron work on a fresh object. setCrons can replace it with
	 * any list, including null.
	 */
	private List<Cron> crons = new ArrayList<Cron>();
	private long id;
	private String name;
	private String dosis;
	private long from;
	private long to;

	public Medication() {
		super();
	}

	public Medication(long id, String name, String dosis, long from, long to) {
		super();
		this.id = id;
		this.name = name;
		this.dosis = dosis;
		this.from = from;
		this.to = to;
	}

	public Medication(Cursor cursor) {
		this.id = cursor.getLong(0);
		this.name = cursor.getString(1);
		this.dosis = cursor.getString(2);
		this.from = cursor.getLong(3);
		this.to = cursor.getLong(4);
		try {
			// A positive column 5 means a cron is present. Any exception while reading it is
			// swallowed, leaving crons empty.
			if (cursor.getLong(5) > 0) {
				Cron cron = new Cron(cursor.getLong(6), cursor.getLong(7), cursor.getLong(8), cursor.getInt(9));
				crons.add(cron);
			}
		} catch (Exception e) {

		}
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// An id of 0 or less omits the id column. For example, a new Medication with id 0 yields
		// only the name, dose, from and to columns.
		if (id > 0) {
			values.put("medication_id", id);
		}
		values.put("medication_name", name);
		values.put("medication_dose", dosis);
		values.put("medication_from", from);
		values.put("medication_to", to);
		return values;
	}

	public ContentValues getAlarmContentValues(Cron cron) {
		ContentValues values = new ContentValues();
		values.put("medication_alarm_id", id);
		values.put("medication_cron_id", cron.getId());
		return values;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDosis() {
		return dosis;
	}

	public void setDosis(String dosis) {
		this.dosis = dosis;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public List<Cron> getCrons() {
		return crons;
	}

	/**
	 * Stores the given list itself, so later addCron calls also change the caller's list.
	 */
	public void setCrons(List<Cron> crons) {
		this.crons = crons;
	}

	public void addCron(Cron cron) {
		crons.add(cron);
	}

	@Override
	public String toString() {
		return ObjectUtils.dump(this);
	}
}
