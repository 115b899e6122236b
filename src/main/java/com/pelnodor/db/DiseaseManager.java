/*
 * Persists Disease rows in the disease table and links them to cron rows through the disease_alarm
 * join table. Each public method builds a task from the shared DB library and starts it with
 * execute(). Work that needs the database, such as loading the linked cron or writing and deleting
 * link rows, happens in onPreFinalizeTransaction, the only hook given the SQLiteDatabase.
 * onCompletion then hands the result to the optional callbacks, which may be null.
 */
package com.pelnodor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnodor.model.Disease;
import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.db.task.DBTask;
import com.quavilio.commons.db.task.DeleteDBTask;
import com.quavilio.commons.db.task.SaveDBTask;
import com.quavilio.commons.db.task.SelectDBTask;
import com.quavilio.commons.util.ConvertUtils;
import com.quavilio.cron.model.Cron;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiseaseManager extends DBManager<Disease> {
	private static final Logger LOG = LoggerFactory.getLogger(DiseaseManager.class);

	public DiseaseManager(SQLiteOpenHelper oh) {
		super(oh);
	}

	@Override
	public void find(final String diseaseId, DBFindCallbacks<Disease> callbacks) {
		// The id is bound as a selection argument, not concatenated into the SQL.
		new SelectDBTask(getOpenHelper(), MSOpenHelper.DISEASE_TABLE_NAME, MSOpenHelper.KEY_DISEASE_ID
																		+"=?", 
						 new String[]{diseaseId}, 
						 new DBTask.DBTaskCallbacks<Cursor>() {
			
			// Carries the row read in the database hook over to onCompletion, which only receives
			// the cursor.
			private Disease disease = null;
			
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor object) {
				// An empty result leaves disease null, so dataFound is called with null rather
				// than being skipped.
				if (object!=null && object.moveToFirst()) {
					disease = new Disease(object);
					findCron(db, disease);
				} else {
					LOG.debug("disease not found");
				}
			}
						
			@Override
			public void onCompletion(Cursor object) {
				if (disease!=null)
					LOG.debug("disease found: "+disease.toString());
				if (callbacks != null)
					callbacks.dataFound(disease);
			}
			
			@Override
			public void onBeginTransaction(SQLiteDatabase db) { }
			
		}).execute();
	}
	
	@Override
	public void findAll(final DBFindAllCallbacks<Disease> callbacks) {
		new SelectDBTask(getOpenHelper(), MSOpenHelper.DISEASE_TABLE_NAME, 
				new DBTask.DBTaskCallbacks<Cursor>() {
			
			private List<Disease> diseases = new ArrayList<Disease>();
			
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor object) {
				// Every row is copied out first and the cron lookups run afterwards. Each findCron
				// query therefore runs while the table cursor is no longer being walked.
				if (object!=null && object.moveToFirst()) {
					do {
						Disease disease = new Disease(object);
						diseases.add(disease);
					} while (object.moveToNext());
				}
				for(Disease disease:diseases)
					findCron(db, disease);
			}
						
			@Override
			public void onCompletion(Cursor object) {
				if (LOG.isDebugEnabled()) {
					for(Disease disease:diseases)
						LOG.debug("disease found: "+disease.toString());
				}
				if (callbacks != null)
					callbacks.dataFound(diseases);
			}
			
			@Override
			public void onBeginTransaction(SQLiteDatabase db) { }
		}).execute();
	}

	/**
	 * Joins disease_alarm to com_quavilio_cron on the cron id and filters by this disease's id.
	 * Only the first joined row is used, so a disease linked to several crons gets just one. With
	 * no link, the disease's cron is left as it was. The cursor is closed whether or not a row was
	 * found.
	 */
	public void findCron(SQLiteDatabase db, Disease disease) {
		String sql = "SELECT com_quavilio_cron.* FROM " + 
				MSOpenHelper.DISEASE_ALARM_TABLE_NAME +
				",com_quavilio_cron" + 
				" WHERE "+MSOpenHelper.KEY_DISEASE_CRON_ID+"=cron_id"+
				" AND " + MSOpenHelper.KEY_DISEASE_ALARM_ID + "=?";
		Cursor cCron = DBManager.select(db, sql,
				new String[] { Integer.toString(disease.getId())});
		if(cCron!=null && cCron.moveToFirst()) {
			Cron cron = new Cron(cCron);
			disease.setCron(cron);
		}
		if(cCron!=null)
			cCron.close();
	}
		
	@Override
	public void save(final Disease disease, final DBSaveCallbacks<Disease> callbacks) {			
		new SaveDBTask(getOpenHelper(), MSOpenHelper.DISEASE_TABLE_NAME, 
				disease.getContentValues(), 
				MSOpenHelper.KEY_DISEASE_ID+"=?", 
				new String[] { Integer.toString(disease.getId())},
				new DBTask.DBTaskCallbacks<Object>() {

					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Object result) {
						// A Long result is the row id of an insert; an Integer marks an update, as
						// the log lines below show. The Long is narrowed to int so the link row
						// written next uses the stored key.
						if (result instanceof Long)
							disease.setId(ConvertUtils.longToInt((Long)result));
						// The link row is keyed by the (disease id, cron id) pair, so saving the
						// same pair again updates it instead of duplicating it. Example: disease 4
						// with cron 12 saves the pair ("4", "12").
						if(disease.getCron()!=null) {
							Object op = DBManager.save(db, 
									MSOpenHelper.DISEASE_ALARM_TABLE_NAME, 
									disease.getAlarmContentValues(disease.getCron()),
									MSOpenHelper.KEY_DISEASE_ALARM_ID+"=? AND "+
									MSOpenHelper.KEY_DISEASE_CRON_ID+"=?", 
									new String[] {
											Integer.toString(disease.getId()),
											Long.toString(disease.getCron().getId())
									});
							if (op instanceof Long)
								LOG.debug("alarm disease saved: "+disease.toString());
							else if (op instanceof Integer)
								LOG.debug("alarm disease updated: "+disease.toString());
						}
					}
			
					@Override
					public void onCompletion(Object result) {
						LOG.debug("disease saved: "+disease.toString());
						if (callbacks != null)
							callbacks.dataSaved(disease);
					}
			
					@Override
					public void onBeginTransaction(SQLiteDatabase db) { }

				}).execute();
		
	}

	@Override
	public void delete(final Disease disease, final DBDeleteCallbacks<Disease> callbacks) {
		new DeleteDBTask(getOpenHelper(), MSOpenHelper.DISEASE_TABLE_NAME, 
				MSOpenHelper.KEY_DISEASE_ID+"=?", new String[]{Integer.toString(disease.getId())}, 
				new DBTask.DBTaskCallbacks<Integer>() {
			
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Integer result) {
				// Link rows are removed only when a disease row was actually deleted. A missing id
				// gives 0 and leaves the links untouched, but dataDeleted is still called.
				if(result>0) {
					DBManager.delete(db, 
							MSOpenHelper.DISEASE_ALARM_TABLE_NAME, 
							MSOpenHelper.KEY_DISEASE_ALARM_ID+"=?",
						new String[] {Integer.toString(disease.getId())});
				}
			}
						
			@Override
			public void onCompletion(Integer result) {
				LOG.debug("disease deleted: "+disease.toString());
				if (callbacks != null)
					callbacks.dataDeleted(disease);
			}
			
			@Override
			public void onBeginTransaction(SQLiteDatabase db) {}
		}).execute();	
	}

	public void deleteAlarm(final Disease disease, Cron cron, final DBDeleteCallbacks<Disease> callbacks) {
		// Removes just the one link for this disease and cron; the disease row itself stays. The
		// callback still receives the disease through dataDeleted.
		new DeleteDBTask(getOpenHelper(), MSOpenHelper.DISEASE_ALARM_TABLE_NAME, 
				MSOpenHelper.KEY_DISEASE_ALARM_ID+"=? AND "+MSOpenHelper.KEY_DISEASE_CRON_ID +
						"=?", new String[]{
										Integer.toString(disease.getId()),
										Long.toString(cron.getId())
				}, 
				new DBTask.DBTaskCallbacks<Integer>() {

					@Override
					public void onBeginTransaction(SQLiteDatabase db) {}

					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Integer object) {}

					@Override
					public void onCompletion(Integer result) {
						LOG.debug("disease deleted: "+disease.toString());
						if (callbacks != null)
							callbacks.dataDeleted(disease);
					}
		}).execute();
	}

	@Override
	public void deleteAll(final DBDeleteAllCallbacks<Disease> callbacks) {
		// Runs as a select over every disease. For each row read, it loads the cron and then
		// deletes all of that disease's disease_alarm links. The list passed to dataDeleted is the
		// rows as they were loaded.
		SelectDBTask task = new SelectDBTask(getOpenHelper(), MSOpenHelper.DISEASE_TABLE_NAME,
				new DBTask.DBTaskCallbacks<Cursor>() {
					
					private List<Disease> diseases = new ArrayList<Disease>();
					
					@Override
					public void onBeginTransaction(SQLiteDatabase db) {}
		
					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor object) {
						if (object!=null && object.moveToFirst()) {
							do {
								Disease disease = new Disease(object);
								diseases.add(disease);
							} while (object.moveToNext());
						}
						for(Disease disease:diseases) {
							findCron(db, disease);
							DBManager.delete(db, 
								   MSOpenHelper.DISEASE_ALARM_TABLE_NAME, 
								   MSOpenHelper.KEY_DISEASE_ALARM_ID+"=?",
								   new String[] {Integer.toString(disease.getId())});
						}
					}
								
					@Override
					public void onCompletion(Cursor object) {
						if (LOG.isDebugEnabled()) {
							for(Disease disease:diseases)
								LOG.debug("disease found: "+disease.toString());
						}
						if (callbacks != null)
							callbacks.dataDeleted(diseases);
					}
				});
				// The hook deletes rows, so the task is asked for a writable database before it
				// runs.
				task.setWritableDatabase(true);
				task.execute();
	}
}
