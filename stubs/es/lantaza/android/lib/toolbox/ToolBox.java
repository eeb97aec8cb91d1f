/* Stand-in for the maker's toolbox library (es.lantaza.android.lib.toolbox.ToolBox): a small working
 * replacement written from its callers in src/main/java, doing the work on Android's own APIs. */
package es.lantaza.android.lib.toolbox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Static helpers: preferences, location, permissions, dialogs, web view, device, network and notifications.
 */
public class ToolBox {

	private static final String TAG = "lantaza-toolbox: ToolBox";
	/** Extra put in the intent a notification opens. */
	private static final String NOTIFICATION_FLAG = "ToolBox-Notification-Flag";
	/** Request code of the location settings screen opened by dialog_showGPSDisabledAlert. */
	private static final int GPS_SETTINGS_REQUEST = 105;

	public static boolean LOG_ENABLE = false;
	/** Time of the last back press shown by backPressedAction; 0 means none. */
	public static long mBackPressed = 0;

	/** Permission sets: keys are the permissions, values a short label. */
	public static final Map<String, String> PERMISSION_LOCATION = new LinkedHashMap<String, String>();
	public static final Map<String, String> PERMISSION_CAMERA = new LinkedHashMap<String, String>();
	static {
		PERMISSION_LOCATION.put(android.Manifest.permission.ACCESS_FINE_LOCATION, "Location");
		PERMISSION_LOCATION.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, "Location");
		PERMISSION_CAMERA.put(android.Manifest.permission.CAMERA, "Camera");
	}

	private static int sNextId = 1000;

	public enum TOAST_TYPE { INFO, ERROR }
	public enum EXIT_CONFIRMATION_STYLE { NONE, BACK_PRESS, DIALOG }
	public enum PermissionResult { GRANTED, DENIED, DENIED_NEVER_ASK_AGAIN }
	public enum LOCATION_INFO_TYPE { COUNTRY, COUNTRY_CODE, CITY, ADDRESS, POSTAL_CODE }
	/** NONE: not connected; UNKNOWN: connected by another kind of network. */
	public enum NETWORK_TYPE { WiFi, _4G, _3G, _2G, UNKNOWN, NONE }
	public enum NOTIFICATION_STYLE { NORMAL_STYLE }
	public enum NOTIFICATION_PROGRESSBAR_STYLE { NONE }
	public enum NOTIFICATION_ACTION_TARGET_TYPE { RECEIVER }

	public enum NOTIFICATION_PRIORITY {
		DEFAULT(NotificationCompat.PRIORITY_DEFAULT);
		final int value;
		NOTIFICATION_PRIORITY(int v) { value = v; }
	}

	public enum NOTIFICATION_LOCK_SCREEN_PRIVACY {
		PRIVATE(NotificationCompat.VISIBILITY_PRIVATE);
		final int value;
		NOTIFICATION_LOCK_SCREEN_PRIVACY(int v) { value = v; }
	}

	public enum ApiLevel {
		LEVEL_12(12), LEVEL_16(16), LEVEL_17(17), LEVEL_18(18), LEVEL_19(19), LEVEL_21(21);
		private final int value;
		ApiLevel(int v) { value = v; }
		public int getValue() { return value; }
	}

	/** Address information of a point, from the Geocoder. */
	public static class LocationInfo {
		private final String country, countryCode, city, address, postalCode;

		LocationInfo(Address a) {
			country = a.getCountryName();
			countryCode = a.getCountryCode();
			city = a.getLocality();
			address = a.getAddressLine(0);
			postalCode = a.getPostalCode();
		}

		public String getCountry() { return country; }
		public String getCountryCode() { return countryCode; }
		public String getCity() { return city; }
		public String getAddress() { return address; }
		public String getPostalCode() { return postalCode; }
	}

	private static synchronized int nextId() {
		return sNextId++;
	}

	// PREFERENCES ---------------------------------------------------------------------------------

	/** Saves value under key as the given type (Double as its long bits); a null value removes the key. */
	public static void prefs_savePreference(Context ctx, String file, String key, Class<?> type, Object value) {
		SharedPreferences.Editor e = ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		if (value == null) e.remove(key);
		else if (type == Boolean.class) e.putBoolean(key, (Boolean) value);
		else if (type == Integer.class) e.putInt(key, (Integer) value);
		else if (type == Long.class) e.putLong(key, (Long) value);
		else if (type == Float.class) e.putFloat(key, (Float) value);
		else if (type == Double.class) e.putLong(key, Double.doubleToRawLongBits((Double) value));
		else e.putString(key, value.toString());
		e.commit();
	}

	/** Reads key as the given type: a missing Boolean reads false, any other missing type null. */
	public static Object prefs_readPreference(Context ctx, String file, String key, Class<?> type) {
		SharedPreferences p = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
		if (type == Boolean.class) return p.getBoolean(key, false);
		if (!p.contains(key)) return null;
		if (type == Integer.class) return p.getInt(key, 0);
		if (type == Long.class) return p.getLong(key, 0);
		if (type == Float.class) return p.getFloat(key, 0);
		if (type == Double.class) return Double.longBitsToDouble(p.getLong(key, 0));
		return p.getString(key, null);
	}

	public static boolean prefs_existsPref(Context ctx, String file, String key) {
		return ctx.getSharedPreferences(file, Context.MODE_PRIVATE).contains(key);
	}

	// LOCATION ------------------------------------------------------------------------------------

	/** Great-circle distance in metres (Haversine). */
	public static double location_distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Address of the point from the Geocoder, or null when there is none. */
	@SuppressWarnings("deprecation")
	public static LocationInfo location_addressInfo(Context ctx, double lat, double lng) {
		try {
			List<Address> l = new Geocoder(ctx, Locale.getDefault()).getFromLocation(lat, lng, 1);
			return (l == null || l.isEmpty()) ? null : new LocationInfo(l.get(0));
		} catch (IOException e) {
			Log.w(TAG, "Geocoder failed [" + e.getMessage() + "].");
			return null;
		}
	}

	/** One field of the point's address, or null. */
	public static String location_addressInfo(Context ctx, LOCATION_INFO_TYPE type, double lat, double lng) {
		LocationInfo i = location_addressInfo(ctx, lat, lng);
		if (i == null) return null;
		switch (type) {
			case COUNTRY: return i.getCountry();
			case COUNTRY_CODE: return i.getCountryCode();
			case CITY: return i.getCity();
			case ADDRESS: return i.getAddress();
			default: return i.getPostalCode();
		}
	}

	public static Location location_getLastKnownLocation(Context ctx, String provider) {
		return ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(provider);
	}

	/** True when the GPS or the network provider is enabled. */
	public static boolean location_checkAvalibility(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** True when location is switched on in the system settings. */
	public static boolean isLocationEnabled(Context ctx) {
		return ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
	}

	// PERMISSIONS ---------------------------------------------------------------------------------

	public static boolean permission_areGranted(Context ctx, Collection<String> permissions) {
		for (String p : permissions) {
			if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	/**
	 * Asks for the permissions with requestCode; with explain, an explanation dialog comes first
	 * (ok asks, deny just closes). The answer arrives at the activity's onRequestPermissionsResult.
	 */
	public static void permission_askFor(final Activity act, Map<String, String> permissions, final int requestCode,
			String title, String okText, String denyText, String explanation, boolean explain) {
		final String[] perms = permissions.keySet().toArray(new String[0]);
		if (!explain) {
			act.requestPermissions(perms, requestCode);
			return;
		}
		new AlertDialog.Builder(act).setTitle(title).setMessage(explanation).setCancelable(false)
			.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int w) {
					act.requestPermissions(perms, requestCode);
				}
			})
			.setNegativeButton(denyText, null).show();
	}

	/** GRANTED when all are granted; a denied one the system will not ask again for gives DENIED_NEVER_ASK_AGAIN. */
	public static PermissionResult permission_checkAskPermissionsresult(Activity act, String[] permissions, int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) return PermissionResult.DENIED;
		PermissionResult res = PermissionResult.GRANTED;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
			if (!act.shouldShowRequestPermissionRationale(permissions[i])) return PermissionResult.DENIED_NEVER_ASK_AGAIN;
			res = PermissionResult.DENIED;
		}
		return res;
	}

	public static boolean permission_isPermissionInList(String[] permissions, String permission) {
		return permissions != null && Arrays.asList(permissions).contains(permission);
	}

	// DIALOGS AND UI ------------------------------------------------------------------------------

	/** Shows a toast (long or short, optionally centred); the type sets the log level. */
	public static void dialog_showToastAlert(Context ctx, String msg, boolean longDuration, boolean centered, TOAST_TYPE type) {
		Toast t = Toast.makeText(ctx, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if (centered) t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
		if (LOG_ENABLE) Log.println(type == TOAST_TYPE.ERROR ? Log.ERROR : Log.INFO, TAG, msg);
	}

	private static DialogInterface.OnClickListener runs(final Runnable r) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				if (r != null) r.run();
			}
		};
	}

	/** Dialog with up to three buttons, each running its Runnable; a button with null text is absent. */
	public static void dialog_showCustomActionsDialog(Context ctx, String title, String message,
			String posText, Runnable posAction, String negText, Runnable negAction, String neuText, Runnable neuAction) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message);
		if (posText != null) b.setPositiveButton(posText, runs(posAction));
		if (negText != null) b.setNegativeButton(negText, runs(negAction));
		if (neuText != null) b.setNeutralButton(neuText, runs(neuAction));
		b.show();
	}

	public static void dialog_showGPSDisabledAlert(Activity act, String message, String yesText, String noText) {
		dialog_showGPSDisabledAlert(act, message, yesText, null, noText, null);
	}

	/** Asks to enable location: yes opens the location settings for result 105, then runs yesAction. */
	public static void dialog_showGPSDisabledAlert(final Activity act, String message, String yesText, final Runnable yesAction,
			String noText, Runnable noAction) {
		new AlertDialog.Builder(act).setMessage(message).setCancelable(false)
			.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int w) {
					act.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_SETTINGS_REQUEST);
					if (yesAction != null) yesAction.run();
				}
			})
			.setNegativeButton(noText, runs(noAction)).show();
	}

	/** Exit confirmation: yes finishes the activity. */
	public static void dialog_showExitConfirmationDialog(final Activity act, int title, int message, int yesText, int noText,
			boolean cancelable) {
		new AlertDialog.Builder(act).setTitle(title).setMessage(message).setCancelable(cancelable)
			.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int w) {
					act.finish();
				}
			})
			.setNegativeButton(noText, null).show();
	}

	/** First press shows msg; a second press within interval ms finishes the activity. */
	public static void backPressedAction(Activity act, long interval, String msg, boolean longDuration, TOAST_TYPE type) {
		long now = System.currentTimeMillis();
		if (mBackPressed != 0 && mBackPressed + interval > now) {
			mBackPressed = 0;
			act.finish();
		} else {
			dialog_showToastAlert(act, msg, longDuration, false, type);
			mBackPressed = now;
		}
	}

	/** Starts the intent with the two transition animations, on the UI thread. */
	public static void animation_applyAnimationToActivityLoad(final Activity act, final Intent intent, final int enterAnim,
			final int exitAnim) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				act.startActivity(intent);
				act.overridePendingTransition(enterAnim, exitAnim);
			}
		});
	}

	/** Runs a "javascript:" URL in the web view; post: from another thread, through the web view's queue. */
	public static void webview_runJavascript(final WebView wv, final String js, boolean post, final ValueCallback<String> result) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// evaluateJavascript leaves the page's URL as it is, as a "javascript:" load does on a device.
				wv.evaluateJavascript(js.replaceFirst("^javascript:", ""), result);
			}
		};
		if (post) wv.post(r);
		else r.run();
	}

	/** Removes all web view cookies (ctx is only needed before API 21). */
	public static void webview_destroyAllCookies(Context ctx, ValueCallback<Boolean> done) {
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookies(done);
		cm.flush();
	}

	public static void statusBarClose(Context ctx) {
		ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	/** Runs r on the UI thread (of the activity when given). */
	public static void application_runOnUIThread(Activity act, Runnable r) {
		if (act != null) act.runOnUiThread(r);
		else new Handler(Looper.getMainLooper()).post(r);
	}

	// DEVICE, APPLICATION, NETWORK, MEDIA ---------------------------------------------------------

	public static int device_getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean device_hasAPILevel(ApiLevel level) {
		return Build.VERSION.SDK_INT >= level.getValue();
	}

	public static String device_getId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings("deprecation")
	public static void device_vibrate(Context ctx, long millis) {
		((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
	}

	public static String application_packageName(Context ctx) {
		return ctx.getPackageName();
	}

	public static String application_getVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static int application_getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** The application label of the package, or null. */
	public static String application_nameInfo(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		try {
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo activeNetwork(Context ctx) {
		return ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	@SuppressWarnings("deprecation")
	public static boolean net_isNetworkAvailable(Context ctx) {
		NetworkInfo ni = activeNetwork(ctx);
		return ni != null && ni.isConnected();
	}

	/** Kind of the active network (5G counts as _4G). */
	@SuppressWarnings("deprecation")
	public static NETWORK_TYPE net_getNetworkType(Context ctx) {
		NetworkInfo ni = activeNetwork(ctx);
		if (ni == null || !ni.isConnected()) return NETWORK_TYPE.NONE;
		if (ni.getType() == ConnectivityManager.TYPE_WIFI) return NETWORK_TYPE.WiFi;
		if (ni.getType() != ConnectivityManager.TYPE_MOBILE) return NETWORK_TYPE.UNKNOWN;
		switch (ni.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_LTE: case TelephonyManager.NETWORK_TYPE_NR:
				return NETWORK_TYPE._4G;
			case TelephonyManager.NETWORK_TYPE_UMTS: case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A: case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA: case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA: case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD: case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return NETWORK_TYPE._3G;
			case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA: case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN: case TelephonyManager.NETWORK_TYPE_GSM:
				return NETWORK_TYPE._2G;
			default:
				return NETWORK_TYPE.UNKNOWN;
		}
	}

	/** Query parameters of the intent's data URI, each with all its values. */
	public static Map<String, List<String>> intent_getURIParameters(Intent intent) {
		Map<String, List<String>> res = new LinkedHashMap<String, List<String>>();
		Uri uri = intent.getData();
		if (uri != null) {
			for (String name : uri.getQueryParameterNames()) {
				res.put(name, new ArrayList<String>(uri.getQueryParameters(name)));
			}
		}
		return res;
	}

	public static Intent market_getMarketAppIntent(String packageName) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	/** Frees a player once its sound has played. */
	private static final MediaPlayer.OnCompletionListener RELEASE_WHEN_DONE = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer m) {
			m.release();
		}
	};

	/** Plays a raw resource sound once. */
	public static void media_soundPlay(Context ctx, int rawId) {
		MediaPlayer mp = MediaPlayer.create(ctx, rawId);
		if (mp == null) return;
		mp.setOnCompletionListener(RELEASE_WHEN_DONE);
		mp.start();
	}

	/** Plays a sound file of the assets folder once. */
	public static void media_soundPlayFromAssetFolder(Context ctx, String fileName) {
		MediaPlayer mp = new MediaPlayer();
		try {
			AssetFileDescriptor afd = ctx.getAssets().openFd(fileName);
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.prepare();
			mp.setOnCompletionListener(RELEASE_WHEN_DONE);
			mp.start();
		} catch (IOException e) {
			mp.release();
			Log.w(TAG, "Sound " + fileName + " not played [" + e.getMessage() + "].");
		}
	}

	public static void enableStrictMode(boolean enable) {
		if (!enable) return;
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}

	public static void logging_enableDebug(boolean enable) {
		LOG_ENABLE = enable;
	}

	// NOTIFICATIONS -------------------------------------------------------------------------------

	/**
	 * Posts a notification (on channel "channel") that opens activity with the extras, action and
	 * NOTIFICATION_FLAG=1, carrying the given actions. Only NORMAL_STYLE and no progress bar exist,
	 * so the big-style and progress arguments go unused. largeIcon: a drawable id as text.
	 * smallIcon null: the app's launcher icon. notificationId null: a fresh one.
	 */
	public static void notification_create(Context ctx, boolean sound, Integer soundRawId, boolean vibrate, boolean lights,
			String channel, String action, String title, String message, String ticker, String contentInfo,
			String bigTitle, String bigContent, String bigSummary, String bigImage, String inboxContent,
			String inboxLineSeparator, String color, Class<?> activity, Bundle extras, boolean wakeUp,
			NOTIFICATION_PRIORITY priority, NOTIFICATION_STYLE style, NOTIFICATION_LOCK_SCREEN_PRIVACY privacy,
			String largeIcon, Integer smallIcon, Integer notificationId, NOTIFICATION_PROGRESSBAR_STYLE progressStyle,
			Integer progress, Integer progressMax, List<NotificationCompat.Action> actions, boolean autoCancel) {
		Intent i = new Intent(ctx, activity).setAction(action)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (extras != null) i.putExtras(extras);
		i.putExtra(NOTIFICATION_FLAG, 1);
		PendingIntent pi = PendingIntent.getActivity(ctx, nextId(), i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		int icon = smallIcon != null ? smallIcon : ctx.getApplicationInfo().icon;
		NotificationCompat.Builder b = new NotificationCompat.Builder(ctx)
				.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(title).setContentText(message).setTicker(ticker).setContentInfo(contentInfo)
				.setContentIntent(pi).setAutoCancel(autoCancel);
		if (priority != null) b.setPriority(priority.value);
		if (privacy != null) b.setVisibility(privacy.value);
		if (color != null) b.setColor(Color.parseColor(color));
		if (largeIcon != null && TextUtils.isDigitsOnly(largeIcon))
			b.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), Integer.parseInt(largeIcon)));
		int defaults = (vibrate ? Notification.DEFAULT_VIBRATE : 0) | (lights ? Notification.DEFAULT_LIGHTS : 0);
		if (sound && soundRawId != null) b.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundRawId));
		else if (sound) defaults |= Notification.DEFAULT_SOUND;
		b.setDefaults(defaults);
		if (actions != null) {
			for (NotificationCompat.Action a : actions) b.addAction(a);
		}
		Notification n = b.build();

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) { // API 26+ posts only on a channel, which this support library can't set
			nm.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
			n = Notification.Builder.recoverBuilder(ctx, n).setChannelId(channel).build();
		}
		if (wakeUp) {
			@SuppressWarnings("deprecation")
			int wl = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
			((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(wl, "ToolBox:notification").acquire(3000);
		}
		nm.notify(notificationId != null ? notificationId : nextId(), n);
	}

	/**
	 * Notification button whose PendingIntent broadcasts action to the receiver class, with the extras
	 * and the notification id under idKey.
	 */
	public static NotificationCompat.Action notification_createActionButton(Context ctx, NOTIFICATION_ACTION_TARGET_TYPE target,
			String action, Class<?> receiver, String idKey, Integer notificationId, int icon, String title, Bundle extras) {
		Intent i = new Intent(ctx, receiver).setAction(action);
		if (extras != null) i.putExtras(extras);
		if (notificationId != null) i.putExtra(idKey, notificationId.intValue());
		// Own request code per button: buttons with the same action must not share (and overwrite) extras.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, nextId(), i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Action(icon, title, pi);
	}

	public static void notification_cancel(Context ctx, int notificationId) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	}
}
