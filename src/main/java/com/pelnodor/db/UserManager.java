/*
 * Reads, saves and deletes rows of the "user" table, always matching on the user_userId column
 * with the user's id as the only bound argument, through the open helper kept by DBManager.
 * find(String) queries and returns a User in one call, while the callback methods each build a
 * select, save or delete task, call execute() on it, and report back only from onCompletion. The
 * transaction hooks of every task are left empty, so no extra work runs inside the transaction.
 */
package com.pelnodor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnodor.model.User;
import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.db.task.DBTask;
import com.quavilio.commons.db.task.DeleteDBTask;
import com.quavilio.commons.db.task.SaveDBTask;
import com.quavilio.commons.db.task.SelectDBTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager extends DBManager<User> {
	
	private static final Logger LOG = LoggerFactory.getLogger(UserManager.class);

    public UserManager(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

	/**
	 * Returns the User built from the first matching row, or null when select gives no cursor or
	 * an empty one; if several rows share the id, only the first is read.
	 */
	public User find(String id) {
        User user = null;
        
        Cursor cursor = select(this.getOpenHelper(), 
        		"user", 
        		"user_userId=?", 
        		new String[] {id});
        if(cursor != null && cursor.moveToFirst()) {
        	user = new User(cursor);
		}
        // The cursor is closed whether or not a row was found, and only after the User has been
        // built from it.
        if(cursor != null)
        	cursor.close();
        
		return user;
	}

    /**
     * Callback form of find: the result reaches the caller only through callbacks.dataFound, not
     * as a return value.
     */
    @Override
    public void find(final String id, final DBFindCallbacks<User> callbacks) {
        new SelectDBTask(this.getOpenHelper(), "user", "user_userId=?",
                new String[] {id}, new DBTask.DBTaskCallbacks<Cursor>() {
            @Override
            public void onBeginTransaction(SQLiteDatabase db) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor result) {
            }

            @Override
            public void onCompletion(Cursor cursor) {
                User user = null;
                // A null or empty cursor leads to dataFound(null), so callers of this method must
                // accept a null user.
                if(cursor != null && cursor.moveToFirst()) {
                    user = new User(cursor);
                    LOG.debug("cron found: " + user.toString());
                } else {
                    LOG.debug("cron not found: " + id);
                }
                if(callbacks != null) {
                    callbacks.dataFound(user);
                }
            }
        }).execute();
    }

    @Override
    public void findAll(final DBFindAllCallbacks<User> callbacks) {
        // Not implemented
    }

	@Override
	public void save(
            final User user,
            final DBSaveCallbacks<User> callbacks) {
        // user.getContentValues() and user.getId() are evaluated here, before the task runs, so
        // user must not be null.
        new SaveDBTask(this.getOpenHelper(), "user",
                user.getContentValues(), "user_userId=?",
                new String[]{user.getId()}, new DBTask.DBTaskCallbacks<Object>() {
            @Override
            public void onBeginTransaction(SQLiteDatabase db) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase db, Object result) {

            }

            @Override
            public void onCompletion(Object result) {
                // Logs and reports the same User object that was passed in; the task's result
                // object is not read.
                LOG.debug("user saved: " + user.toString());
                if (callbacks != null) {
                    callbacks.dataSaved(user);
                }
            }
        }).execute();
	}
	
	@Override
	public void delete(final User user, final DBDeleteCallbacks<User> callbacks) {
        new DeleteDBTask(this.getOpenHelper(), "user",
                "user_userId=?", new String[]{
                    user.getId()
                },
				new DBTask.DBTaskCallbacks<Integer>() {
                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Integer result) {
                    }

                    // dataDeleted is called with the passed-in user whatever row count arrives in
                    // result, including zero.
                    @Override
                    public void onCompletion(Integer result) {
						LOG.debug("user deleted: " + user.toString());
						if (callbacks != null) {
							callbacks.dataDeleted(user);
						}
					}
				}
		).execute();
	}

    @Override
    public void deleteAll(DBDeleteAllCallbacks<User> callbacks) {
        // Not implemented
    }
	
}
