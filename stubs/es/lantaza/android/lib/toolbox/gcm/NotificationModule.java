/* Stand-in for the maker's toolbox library (GCM push module): registration and push handling with
 * no GCM behind it, written from its callers. The registration id is made on the device. */
package es.lantaza.android.lib.toolbox.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.gcm.core.CustomNotificationReceiver;
import es.lantaza.android.lib.toolbox.gcm.core.GCMIntentService;
import es.lantaza.android.lib.toolbox.gcm.exception.GCMException;

/**
 * Push module. The registration id (a UUID made at the first registration) is kept in the
 * preferences file "gcm_module", key "registration_id". GCMIntentService hands it what arrives:
 * onRegistered, onUnregistered, onMessage.
 */
public class NotificationModule {

	private static final String TAG = "lantaza-toolbox: NotificationModule";
	/** Broadcast to this app on each push received, with the push extras. */
	public static final String NEW_NOTIFICATION_ACTION = "es.lantaza.android.lib.toolbox.gcm.NEW_NOTIFICATION";
	/** Boolean extra that marks an intent opened from a push notification. */
	public static final String EXTRA_FROM_NOTIFICATION = "es.lantaza.android.lib.toolbox.gcm.FROM_NOTIFICATION";
	/** Id of the push notification when pushes do not each get their own. */
	private static final int PUSH_NOTIFICATION_ID = 900;

	/** The application context, set by getInstance. */
	public static Context APPLICATION_CONTEXT = null;

	private static GCMIntentService.OnRegistrationCallback onRegistration;
	private static CustomNotificationReceiver.OnAckCallback onOpen;
	private static GCMIntentService.OnUnregistrationCallback onUnregistration;
	private static GCMIntentService.OnNewNotificationCallback onReceived;
	private static boolean multipleNotifications, sound;
	private static String channel, color, notificationTitle;
	private static Class<?> notificationActivity;

	private final String senderId;

	private NotificationModule(String senderId) {
		this.senderId = senderId;
	}

	/**
	 * @param groupNotificationsKey	the notification channel of the pushes
	 * @param color					colour of the notification, as "#RRGGBB"
	 * @param sound					whether a push notification plays the default sound
	 */
	public static NotificationModule getInstance(Context context, EnvironmentType environment, String senderId,
			GCMIntentService.OnRegistrationCallback registrationCallback,
			CustomNotificationReceiver.OnAckCallback openCallback,
			GCMIntentService.OnUnregistrationCallback unregistrationCallback,
			GCMIntentService.OnNewNotificationCallback receivedCallback,
			boolean multipleNotifications, String groupNotificationsKey, String color, boolean sound) {
		APPLICATION_CONTEXT = context.getApplicationContext();
		onRegistration = registrationCallback;
		onOpen = openCallback;
		onUnregistration = unregistrationCallback;
		onReceived = receivedCallback;
		NotificationModule.multipleNotifications = multipleNotifications;
		NotificationModule.channel = groupNotificationsKey;
		NotificationModule.color = color;
		NotificationModule.sound = sound;
		Log.d(TAG, "Push module for sender " + senderId + " (" + environment + ").");
		return new NotificationModule(senderId);
	}

	/** The registration id kept on the device, "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("registration_id", "");
	}

	/**
	 * Registers the device when it has no registration id yet. Push notifications show
	 * notificationTitle and open activity.
	 */
	public void gcmRegisterDevice(Context context, String notificationTitle, Class<?> activity) throws GCMException {
		if (senderId == null || senderId.length() == 0) throw new GCMException("No GCM sender id.");
		NotificationModule.notificationTitle = notificationTitle;
		notificationActivity = activity;
		if (getRegistrationId(context).length() == 0) onRegistered(context, UUID.randomUUID().toString());
	}

	/** Runs the open callback when intent was opened from a push notification (once per intent). */
	public void gcmCheckForNotificationReceival(Context context, Intent intent) {
		if (intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
			Bundle extras = intent.getExtras(); // a copy
			extras.remove(EXTRA_FROM_NOTIFICATION);
			intent.removeExtra(EXTRA_FROM_NOTIFICATION);
			onOpen.run(context, extras);
		}
	}

	/** Keeps the registration id and runs the registration callback. */
	public static void onRegistered(Context context, String registrationId) {
		prefs(context).edit().putString("registration_id", registrationId).apply();
		Log.i(TAG, "Registered: " + registrationId);
		Bundle extras = new Bundle();
		extras.putString("registration_id", registrationId);
		if (onRegistration != null) onRegistration.run(context, extras);
	}

	/** Forgets the registration id and runs the unregistration callback. */
	public static void onUnregistered(Context context) {
		prefs(context).edit().remove("registration_id").apply();
		Log.i(TAG, "Unregistered.");
		if (onUnregistration != null) onUnregistration.run(context, new Bundle());
	}

	/**
	 * A push: runs the received callback, broadcasts NEW_NOTIFICATION_ACTION and posts a notification
	 * (text: the "message" extra) that opens the registered activity with the push extras.
	 */
	public static void onMessage(Context context, Bundle extras) {
		if (onReceived != null) onReceived.run(context, extras);
		context.sendBroadcast(new Intent(NEW_NOTIFICATION_ACTION).setPackage(context.getPackageName()).putExtras(extras));
		if (notificationActivity == null) return; // not registered in this process: nothing to open
		Bundle open = new Bundle(extras);
		open.putBoolean(EXTRA_FROM_NOTIFICATION, true);
		String message = extras.getString("message");
		ToolBox.notification_create(context, sound, null, false, false, channel, null,
				notificationTitle, message, message, null, null, null, null, null, null, null,
				color, notificationActivity, open, false, null, null, null, null, null,
				multipleNotifications ? null : PUSH_NOTIFICATION_ID, null, null, null, null, true);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("gcm_module", Context.MODE_PRIVATE);
	}
}
