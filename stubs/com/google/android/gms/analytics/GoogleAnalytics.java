/* Stand-in for Google Play services Analytics (com.google.android.gms.analytics), which is not
 * served: trackers that log their hits instead of sending them. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context.getApplicationContext());
	}

	/** A tracker named after its configuration resource (e.g. "app_tracker"). */
	public Tracker newTracker(int configResId) {
		return new Tracker(context.getResources().getResourceEntryName(configResId));
	}
}
