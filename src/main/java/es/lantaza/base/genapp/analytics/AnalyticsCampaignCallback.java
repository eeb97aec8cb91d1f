/*
 * Campaign data callback whose task step logs the received install referral and saves it as a
 * String under Constants.PREF_KEY__INSTALLREFERRER in the Constants.PREF_NAME preferences; the pre
 * and post steps are empty.
 */
package es.lantaza.base.genapp.analytics;

import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.analytics.CustomCampaignTrackingReceiver;
import es.lantaza.base.genapp.Constants;

public class AnalyticsCampaignCallback extends CustomCampaignTrackingReceiver.OnProcessCampaignDataCallback {

	@Override
	protected void task() {
		Log.d(Constants.TAG, "Received campaign information: "+getCampaignInfo().getInstallReferral());
		
		//save preference
		ToolBox.prefs_savePreference(getContext(), Constants.PREF_NAME, 
												   Constants.PREF_KEY__INSTALLREFERRER, 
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
