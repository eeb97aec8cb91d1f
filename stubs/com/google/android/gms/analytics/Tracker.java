/* Stand-in for Google Play services Analytics (com.google.android.gms.analytics), which is not
 * served: a tracker that counts and logs its hits instead of sending them. */
package com.google.android.gms.analytics;

import java.util.Map;

import android.util.Log;

public class Tracker {

	private final String name;
	private int hits = 0;

	Tracker(String name) {
		this.name = name;
	}

	/** Logs "Tracker <name> hit <n>: <params>" under tag "GAv4". */
	public void send(Map<String, String> params) {
		hits++;
		Log.i("GAv4", "Tracker " + name + " hit " + hits + ": " + params);
	}
}
