/* Stand-in for the maker's toolbox library: the shared Gson, written from its callers. */
package es.lantaza.android.lib.toolbox.json;

import com.google.gson.Gson;

/**
 * Holds one Gson for the application.
 */
public class GsonProcessor {

	private static GsonProcessor instance = null;

	private final Gson gson = new Gson();

	private GsonProcessor(){}

	public static synchronized GsonProcessor getInstance(){
		if(instance==null) instance = new GsonProcessor();
		return instance;
	}

	public Gson getGson(){
		return gson;
	}
}
