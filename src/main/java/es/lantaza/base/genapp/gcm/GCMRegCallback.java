/*
 * Once the device has a GCM registration token, task() registers that token with Toucan. It
 * attaches the install referrer saved in the app preferences when one exists.
 */
package es.lantaza.base.genapp.gcm;

import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.gcm.core.GCMIntentService;
import es.lantaza.android.lib.toucan.client.ToucanClient;
import es.lantaza.base.genapp.Constants;

/**
 * OnRegistrationCallback is used for callback function that will be
 * called once the device is registered with GCM.
 * 
 */
public class GCMRegCallback extends GCMIntentService.OnRegistrationCallback {

	@Override
	protected void pre_task() {
		
	}

	@Override
	protected void task() {
		Log.i("lantaza-toolbox: NotificationModule", 
				"GCM Registered with GCM, RegId: "+getGCMRegistrationToken());
		
		String installReferrer = null;
		// Existence is checked before reading, so installReferrer stays null when it was never
		// saved, and the same flag later picks the deviceRegistration overload.
		boolean hasInstallReferrer = ToolBox.prefs_existsPref(getContext(), 
								Constants.PREF_NAME, Constants.PREF_KEY__INSTALLREFERRER);
		if(hasInstallReferrer){
			installReferrer = (String) ToolBox.prefs_readPreference(getContext(), 
										Constants.PREF_NAME, 
											Constants.PREF_KEY__INSTALLREFERRER, String.class);			
		}
		
		//Send to Toucan
		ToucanClient toucanClient = ToucanClient
									.getInstance(getContext(), 
										Constants.TOUCAN_API_TOKEN, 
											Constants.TOUCAN_APP_PUB_KEY);
		// With a stored referrer the three-argument overload sends it; otherwise the two-argument
		// form sends only the token.
		if(hasInstallReferrer){
			toucanClient.deviceRegistration(getGCMRegistrationToken(), installReferrer, null);
		}else{
			toucanClient.deviceRegistration(getGCMRegistrationToken(), null);
		}
		
	}

	@Override
	protected void post_task() {
		
	}

}
