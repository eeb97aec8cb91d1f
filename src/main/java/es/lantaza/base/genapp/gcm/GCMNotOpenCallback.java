/*
 * Handles a notification-opened event. task() logs it and sends a read acknowledgement for the
 * notification's extras through a ToucanClient built from the app's Toucan token and public key.
 * pre_task and post_task do nothing.
 */
package es.lantaza.base.genapp.gcm;

import android.util.Log;

import es.lantaza.android.lib.toolbox.gcm.core.CustomNotificationReceiver;
import es.lantaza.android.lib.toucan.client.ToucanClient;
import es.lantaza.base.genapp.Constants;

public class GCMNotOpenCallback extends CustomNotificationReceiver.OnAckCallback{

	@Override
	protected void pre_task() {
		
	}

	@Override
	protected void task() {
		Log.i("lantaza-toolbox: NotificationModule", "GCM Notification opened.");
		
		ToucanClient toucanClient = ToucanClient.getInstance(getContext(), Constants.TOUCAN_API_TOKEN, Constants.TOUCAN_APP_PUB_KEY);
		toucanClient.doReadACK(getExtras(), null);
	}

	@Override
	protected void post_task() {
		
	}

}
