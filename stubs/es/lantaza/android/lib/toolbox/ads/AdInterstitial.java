/* Stand-in for the maker's toolbox library (ads module): interstitials shown as a plain dialog
 * instead of a served ad, written from its callers. */
package es.lantaza.android.lib.toolbox.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the interstitial at once as a dialog; "Open" is the click on the ad.
 */
public class AdInterstitial {

	public static AdInterstitial getInstance() {
		return new AdInterstitial();
	}

	public void requestInterstitial(String adUnitId, Activity activity,
			final InterstitialAdsListener.OnInterstitialClickCallback clickCallback) {
		new AlertDialog.Builder(activity)
				.setTitle("Ad")
				.setMessage("Interstitial " + adUnitId)
				.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (clickCallback != null) clickCallback.run();
					}
				})
				.setNegativeButton("Close", null)
				.show();
	}
}
