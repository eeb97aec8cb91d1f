/*
 * Runs the proximity alert path under Robolectric, with a geocoder shadow that answers Madrid, and
 * checks what StubServer recorded as item requests and alert reports. setUp() sets the local time
 * to 12:30 by installing a made-up default time zone, which tearDown() restores. It also puts the
 * app in the background and stores API settings with a minimum of 3 items. One test runs the whole
 * chain from a simulated fix; the others give LocationChangeWakefulService a prepared intent
 * through handle().
 */
package es.lantaza.base.genapp.receiver.proximity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static es.lantaza.base.genapp.external.ProximityExternalApiTask.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import es.lantaza.base.genapp.AppTest;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.R;
import es.lantaza.base.genapp.service.LocationChangeWakefulService;
import es.lantaza.base.genapp.service.proximity.LocationProximityService;
import es.lantaza.base.genapp.sqllite.SQLite;
import stubserver.StubServer;

/**
 * Job 8 end to end (fix -> LocationProximityService -> receiver -> LocationChangeWakefulService ->
 * proximity API stand-in -> notification and alert log) and its rules: the receiver's commercial hours,
 * the item count threshold, a reply without results_current_count, a missing location extra.
 */
@Config(shadows = AppTest.ShadowMadridGeocoder.class)
public class ProximityAlertTest extends AppTest {

