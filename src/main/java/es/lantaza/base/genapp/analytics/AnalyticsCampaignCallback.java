package es.lantaza.base.genapp.analytics;

import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.analytics.CustomCampaignTrackingReceiver;

/**
 * Saves the install referral from campaign data into the general app preferences under
 * pref_key__installreferrer.
 */
public class AnalyticsCampaignCallback extends CustomCampaignTrackingReceiver.OnProcessCampaignDataCallback {

	@Override
	protected void task() {
		// A null referral is logged as "null" by string concatenation.
		Log.d("BaseGenApp", "Received campaign information: "+getCampaignInfo().getInstallReferral());
		
		//save preference
		ToolBox.prefs_savePreference(getContext(), "app_prefs_general", 
												   "pref_key__installreferrer", 
												   String.class, 
												   getCampaignInfo().getInstallReferral());
	}
	
	@Override
	protected void pre_task() {
		/* Override if needed*/
	}

	@Override
	protected void post_task() {
		/* Override if needed*/
	}

}
