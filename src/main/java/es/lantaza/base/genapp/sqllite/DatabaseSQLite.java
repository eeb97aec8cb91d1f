/*
 * Builds the app's SQLite schema: the framework's open helper calls onCreate when the database
 * file is first opened and onUpgrade when DB_VERSION exceeds the stored version, and both paths
 * end with the single location table whose column names come from DatabaseHelper.
 */
package es.lantaza.base.genapp.sqllite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static es.lantaza.base.genapp.sqllite.DatabaseHelper.*;

/**
 * The app's SQLite open helper: creates the location table with
 * DatabaseHelper's column names.
 */
public class DatabaseSQLite extends SQLiteOpenHelper {

	public static final String DB_NAME = "basegenapp.db";
	/**
	 * Raising this makes existing installs run onUpgrade, which drops every stored location row.
	 */
	public static final int DB_VERSION = 1;

	public DatabaseSQLite(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps the ids of deleted rows from being reused.
		db.execSQL("CREATE TABLE " + DB_TABLE_LOCATION + " ("
				+ DB_TABLE_LOCATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DB_TABLE_LOCATION_LAT + " REAL, "
				+ DB_TABLE_LOCATION_LNG + " REAL, "
				+ DB_TABLE_LOCATION_CITY + " TEXT, "
				+ DB_TABLE_LOCATION_COUNTRY + " TEXT, "
				+ DB_TABLE_LOCATION_COUNTRY_CODE + " TEXT, "
				+ DB_TABLE_LOCATION_POSTAL_CODE + " TEXT, "
				+ DB_TABLE_LOCATION_TS + " INTEGER, "
				+ DB_TABLE_LOCATION_TSSTRING + " TEXT, "
				+ DB_TABLE_LOCATION_NOTREMIND + " INTEGER)");
	}

	/** Only version 1 exists: an upgrade starts the table again. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_LOCATION);
		onCreate(db);
	}
}