	/**
	 * These coordinates appear in fix() and are checked again in the request's location parameter
	 * and in the alert report.
	 */
	private static final double LAT = 40.4168, LNG = -3.7038;
	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// 12:30 falls inside the 9:00 to 22:59 window in which the receiver forwards fixes.
		atLocalHour(12);
		// An alert is only posted while the app is in the background;
		// alertsOnlyAboveMinimumItemsAndInBackground switches this to true to show it.
		ApplicationBase.appIsForeground = false;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-8");
		// A minimum of 3 sits below the 5 items the radius holds, so the default settings lead to
		// an alert.
		apiPrefs("genapp-proximity-token", 3);
		notifications = shadowOf(app.getSystemService(NotificationManager.class));
	}

	@After
	public void tearDown() throws Exception {
		TimeZone.setDefault(zone);
	}

	@Test
	public void fixNearOffersAlertsInBackground() throws Exception {
		ApplicationBase.enableLocationProximityService = true;
		ApplicationBase.enableSQLite = true;
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		((ApplicationBase) app).startProximityLocationService();
		Intent start = startedService(LocationProximityService.class);
		Robolectric.buildService(LocationProximityService.class, start).create().startCommand(0, 1);
		Location fix = fix();
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The simulated fix goes to the listener the running service registered. After idle(), the
		// service's broadcast has reached the receiver, and the receiver has started
		// LocationChangeWakefulService.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		idle();
		handle(startedService(LocationChangeWakefulService.class));

		// Waits until notification 88 is posted and exactly one alert report is recorded, then
		// checks the request, the notification and the report.
		assertTrue(waitFor(() -> notifications.getNotification(88) != null && StubServer.alerts().size() == 1));
		// The token must be in the path, the location given as lat,lng (dots escaped in the
		// regex), and the radius must be 1200 from apiPrefs(). The request itself is the failure
		// message.
		assertTrue(StubServer.requests().get(0), StubServer.requests().get(0).matches(
				"GET /items/v0/genapp-proximity-token\\?.*location=40\\.4168,-3\\.7038&radius=1200"));
		Notification n = notifications.getNotification(88);
		assertEquals(app.getString(R.string.offers_location_alert), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.offers_location_alert_configure), n.actions[0].title.toString());
		// The content intent must carry the geocoded city and the open flag set to 1.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("Madrid", open.getStringExtra(LocationProximityService.LOCATION_CITY_KEY));
		assertEquals(1, open.getIntExtra(ACTION_OPEN_SMARTCOUPONING, 0));
		Map<String, String> alert = StubServer.alerts().get(0);
		assertEquals("https", alert.get("scheme"));
		// "5" matches the item count that apiPrefs() documents for this radius.
		assertEquals("5", alert.get("proximity"));
		assertEquals("40.4168", alert.get("lat"));
		// enableSQLite is on, so the fix must also be stored as the last location.
		assertEquals(LAT, SQLite.getInstance(app).getDBHelper().getLastLocation().lat, 1e-9);
	}

	@Test
	public void receiverForwardsFixesFrom9To2259Only() {
		// Each hour is used at :30, so 8:30 and 23:30 fall outside the window and 9:30 and 22:30
		// inside it.
		int[] hours = {8, 9, 22, 23};
		boolean[] forwarded = {false, true, true, false};
		for (int i = 0; i < hours.length; i++) {
			atLocalHour(hours[i]);
			// setPackage limits delivery to this app's receivers; the fix travels in the location
			// extra.
			app.sendBroadcast(new Intent(LocationProximityService.ACTION_LOCATION_CHANGED)
					.setPackage(app.getPackageName()).putExtra(LocationProximityService.LOCATION_KEY, fix()));
			idle();
			// startedService() consumes the queue, so each hour sees only the start caused by its
			// own broadcast.
			assertEquals("hour " + hours[i], forwarded[i], startedService(LocationChangeWakefulService.class) != null);
		}
	}

	@Test
	public void alertsOnlyAboveMinimumItemsAndInBackground() throws Exception {
		// Runs AsyncTask work on the calling thread, so each request completes inside handle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Minimum 5 with 5 items: no alert, so the count must be strictly above the minimum.
		apiPrefs("genapp-proximity-token", 5);
		handle(work());
		// Minimum 4 would allow an alert, but the app is in the foreground.
		apiPrefs("genapp-proximity-token", 4);
		ApplicationBase.appIsForeground = true;
		handle(work());
		// Both runs sent a query; only the alert was held back.
		assertEquals(2, StubServer.requests().size());
		assertTrue(notifications.getAllNotifications().isEmpty());
		assertTrue(StubServer.alerts().isEmpty());

		ApplicationBase.appIsForeground = false;
		// Background with a minimum of 4, so 5 items > 4 and the alert must come.
		handle(work());
		assertTrue(waitFor(() -> notifications.getNotification(88) != null && StubServer.alerts().size() == 1));
	}

	@Test
	public void refusedReplyWithoutCountGivesNoAlert() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With the wrong token the reply has no results_current_count, so even a minimum of 1
		// gives no alert.
		apiPrefs("wrong-token", 1);
		handle(work());
		assertEquals(1, StubServer.requests().size());
		assertTrue(StubServer.requests().get(0).startsWith("GET /items/v0/wrong-token?"));
		assertTrue(notifications.getAllNotifications().isEmpty());
		assertTrue(StubServer.alerts().isEmpty());
	}

	@Test
	public void fixWithoutLocationExtraIsIgnored() throws Exception {
		// The store is enabled, so the empty last location below can only come from the missing
		// location extra.
		ApplicationBase.enableSQLite = true;
		app.sendBroadcast(new Intent(LocationProximityService.ACTION_LOCATION_CHANGED)
				.setPackage(app.getPackageName()).putExtra(LocationProximityService.LOCATION_CITY_KEY, "Madrid"));
		idle();
		// handle() asserts that the receiver still started the service. The service must then
		// store nothing, set no location and send no request.
		handle(startedService(LocationChangeWakefulService.class));
		assertNull(ApplicationBase.location);
		assertNull(SQLite.getInstance(app).getDBHelper().getLastLocation());
		assertTrue(StubServer.requests().isEmpty());
	}

	/** Proximity API settings as the splash's remote config stores them; radius 1200 m holds 5 items. */
	private void apiPrefs(String token, int minItems) {
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the service reads these values
		// on its next run.
		app.getSharedPreferences(PREF_FILE_NAME, 0).edit().putString(PREF_PARAM_API_TOKEN, token)
				.putInt(PREF_PARAM_MIN_ITEMS, minItems).putInt(PREF_PARAM_RADIUS, 1200).commit();
	}

	/** What the receiver hands LocationChangeWakefulService for a fix at Puerta del Sol. */
	private Intent work() {
		// Marks the proximity service as the caller, as the receiver does.
		return new Intent(app, LocationChangeWakefulService.class).putExtra(LocationProximityService.LOCATION_KEY, fix())
				.putExtra(LocationChangeWakefulService.CALLING_SOURCE, LocationChangeWakefulService.CALLING_SOURCE_PROXIMITY_SERVICE);
	}

	private static void handle(Intent work) {
		// Fails the test when no start intent was found.
		assertNotNull(work);
		// handleIntent() runs the service's work synchronously on the test thread; idle() then
		// lets anything it posted run.
		Robolectric.buildIntentService(LocationChangeWakefulService.class, work).create().handleIntent();
		idle();
	}

	private Intent startedService(Class<?> service) {
		// Takes started intents off the queue, dropping those for other services, until one for
		// the class appears; returns null once the queue is empty.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(service.getName())) return i;
		}
		return null;
	}

	private static Location fix() {
		// A network fix with 10 m accuracy, stamped with the current wall-clock time.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LNG);
		l.setAccuracy(10);
		l.setTime(new Date().getTime());
		return l;
	}

	/** Default time zone putting the real clock (which Calendar reads) at hh:30. */
	private static void atLocalHour(int hour) {
		long day = 86400000L;
		// The offset is the target time of day minus the current UTC time of day. Java's % keeps
		// the dividend's sign, so the result lies between minus and plus one day and is then
		// folded into ±12 h. Example, hour 8 at 20:00 UTC: 30,600,000 − 72,000,000 = −41,400,000
		// ms (−11 h 30), already in range. Example, hour 23 at 01:00 UTC: 84,600,000 − 3,600,000 =
		// 81,000,000 ms, above 43,200,000, so a day is subtracted to give −5,400,000 ms (−1 h 30).
		// Aiming at :30 leaves half an hour of slack on either side.
		long offset = ((hour * 60 + 30) * 60000L - new Date().getTime() % day) % day;
		if (offset > day / 2) offset -= day;
		if (offset < -day / 2) offset += day;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}
}
