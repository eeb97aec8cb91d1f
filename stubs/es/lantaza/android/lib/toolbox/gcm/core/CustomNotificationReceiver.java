/* Stand-in for the maker's toolbox library (GCM push module): the receiver of the in-app
 * new-notification broadcast and the notification-opened hook, written from their callers. */
package es.lantaza.android.lib.toolbox.gcm.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by the app for NotificationModule.NEW_NOTIFICATION_ACTION: logs each push received
 * while it is registered.
 */
public class CustomNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("lantaza-toolbox: NotificationModule", "New notification: " + intent.getExtras());
	}

	/** Run when the user opens a push notification, with the push extras. */
	public static abstract class OnAckCallback extends GCMIntentService.TaskCallback {
	}
}
