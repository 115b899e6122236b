/*
 * Persists Medication rows in the medication table and their many crons through the
 * medication_alarm join table. It follows the same task pattern as the disease manager: SQL that
 * needs the database runs in onPreFinalizeTransaction, and results reach the optional callbacks in
 * onCompletion. Medication ids are longs, every joined cron is loaded, and save writes one link
 * row per cron. deleteAll starts a separate delete for each medication it reads.
 */
package com.pelnodor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnodor.model.Medication;
import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.db.task.DBTask;
import com.quavilio.commons.db.task.DeleteDBTask;
import com.quavilio.commons.db.task.SaveDBTask;
import com.quavilio.commons.db.task.SelectDBTask;
import com.quavilio.cron.model.Cron;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicationManager extends DBManager<Medication> {
	private static final Logger LOG = LoggerFactory.getLogger(MedicationManager.class);

	public MedicationManager(SQLiteOpenHelper oh) {
		super(oh);
	}

	@Override
	public void find(String medicationId, DBFindCallbacks<Medication> callbacks) {
		new SelectDBTask(getOpenHelper(), MSOpenHelper.MEDICATION_TABLE_NAME, MSOpenHelper.KEY_MEDICATION_ID
																		+"=?", 
						 new String[]{medicationId}, 
						 new DBTask.DBTaskCallbacks<Cursor>() {
			
			// Holds the row read inside the database hook so onCompletion can return it. It stays
			// null when nothing matched.
			private Medication medication = null;
			
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor object) {
				if (object!=null && object.moveToFirst()) {
					medication = new Medication(object);
					findCrons(db, medication);
				} else {
					LOG.debug("medication not found");
				}
			}
								
			@Override
			public void onCompletion(Cursor object) {
				if (medication!=null)
					LOG.debug("medication found: "+medication.toString());
				if (callbacks != null)
					callbacks.dataFound(medication);
			}
			
			@Override
			public void onBeginTransaction(SQLiteDatabase db) { }
			
		}).execute();
	}

	/**
	 * Unlike the disease lookup, this collects every joined row. Example: a medication 7 linked to
	 * crons 3 and 9 yields two rows and two addCron calls. No rows means no calls, and the cursor
	 * is closed in either case.
	 */
	public void findCrons(SQLiteDatabase db, Medication medication) {
    	String sql = "SELECT com_quavilio_cron.* FROM "+MSOpenHelper.MEDICATION_ALARM_TABLE_NAME+",com_quavilio_cron"+
						" WHERE "+MSOpenHelper.KEY_MEDICATION_CRON_ID+"=cron_id"+
						" AND "+MSOpenHelper.KEY_MEDICATION_ALARM_ID+"=?";
		Cursor cCrons = DBManager.select(db, sql, 
						new String[]{Long.toString(medication.getId())});
		if(cCrons!=null && cCrons.moveToFirst()) {
			do {
				Cron cron = new Cron(cCrons);
				medication.addCron(cron);
			} while (cCrons.moveToNext());
		}
		if(cCrons!=null)
			cCrons.close();
	}
	
	@Override
	public void findAll(final DBFindAllCallbacks<Medication> callbacks) {
		new SelectDBTask(getOpenHelper(), MSOpenHelper.MEDICATION_TABLE_NAME, 
				new DBTask.DBTaskCallbacks<Cursor>() {
			
			private List<Medication> medications = new ArrayList<Medication>();
			
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor object) {
				if (object!=null && object.moveToFirst()) {
					do {
						Medication medication = new Medication(object);
						medications.add(medication);
					} while (object.moveToNext());
				}
				// Crons are loaded only after all medication rows have been read from the table
				// cursor.
				for(Medication medication:medications)
					findCrons(db, medication);
			}
						
			@Override
			public void onCompletion(Cursor object) {
				if (LOG.isDebugEnabled()) {
					for(Medication medication:medications)
						LOG.debug("medication found: "+medication.toString());
				}
				if (callbacks != null)
					callbacks.dataFound(medications);
			}
			
			@Override
			public void onBeginTransaction(SQLiteDatabase db) { }
		}).execute();
	}
	
	@Override
	public void save(final Medication medication, final DBSaveCallbacks<Medication> callbacks) {			
		new SaveDBTask(getOpenHelper(), MSOpenHelper.MEDICATION_TABLE_NAME, 
				medication.getContentValues(), 
				MSOpenHelper.KEY_MEDICATION_ID+"=?", 
				new String[] { Long.toString(medication.getId())},
				new DBTask.DBTaskCallbacks<Object>() {

					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Object result) {
						// A Long result is the id of an insert, stored as is because medication
						// ids are longs. An update leaves the id unchanged.
						if (result instanceof Long)
							medication.setId((Long)result);
						// One link save per cron, keyed by the (medication id, cron id) pair, so
						// repeated saves update rather than duplicate. An empty cron list writes
						// no link rows.
						for(Cron cron:medication.getCrons()) {
							Object op = DBManager.save(db, 
									MSOpenHelper.MEDICATION_ALARM_TABLE_NAME, 
									medication.getAlarmContentValues(cron),
									MSOpenHelper.KEY_MEDICATION_ALARM_ID+"=? AND "+
											MSOpenHelper.KEY_MEDICATION_CRON_ID+"=?", 
									new String[] {
											Long.toString(medication.getId()),
											Long.toString(cron.getId())
									});
							if (op instanceof Long)
								LOG.debug("alarm saved: "+medication.toString());
							else if (op instanceof Integer)
								LOG.debug("alarm updated: "+medication.toString());
						}
					}
			
					@Override
					public void onCompletion(Object result) {
						LOG.debug("medication saved: "+medication.toString());
						if (callbacks != null)
							callbacks.dataSaved(medication);
					}
			
					@Override
					public void onBeginTransaction(SQLiteDatabase db) { }

				}).execute();
		
	}

	@Override
	public void delete(final Medication medication, final DBDeleteCallbacks<Medication> callbacks) {	
		new DeleteDBTask(getOpenHelper(), MSOpenHelper.MEDICATION_TABLE_NAME, 
				MSOpenHelper.KEY_MEDICATION_ID+"=?", new String[]{Long.toString(medication.getId())}, 
				new DBTask.DBTaskCallbacks<Integer>() {
			
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Integer result) {
				// The medication's link rows are removed only when its row was deleted. A result
				// of 0 skips them, but the callback still fires.
				if(result>0) {
					DBManager.delete(db, 
							MSOpenHelper.MEDICATION_ALARM_TABLE_NAME, 
							MSOpenHelper.KEY_MEDICATION_ALARM_ID+"=?",
						new String[] {Long.toString(medication.getId())});
				}
			}
						
			@Override
			public void onCompletion(Integer result) {
				LOG.debug("medication deleted: "+medication.toString());
				if (callbacks != null)
					callbacks.dataDeleted(medication);
			}
			
			@Override
			public void onBeginTransaction(SQLiteDatabase db) {}
		}).execute();
	}
		
	public void deleteAlarm(final Medication medication, Cron cron, final DBDeleteCallbacks<Medication> callbacks) {
		// Deletes only the link between this medication and cron, and leaves the medication row in
		// place.
		new DeleteDBTask(getOpenHelper(), MSOpenHelper.MEDICATION_ALARM_TABLE_NAME, 
				MSOpenHelper.KEY_MEDICATION_ALARM_ID+"=? AND "+MSOpenHelper.KEY_MEDICATION_CRON_ID +
						"=?", new String[]{
										Long.toString(medication.getId()),
										Long.toString(cron.getId())
				}, 
				new DBTask.DBTaskCallbacks<Integer>() {

					@Override
					public void onBeginTransaction(SQLiteDatabase db) {}

					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Integer object) {}

					@Override
					public void onCompletion(Integer result) {
						LOG.debug("alarm deleted: "+medication.toString());
						if (callbacks != null)
							callbacks.dataDeleted(medication);
					}
		}).execute();
	}

	@Override
	public void deleteAll(final DBDeleteAllCallbacks<Medication> callbacks) {
		// Reads every medication on a writable database and, for each, loads its crons and then
		// calls delete.
		SelectDBTask task = new SelectDBTask(getOpenHelper(), MSOpenHelper.MEDICATION_TABLE_NAME,
				new DBTask.DBTaskCallbacks<Cursor>() {
					
					private List<Medication> medications = new ArrayList<Medication>();
					
					@Override
					public void onBeginTransaction(SQLiteDatabase db) {}
		
					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor object) {
						if (object!=null && object.moveToFirst()) {
							do {
								Medication medication = new Medication(object);
								medications.add(medication);
							} while (object.moveToNext());
						}
						for(Medication medication:medications) {
							findCrons(db, medication);
							// Each call starts its own DeleteDBTask with no callback. That task
							// removes the medication row and, when it was deleted, its link rows.
							// The list reported below is the rows as loaded here.
							delete(medication, null);
						}
					}
								
					@Override
					public void onCompletion(Cursor object) {
						if (LOG.isDebugEnabled()) {
							for(Medication medication:medications)
								LOG.debug("medication found: "+medication.toString());
						}
						if (callbacks != null)
							callbacks.dataDeleted(medications);
					}
				});
				// A writable database is requested for this task, which starts the per-medication
				// deletes from its hook.
				task.setWritableDatabase(true);
				task.execute();
	}
}
