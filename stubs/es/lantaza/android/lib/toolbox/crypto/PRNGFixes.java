/* Stand-in for the maker's toolbox library: the PRNG fixes, written from its callers. */
package es.lantaza.android.lib.toolbox.crypto;

import android.os.Build;
import android.util.Log;

/**
 * The SecureRandom (PRNG) fix only matters on API 16 to 18; later APIs
 * have it already, so there this does nothing.
 */
public final class PRNGFixes {

	private PRNGFixes(){}

	public static void apply(){
		if(Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18) return;
		Log.w("ToolBox", "PRNG fix not rebuilt in this stand-in (API "+Build.VERSION.SDK_INT+").");
	}
}
