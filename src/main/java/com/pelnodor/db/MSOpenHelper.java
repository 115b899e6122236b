/*
 * Declares the ms.db schema: disease, medication and user tables, plus two join tables that link
 * diseases and medications to rows of com_quavilio_cron. Creation and upgrade both go through the
 * cron superclass. onUpgrade drops all five app tables, losing their data, before handing over to
 * the superclass.
 */
package com.pelnodor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quavilio.cron.db.CronOpenHelper;

public class MSOpenHelper extends CronOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created with a lower
	 * version.
	 */
	private static final int DATABASE_VERSION = 33;
	public static final String DB_NAME = "ms.db";
	
	/**
	 * DISEASE
	 */
	public static final String DISEASE_TABLE_NAME = "disease";
	public static final String KEY_DISEASE_ID = "disease_id";
	public static final String KEY_DISEASE_NAME = "disease_name";
	/**
	 * Declared INTEGER, so in SQLite this key is the rowid alias: an insert's rowid is the id given
	 * in the row.
	 */
	private static final String DISEASE_TABLE_CREATE = "CREATE TABLE " + DISEASE_TABLE_NAME + " ("
			+ KEY_DISEASE_ID + " INTEGER, "
			+ KEY_DISEASE_NAME + " TEXT, "
			+ "PRIMARY KEY ("+KEY_DISEASE_ID+")"
			+ ");";

	public static final String DISEASE_ALARM_TABLE_NAME = "disease_alarm";
	public static final String KEY_DISEASE_ALARM_ID = "disease_alarm_id";
	public static final String KEY_DISEASE_CRON_ID = "disease_cron_id";
	/**
	 * The composite primary key lets a disease link to several crons, but each disease-cron pair
	 * can appear only once.
	 */
	private static final String DISEASE_ALARM_TABLE_CREATE = "CREATE TABLE " + DISEASE_ALARM_TABLE_NAME + " ("
			+ KEY_DISEASE_ALARM_ID + " INT, "
			+ KEY_DISEASE_CRON_ID  + " INT, "
			+ "PRIMARY KEY ("+KEY_DISEASE_ALARM_ID+","+KEY_DISEASE_CRON_ID+"), "
			+ "FOREIGN KEY ("+KEY_DISEASE_ALARM_ID +") REFERENCES disease(disease_id), "
			+ "FOREIGN KEY ("+KEY_DISEASE_CRON_ID+") REFERENCES com_quavilio_cron(cron_id)"
			+ " );";
	
	/**
	 * MEDICATION
	 */
	public static final String MEDICATION_TABLE_NAME = "medication";
	public static final String KEY_MEDICATION_ID = "medication_id";
	public static final String KEY_MEDICATION_NAME = "medication_name";
	public static final String KEY_MEDICATION_DOSE = "medication_dose";
	public static final String KEY_MEDICATION_FROM = "medication_from";
	public static final String KEY_MEDICATION_TO = "medication_to";

	/**
	 * With AUTOINCREMENT, SQLite never reuses an id of a deleted medication for a new row.
	 */
	private static final String MEDICATION_TABLE_CREATE = "CREATE TABLE " + MEDICATION_TABLE_NAME + " ("
			+ KEY_MEDICATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_MEDICATION_NAME + " TEXT, "
			+ KEY_MEDICATION_DOSE + " TEXT, "
			+ KEY_MEDICATION_FROM + " INT, "
			+ KEY_MEDICATION_TO + " INT "
			+ ");";

	public static final String MEDICATION_ALARM_TABLE_NAME = "medication_alarm";
	public static final String KEY_MEDICATION_ALARM_ID = "medication_alarm_id";
	public static final String KEY_MEDICATION_CRON_ID = "medication_cron_id";

	/**
	 * Same shape as disease_alarm: each medication-cron pair appears once, and a medication may
	 * have many crons.
	 */
	private static final String MEDICATION_ALARM_TABLE_CREATE = "CREATE TABLE " + 
					MEDICATION_ALARM_TABLE_NAME + " ("
					+ KEY_MEDICATION_ALARM_ID + " INT, "
					+ KEY_MEDICATION_CRON_ID + " INT, "
					+ "PRIMARY KEY ("+KEY_MEDICATION_ALARM_ID+","+KEY_MEDICATION_CRON_ID+"), "
					+ "FOREIGN KEY ("+KEY_MEDICATION_ALARM_ID+") REFERENCES "+MEDICATION_TABLE_NAME+"("+KEY_MEDICATION_ID+"), "
					+ "FOREIGN KEY ("+KEY_MEDICATION_CRON_ID+") REFERENCES com_quavilio_cron(cron_id)"
					+ " );";
	
	/**
	 * USER
	 */
	public static final String USER_TABLE_NAME = "user";
	public static final String KEY_USER_ID = "user_userId";
	public static final String KEY_USER_USERNAME = "user_userName";
	public static final String KEY_USER_PASSWORD = "user_password";
	public static final String KEY_USER_YEARS_MS = "user_years_ms";
	public static final String KEY_USER_BIRTH = "user_birth";
	public static final String KEY_USER_GENDER = "user_gender";
	public static final String KEY_USER_COUNTRY = "user_country";
	public static final String KEY_USER_CONDITIONS = "user_conditions";
	public static final String KEY_USER_RECOVERY = "user_recovery";

	/**
	 * The user key is TEXT, so it is not a rowid alias and ids are supplied by the caller.
	 */
	private static final String USER_TABLE_CREATE = "CREATE TABLE " + USER_TABLE_NAME + " ("
			+ KEY_USER_ID + " TEXT, "
			+ KEY_USER_USERNAME + " TEXT, "
			+ KEY_USER_PASSWORD + " TEXT, "
			+ KEY_USER_YEARS_MS + " INT, "
			+ KEY_USER_BIRTH + " INT, "
			+ KEY_USER_GENDER + " TEXT, "
			+ KEY_USER_COUNTRY + " TEXT, "
			+ KEY_USER_CONDITIONS + " TEXT, "
			+ KEY_USER_RECOVERY + " TEXT, "
			+ "PRIMARY KEY ("+KEY_USER_ID+")"
			+ ");";

	public MSOpenHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The cron tables are created first, because both alarm tables reference com_quavilio_cron.
		super.onCreate(db);

		db.execSQL(DISEASE_TABLE_CREATE);
		db.execSQL(DISEASE_ALARM_TABLE_CREATE);
		db.execSQL(USER_TABLE_CREATE);
		db.execSQL(MEDICATION_TABLE_CREATE);
		db.execSQL(MEDICATION_ALARM_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Link tables are dropped before the tables they reference.
		db.execSQL("DROP TABLE IF EXISTS " + MEDICATION_ALARM_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MEDICATION_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + DISEASE_ALARM_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + DISEASE_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE_NAME);
		// The superclass upgrade runs last, once no app table still references com_quavilio_cron.
		super.onUpgrade(db, oldVersion, newVersion);
	}
	
}
