/*
 * Handles a newly received notification. task() logs the arrival and reports a received
 * acknowledgement by passing the notification extras to ToucanClient.doReceivedACK. pre_task and
 * post_task are left empty, so all work happens in task().
 */
package es.lantaza.base.genapp.gcm;

import android.util.Log;

import es.lantaza.android.lib.toolbox.gcm.core.GCMIntentService;
import es.lantaza.android.lib.toucan.client.ToucanClient;
import es.lantaza.base.genapp.Constants;

/**
 * OnNewNotificationCallback is used for callback function that will be
 * called on receive the new notification.
 * 
 */
public class GCMNotReceivedCallback extends GCMIntentService.OnNewNotificationCallback {

	@Override
	protected void pre_task() {
		
	}

	@Override
	protected void task() {
		Log.i("lantaza-toolbox: NotificationModule", "GCM Notification received.");
		
		ToucanClient toucanClient = ToucanClient.getInstance(getContext(), Constants.TOUCAN_API_TOKEN, Constants.TOUCAN_APP_PUB_KEY);
   		// The extras are handed on whole; this class reads none of their keys.
   		toucanClient.doReceivedACK(getExtras(), null);
	}

	@Override
	protected void post_task() {
		
	}

}
