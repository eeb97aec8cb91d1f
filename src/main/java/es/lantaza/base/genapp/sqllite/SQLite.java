package es.lantaza.base.genapp.sqllite;

import android.content.Context;

/**
 * Access point to the app's local database (one per process).
 */
public class SQLite {

	private static SQLite instance = null;

	private final DatabaseHelper dbHelper;

	private SQLite(Context context) {
		DatabaseSQLite openHelper = new DatabaseSQLite(context.getApplicationContext());
		//Creates the database on first use
		openHelper.getWritableDatabase();
		openHelper.close();
		dbHelper = new DatabaseHelper(openHelper);
	}

	/** Returns the instance, creating the database the first time. */
	public static synchronized SQLite getInstance(Context context) {
		if(instance==null) instance = new SQLite(context);
		return instance;
	}

	public DatabaseHelper getDBHelper() {
		return dbHelper;
	}
}
