/*
 * Stores and reads device locations in one SQLite table through the inherited DBHelper calls open,
 * close, insert, updateWhere, get and deleteAll. Every public method is synchronized on the helper
 * and opens the database on entry and closes it before returning, so calls on one instance run one
 * at a time. Writes stamp a row with the current time, both as milliseconds and as a formatted
 * string. When a Context is given, writes also fill city, country, country code and postal code
 * through ToolBox lookups. Reads copy cursor columns onto DBLocation fields by the column-name
 * constants, and "newest" means ordering on the millisecond column descending.
 */
package es.lantaza.base.genapp.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.DateFormat;
import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.ToolBox.LOCATION_INFO_TYPE;
import es.lantaza.android.lib.toolbox.db.DBHelper;
import es.lantaza.android.lib.toolbox.db.DBTable;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.sqllite.tables.DBLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends DBHelper<DatabaseSQLite>{

	/**
	 * Zero-padded with a 24-hour clock, so within one time zone the text order of tsString matches
	 * chronological order.
	 */
	public static final String LOCATION_TS_STRING_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/** DB tables & attributes */	
	public static final String DB_TABLE_LOCATION = "location";
	/**
	 * These names serve both as ContentValues keys on writes and as cursor lookups on reads; for a
	 * name absent from a result, getColumnIndex returns -1.
	 */
	public static final String DB_TABLE_LOCATION_ID="id";
	public static final String DB_TABLE_LOCATION_LAT="lat";
	public static final String DB_TABLE_LOCATION_LNG="lng";
	public static final String DB_TABLE_LOCATION_CITY="city";
	public static final String DB_TABLE_LOCATION_COUNTRY="country";
	public static final String DB_TABLE_LOCATION_COUNTRY_CODE="countryCode";
	public static final String DB_TABLE_LOCATION_POSTAL_CODE="postalCode";
	public static final String DB_TABLE_LOCATION_TS="ts";
	public static final String DB_TABLE_LOCATION_TSSTRING="tsString";
	public static final String DB_TABLE_LOCATION_NOTREMIND = "notRemind";
	
	public DatabaseHelper(DatabaseSQLite mDbHelper) {
		super(mDbHelper);
	}
	
	//METHODS TO OPERATE THE LOCATION TABLE
	public synchronized long insertLocation(Context mContext, Location mLocation, boolean deleteAll){
		
		// Stays -1 when mLocation is null; nothing is opened or written in that case.
		long res = -1;		
		if(mLocation!=null){
			open();
			
			//Optionally remove the previously stored locations
			if(deleteAll){
				// A count below 1 also happens when the table is already empty, so this warning
				// does not always mean an error; the insert goes ahead either way.
				if(deleteAll(DB_TABLE_LOCATION)<1){
					Log.w(Constants.TAG, "Rows could not be deleted from '"+DB_TABLE_LOCATION+"' table.");
				}
			}

			// One timestamp feeds both ts and tsString, so the two columns describe the same
			// instant.
			long ts = new Date().getTime();
			String sqlDate = DateFormat.format(LOCATION_TS_STRING_FORMAT, ts).toString();
			
			DBLocation mDBLocation = new DBLocation(DB_TABLE_LOCATION);
			mDBLocation.lat = mLocation.getLatitude();
			mDBLocation.lng = mLocation.getLongitude();
			// Without a Context the four address fields keep DBLocation's defaults; each present
			// lookup is a separate ToolBox call on the same coordinates.
			if(mContext!=null){
				mDBLocation.city = ToolBox.location_addressInfo(mContext, LOCATION_INFO_TYPE.CITY, mLocation.getLatitude(), mLocation.getLongitude());
				mDBLocation.country = ToolBox.location_addressInfo(mContext, LOCATION_INFO_TYPE.COUNTRY, mLocation.getLatitude(), mLocation.getLongitude());
				mDBLocation.countryCode = ToolBox.location_addressInfo(mContext, LOCATION_INFO_TYPE.COUNTRY_CODE, mLocation.getLatitude(), mLocation.getLongitude());
				mDBLocation.postalCode = ToolBox.location_addressInfo(mContext, LOCATION_INFO_TYPE.POSTAL_CODE, mLocation.getLatitude(), mLocation.getLongitude());
			}
			mDBLocation.ts = ts;
			mDBLocation.tsString = sqlDate;
			mDBLocation.notRemind = 0;
			// The id field is never set here, and the returned value of insert becomes the method
			// result.
			res = insert(mDBLocation, null);
			
			close();
		}
		
		return res;
	}
	
	public synchronized boolean updateLocation(Context mContext, DBLocation currentLocation, Location newLocation){
		boolean res = false;
		
		if(currentLocation!=null && newLocation!=null){
			open();
			
			// Changes the caller's currentLocation in memory before writing, so ts, tsString, lat
			// and lng on that object change even when no row matches its id.
			long ts = new Date().getTime();
			String sqlDate = DateFormat.format(LOCATION_TS_STRING_FORMAT, ts).toString();
			currentLocation.ts = ts;
			currentLocation.tsString = sqlDate;
			currentLocation.lat = newLocation.getLatitude();
			currentLocation.lng = newLocation.getLongitude();
			
			ContentValues mCV = new ContentValues();
			mCV.put(DB_TABLE_LOCATION_LAT, currentLocation.lat);			
			mCV.put(DB_TABLE_LOCATION_LNG, currentLocation.lng);
			// Without a Context the address columns are left out of the update, so the row keeps
			// its earlier place names next to the new coordinates.
			if(mContext!=null){
				mCV.put(DB_TABLE_LOCATION_CITY, ToolBox.location_addressInfo(mContext, LOCATION_INFO_TYPE.CITY, newLocation.getLatitude(), newLocation.getLongitude()));
				mCV.put(DB_TABLE_LOCATION_COUNTRY, ToolBox.location_addressInfo(mContext, LOCATION_INFO_TYPE.COUNTRY, newLocation.getLatitude(), newLocation.getLongitude()));
				mCV.put(DB_TABLE_LOCATION_COUNTRY_CODE, ToolBox.location_addressInfo(mContext, LOCATION_INFO_TYPE.COUNTRY_CODE, newLocation.getLatitude(), newLocation.getLongitude()));
				mCV.put(DB_TABLE_LOCATION_POSTAL_CODE, ToolBox.location_addressInfo(mContext, LOCATION_INFO_TYPE.POSTAL_CODE, newLocation.getLatitude(), newLocation.getLongitude()));
			}
			mCV.put(DB_TABLE_LOCATION_TS, currentLocation.ts);
			mCV.put(DB_TABLE_LOCATION_TSSTRING, currentLocation.tsString);
			// notRemind is carried over unchanged from currentLocation rather than reset as on
			// insert.
			mCV.put(DB_TABLE_LOCATION_NOTREMIND, currentLocation.notRemind);
			
			long upCount = updateWhere(DB_TABLE_LOCATION, 
							    "id=?", 
							    new String[]{String.valueOf(currentLocation.id)}, 
							    mCV);
			
			// Only exactly one matched row counts as success; zero matches yield false.
			if(upCount==1)
				res=true;
			
			close();
		}
		
		return res;
	}	
	/** Updates the not remind now option */
	public synchronized boolean updateLocationRemindOption(DBLocation location, int noMoreReminding){
		// Writes every column from the object's fields, not only notRemind, so any field changed
		// on location since it was read overwrites the stored value; ts is not refreshed.
		boolean res = false;
		
		if(location!=null){
			open();
			
			ContentValues mCV = new ContentValues();
			mCV.put(DB_TABLE_LOCATION_LAT, location.lat);			
			mCV.put(DB_TABLE_LOCATION_LNG, location.lng);
			mCV.put(DB_TABLE_LOCATION_CITY, location.city);
			mCV.put(DB_TABLE_LOCATION_COUNTRY, location.country);
			mCV.put(DB_TABLE_LOCATION_COUNTRY_CODE, location.countryCode);
			mCV.put(DB_TABLE_LOCATION_POSTAL_CODE, location.postalCode);
			mCV.put(DB_TABLE_LOCATION_TS, location.ts);
			mCV.put(DB_TABLE_LOCATION_TSSTRING, location.tsString);
			mCV.put(DB_TABLE_LOCATION_NOTREMIND, noMoreReminding);
			
			long upCount = updateWhere(DB_TABLE_LOCATION,
								    "id=?", 
								    new String[]{String.valueOf(location.id)}, 
								    mCV);
			
			if(upCount==1)
				res=true;
			
			close();
		}
		
		return res;
	}
	
	/** Gets the location by ID.
	 * 
	 * @param id The location ID
	 * @return The location found or null if none.
	 */
	public synchronized DBLocation getLocation(long id){
		
		DBLocation location = null;
		open();

		// The id is concatenated into the selection; being a long, it can only add digits and a
		// minus sign to the clause.
		Cursor c = get(DB_TABLE_LOCATION, 
					   DBTable.getColumnsAsArray(DBLocation.class),
					   DB_TABLE_LOCATION_ID+"="+id,
					   null,
					   null,
					   null,
					   null,
					   null);

		// Only the first matching row is read; with no match the method returns null.
		if(c.moveToFirst()){
			
			location = new DBLocation(DB_TABLE_LOCATION);			
			location.id = c.getInt(c.getColumnIndex(DB_TABLE_LOCATION_ID));
			location.lat = c.getDouble(c.getColumnIndex(DB_TABLE_LOCATION_LAT));
			location.lng = c.getDouble(c.getColumnIndex(DB_TABLE_LOCATION_LNG));
			location.city = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_CITY));
			location.country = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_COUNTRY));			
			location.countryCode = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_COUNTRY_CODE));
			location.postalCode = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_POSTAL_CODE));
			location.ts = c.getLong(c.getColumnIndex(DB_TABLE_LOCATION_TS));
			location.tsString = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_TSSTRING));			
			location.notRemind = c.getInt(c.getColumnIndex(DB_TABLE_LOCATION_NOTREMIND));
		}
		c.close();
		close();
		
		return location;
	}	
	/** Gets the last location (using timestamp).
	 * 
	 * @return The location or null if none.
	 */
	public synchronized DBLocation getLastLocation(){

		DBLocation location = null;
		open();

		// A null column list selects every column, and ordering by ts descending puts the newest
		// row first; rows sharing the same millisecond have no defined order between them.
		Cursor c = get(DB_TABLE_LOCATION, 
					   null,
					   null,
					   null,
					   null, 
					   null, 
					   DB_TABLE_LOCATION_TS, 
					   QUERY_ORDER.DESC);

		// An empty table leaves moveToFirst false, so null is returned.
		if(c.moveToFirst()){
			
			location = new DBLocation(DB_TABLE_LOCATION);			
			location.id = c.getInt(c.getColumnIndex(DB_TABLE_LOCATION_ID));
			location.lat = c.getDouble(c.getColumnIndex(DB_TABLE_LOCATION_LAT));
			location.lng = c.getDouble(c.getColumnIndex(DB_TABLE_LOCATION_LNG));
			location.city = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_CITY));
			location.country = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_COUNTRY));			
			location.countryCode = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_COUNTRY_CODE));
			location.postalCode = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_POSTAL_CODE));
			location.ts = c.getLong(c.getColumnIndex(DB_TABLE_LOCATION_TS));
			location.tsString = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_TSSTRING));			
			location.notRemind = c.getInt(c.getColumnIndex(DB_TABLE_LOCATION_NOTREMIND));
		}
		c.close();
		close();
		
		return location;
	}
	
	/** Gets all locations found in the database. Ordered by descending dates (newest first).
	 * 
	 * @return The list of locations found.
	 */
	public synchronized List<DBLocation> getLocations(){

		// Never null: an empty table gives an empty list.
		List<DBLocation> res = new ArrayList<DBLocation>();
		
		DBLocation location = null;
		open();

		Cursor c = get(DB_TABLE_LOCATION, 
					   null,
					   null,
					   null,
					   null, 
					   null, 
					   DB_TABLE_LOCATION_TS, 
					   QUERY_ORDER.DESC);

		// The cursor starts before the first row, so moveToNext visits every row in newest-first
		// order.
		while(c.moveToNext()){
			
			// A fresh DBLocation per row keeps list entries from sharing one object.
			location = new DBLocation(DB_TABLE_LOCATION);			
			location.id = c.getInt(c.getColumnIndex(DB_TABLE_LOCATION_ID));
			location.lat = c.getDouble(c.getColumnIndex(DB_TABLE_LOCATION_LAT));
			location.lng = c.getDouble(c.getColumnIndex(DB_TABLE_LOCATION_LNG));
			location.city = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_CITY));
			location.country = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_COUNTRY));			
			location.countryCode = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_COUNTRY_CODE));
			location.postalCode = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_POSTAL_CODE));
			location.ts = c.getLong(c.getColumnIndex(DB_TABLE_LOCATION_TS));
			location.tsString = c.getString(c.getColumnIndex(DB_TABLE_LOCATION_TSSTRING));
			location.notRemind = c.getInt(c.getColumnIndex(DB_TABLE_LOCATION_NOTREMIND));
			
			res.add(location);
		}
		// The cursor is closed before the database so no cursor outlives the connection it reads
		// from.
		c.close();
		close();
		
		return res;
	}
}
