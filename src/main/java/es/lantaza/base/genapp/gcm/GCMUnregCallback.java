/*
 * After the device is unregistered from GCM, task() logs it and asks Toucan to unregister the
 * device too, passing only null. The pre and post hooks are empty.
 */
package es.lantaza.base.genapp.gcm;

import android.util.Log;

import es.lantaza.android.lib.toolbox.gcm.core.GCMIntentService;
import es.lantaza.android.lib.toucan.client.ToucanClient;
import es.lantaza.base.genapp.Constants;

public class GCMUnregCallback extends
		GCMIntentService.OnUnregistrationCallback {

	@Override
	protected void pre_task() {
		
	}

	@Override
	protected void task() {
		Log.i("lantaza-toolbox: NotificationModule", "Unregistered from GCM");
		
		ToucanClient toucanClient = ToucanClient.getInstance(getContext(), Constants.TOUCAN_API_TOKEN, Constants.TOUCAN_APP_PUB_KEY);
		toucanClient.doDeviceUnregister(null);
	}

	@Override
	protected void post_task() {
		
	}

}
