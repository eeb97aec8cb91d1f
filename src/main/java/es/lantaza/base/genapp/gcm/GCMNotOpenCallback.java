package es.lantaza.base.genapp.gcm;

import android.util.Log;

import es.lantaza.android.lib.toolbox.gcm.core.CustomNotificationReceiver;
import es.lantaza.android.lib.toucan.client.ToucanClient;

public class GCMNotOpenCallback extends CustomNotificationReceiver.OnAckCallback{

	@Override
	protected void pre_task() {
		
	}

	@Override
	protected void task() {
		Log.i("lantaza-toolbox: NotificationModule", "GCM Notification opened.");
		
		ToucanClient toucanClient = ToucanClient.getInstance(getContext(), "toucan_srv_api_token", "toucan_app_pub_key");
		toucanClient.doReadACK(getExtras(), null);
	}

	@Override
	protected void post_task() {
		
	}

}
