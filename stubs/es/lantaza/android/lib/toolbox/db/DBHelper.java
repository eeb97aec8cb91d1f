/* Stand-in for the maker's toolbox library: database helper base, written from its callers. */
package es.lantaza.android.lib.toolbox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Database operations over an open helper. Call open() before and close()
 * after the operations. Values always go to SQLite as parameters.
 */
public class DBHelper<T extends SQLiteOpenHelper> {

	/** Sort direction of get(). */
	public static enum QUERY_ORDER { ASC, DESC }

	private final T openHelper;
	private SQLiteDatabase db;

	public DBHelper(T openHelper){
		this.openHelper = openHelper;
	}

	public void open(){
		db = openHelper.getWritableDatabase();
	}

	public void close(){
		openHelper.close();
		db = null;
	}

	/** Deletes every row of the table and returns how many were deleted. */
	public int deleteAll(String table){
		return db.delete(table, "1", null);
	}

	/**
	 * Inserts the row from the public fields of the object (null fields as NULL).
	 * @return the new row id, -1 on error.
	 */
	public long insert(DBTable row, String nullColumnHack){
		ContentValues cv = new ContentValues();
		try{
			for(Field f : row.getClass().getFields()){
				if(Modifier.isStatic(f.getModifiers())) continue;
				String k = f.getName();
				Object v = f.get(row);
				if(v==null) cv.putNull(k);
				else if(v instanceof Integer) cv.put(k, (Integer) v);
				else if(v instanceof Long) cv.put(k, (Long) v);
				else if(v instanceof Double) cv.put(k, (Double) v);
				else if(v instanceof Float) cv.put(k, (Float) v);
				else if(v instanceof Boolean) cv.put(k, (Boolean) v);
				else cv.put(k, v.toString());
			}
		}catch(IllegalAccessException e){
			throw new IllegalStateException(e);
		}
		return db.insert(row.tableName, nullColumnHack, cv);
	}

	/** Updates the rows matching where/whereArgs and returns how many were updated. */
	public int updateWhere(String table, String where, String[] whereArgs, ContentValues values){
		return db.update(table, values, where, whereArgs);
	}

	/** Queries the table; orderBy (a column, may be null) is sorted by order. */
	public Cursor get(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, QUERY_ORDER order){
		if(orderBy!=null && order!=null) orderBy = orderBy+" "+order.name();
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
}
