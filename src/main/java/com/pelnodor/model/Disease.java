/*
 * Holds one disease read from a database cursor, with at most one optional Cron schedule, and
 * turns it back into ContentValues. One set of values is for the disease itself, and a second
 * links the disease id to a cron id.
 */
package com.pelnodor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.quavilio.commons.util.ObjectUtils;
import com.quavilio.cron.model.Cron;

public class Disease {
	private int id;
	private String name;
	private Cron cron;

	public Disease(Cursor cursor) {
		this.id = cursor.getInt(0);
		this.name = cursor.getString(1);
		try {
			// Column 2 acts as a presence flag. Only a positive value builds a Cron from columns
			// 3–6. Any exception while reading leaves cron null rather than failing the
			// constructor.
			if (cursor.getLong(2) > 0) {
				cron = new Cron(cursor.getLong(3), cursor.getLong(4), cursor.getLong(5), cursor.getInt(6));
			}
		} catch (Exception e) {

		}
	}

	public Disease(int id) {
		super();
		this.id = id;
	}

	public Disease(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Cron getCron() {
		return cron;
	}

	public void setCron(Cron cron) {
		this.cron = cron;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("disease_id", id);
		values.put("disease_name", name);
		return values;
	}

	public ContentValues getAlarmContentValues(Cron cron) {
		ContentValues values = new ContentValues();
		// The cron argument must be non-null, since its id is read directly.
		values.put("disease_alarm_id", id);
		values.put("disease_cron_id", cron.getId());
		return values;
	}

	@Override
	public String toString() {
		return ObjectUtils.dump(this);
	}
}
