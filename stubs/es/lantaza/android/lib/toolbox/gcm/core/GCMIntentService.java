/* Stand-in for the maker's toolbox library (GCM push module): the service that receives what GCM
 * sends (registration results and pushes) as intents, and the callback types, written from their
 * callers. */
package es.lantaza.android.lib.toolbox.gcm.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import es.lantaza.android.lib.toolbox.gcm.NotificationModule;

/**
 * Intents with action com.google.android.c2dm.intent.REGISTRATION carry "registration_id" or
 * "unregistered"; any other intent is a push whose extras are the message.
 */
public class GCMIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		if (!ACTION_REGISTRATION.equals(intent.getAction())) {
			NotificationModule.onMessage(this, extras);
		} else if (extras.containsKey("unregistered")) {
			NotificationModule.onUnregistered(this);
		} else {
			NotificationModule.onRegistered(this, extras.getString("registration_id"));
		}
	}

	/** A push callback: run() sets its context and extras, then runs pre_task, task, post_task. */
	public static abstract class TaskCallback {
		private Context context;
		private Bundle extras;

		public Context getContext() { return context; }
		public Bundle getExtras() { return extras; }

		protected abstract void pre_task();
		protected abstract void task();
		protected abstract void post_task();

		public void run(Context context, Bundle extras) {
			this.context = context;
			this.extras = extras;
			pre_task();
			task();
			post_task();
		}
	}

	/** Run once the device is registered; the extras hold "registration_id". */
	public static abstract class OnRegistrationCallback extends TaskCallback {
		public String getGCMRegistrationToken() {
			return getExtras().getString("registration_id");
		}
	}

	/** Run once the device is unregistered. */
	public static abstract class OnUnregistrationCallback extends TaskCallback {
	}

	/** Run on each push received, with its extras. */
	public static abstract class OnNewNotificationCallback extends TaskCallback {
	}
}
