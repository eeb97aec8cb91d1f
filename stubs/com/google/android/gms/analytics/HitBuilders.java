/* Stand-in for Google Play services Analytics (com.google.android.gms.analytics), which is not
 * served: the hit builder the code names. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		/** The hit's parameters: "&t" (hit type) = "screenview". */
		public Map<String, String> build() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("&t", "screenview");
			return params;
		}
	}
}
