/* Stand-in for the maker's toolbox library (ads module): the interstitial click hook, written
 * from its callers. */
package es.lantaza.android.lib.toolbox.ads;

public class InterstitialAdsListener {

	/** Run when the user clicks the interstitial: pre_task, task, post_task. */
	public static abstract class OnInterstitialClickCallback {
		protected abstract void pre_task();
		protected abstract void task();
		protected abstract void post_task();

		void run() {
			pre_task();
			task();
			post_task();
		}
	}
}
