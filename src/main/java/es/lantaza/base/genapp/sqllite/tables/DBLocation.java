package es.lantaza.base.genapp.sqllite.tables;

import es.lantaza.android.lib.toolbox.db.DBTable;

/**
 * A row of the location table. Each public field is a column of the same
 * name (see DatabaseHelper's DB_TABLE_LOCATION_* names). id is null until the
 * row is stored.
 */
public class DBLocation extends DBTable {

	public Integer id;
	public Double lat;
	public Double lng;
	public String city;
	public String country;
	public String countryCode;
	public String postalCode;
	/** Epoch milliseconds. */
	public Long ts;
	public String tsString;
	/** 1 = do not remind for this location. */
	public Integer notRemind;

	public DBLocation(String tableName) {
		super(tableName);
	}
}
