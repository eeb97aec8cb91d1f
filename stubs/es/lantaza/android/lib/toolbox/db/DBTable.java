/* Stand-in for the maker's toolbox library: database table base, written from its callers. */
package es.lantaza.android.lib.toolbox.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A table row. Subclasses declare one public field per column, named as the
 * column (Integer, Long, Double, Float, Boolean or String).
 */
public abstract class DBTable {

	final String tableName;

	public DBTable(String tableName){
		this.tableName = tableName;
	}

	/** Returns the column names: the public, non-static fields of the class. */
	public static String[] getColumnsAsArray(Class<?> tableClass){
		List<String> res = new ArrayList<String>();
		for(Field f : tableClass.getFields()){
			if(!Modifier.isStatic(f.getModifiers())) res.add(f.getName());
		}
		return res.toArray(new String[res.size()]);
	}
}
