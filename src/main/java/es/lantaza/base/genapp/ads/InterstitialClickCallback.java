/*
 * Interstitial click callback for the ads library that only logs each click in its task step; the
 * pre and post steps are empty.
 */
package es.lantaza.base.genapp.ads;

import android.util.Log;

import es.lantaza.android.lib.toolbox.ads.InterstitialAdsListener;

public class InterstitialClickCallback extends InterstitialAdsListener.OnInterstitialClickCallback{

	@Override
	protected void pre_task() {
		/* Override if needed*/
	}
	@Override
	protected void task() {
		Log.i("lantaza-toolbox: ToolBox", "Interstitial cliked.");
	}
	@Override
	protected void post_task() {
		/* Override if needed*/
	}

}
