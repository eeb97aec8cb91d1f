/*
 * Drives the app's manifest receivers and its bound messenger service inside the Robolectric
 * application. Each test sends a real broadcast through send(), then checks one of four things:
 * the static ApplicationBase flags, a stored preference, lines logged under the tag "BaseGenApp",
 * or the next service the shadow application recorded as started. The ApplicationBase flags are
 * process-wide statics, so each test sets the flags it depends on before broadcasting. The
 * bodiless while loops empty the started-service queue, so the next read sees only what the
 * following broadcast started.
 */
package es.lantaza.base.genapp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import es.lantaza.android.lib.toolbox.location.service.LocationService;
import es.lantaza.base.genapp.AppTest;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.service.MyMessengerService;
import es.lantaza.base.genapp.service.SimpleWakefulService;
import es.lantaza.base.genapp.service.messenger.incoming.MyMessengerIncomingHandler;
import es.lantaza.base.genapp.service.proximity.LocationProximityService;

/**
 * Jobs 10-13: broadcasts to the manifest's receivers (location/proximity flags, providers changed,
 * network status, ACTION_1 wakeful work) and the bound messenger service.
 */
public class ReceiversTest extends AppTest {

	/**
	 * The single application instance that both sends the broadcasts and answers the shadow
	 * queries, so what a receiver starts is recorded where nextStarted() looks.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The intent carries no component and no extras, so it reaches every receiver registered for
	 * the action. idle() is called before returning, so callers can assert right after the send.
	 */
	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	/**
	 * Compares the whole message for equality, under one tag only. It answers true however many
	 * times the line was logged, which is why the ACTION_1 test counts the lines itself.
	 */
	private static boolean logged(String msg) {
		return ShadowLog.getLogsForTag("BaseGenApp").stream().anyMatch(l -> l.msg.equals(msg));
	}

	/**
	 * Robolectric's getNextStartedService removes the oldest recorded start and returns it, or
	 * null once none is left; that is why the drain loops end.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedService();
	}

	/** Job 10: GPS on/off and services up/down set the ApplicationBase flags; a shutdown clears the location. */
	@Test
	public void locationBroadcastsSetTheFlags() {
		// Three separate broadcasts each set one of the three flags, and all three must be true
		// together.
		send(LocationProximityService.ACTION_LOCATION_GPS_ENABLED);
		send(LocationService.ACTION_LOCATION_SERVICE_STARTED);
		send(LocationProximityService.ACTION_LOCATION_SERVICE_STARTED);
		assertTrue(ApplicationBase.isGPSProviderEnabled && ApplicationBase.locationServiceEnabled
				&& ApplicationBase.locationProximityServiceEnabled);
		// The GPS-disabled broadcast clears only the GPS flag; the service flags keep their
		// values.
		send(LocationProximityService.ACTION_LOCATION_GPS_DISABLED);
		assertFalse(ApplicationBase.isGPSProviderEnabled);

		// The GPS flag and a location are set first so that clearing them is visible. The
		// LocationService shutdown must clear its own flag, the GPS flag and the location, while
		// the proximity flag stays true.
		ApplicationBase.isGPSProviderEnabled = true;
		ApplicationBase.location = new ApplicationBase.LocationInfo(new Bundle());
		send(LocationService.ACTION_LOCATION_SERVICE_SHUTDOWN);
		assertFalse(ApplicationBase.locationServiceEnabled || ApplicationBase.isGPSProviderEnabled);
		assertNull(ApplicationBase.location);
		assertTrue(ApplicationBase.locationProximityServiceEnabled);

		// Set again so the proximity shutdown is shown to clear both service flags, not only its
		// own.
		ApplicationBase.locationServiceEnabled = true;
		send(LocationProximityService.ACTION_LOCATION_SERVICE_SHUTDOWN);
		assertFalse(ApplicationBase.locationProximityServiceEnabled || ApplicationBase.locationServiceEnabled);
	}

	/** Job 10: providers changed with a provider on restarts the proximity service with its parameters. */
	@Test
	public void providersOnRestartProximityService() {
		// Both are preconditions of the restart; the next test takes them away one at a time.
		ApplicationBase.enableLocationProximityService = true;
		ApplicationBase.permissionsLocationGranted = true;
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		while (nextStarted() != null) ;
		// The queue was emptied just above, so the intent read next is the one this broadcast
		// caused.
		send(LocationManager.PROVIDERS_CHANGED_ACTION);
		Intent started = nextStarted();
		assertEquals(LocationProximityService.class.getName(), started.getComponent().getClassName());
		// The extra must equal ApplicationBase.LOCATION_UPDATE_MIN_DISTANCE; the default of -1
		// makes a missing extra fail.
		assertEquals(ApplicationBase.LOCATION_UPDATE_MIN_DISTANCE, started.getIntExtra("LOCATION_PROXIMITY_UPDATE_MIN_DISTANCE", -1));
		// A restart from a provider change is not a boot start, so the booted flag must be absent.
		assertFalse(started.hasExtra("LOCATION_PROXIMITY_DEVICE_BOOTED"));
	}

	/** The restart needs a provider on, the location permission, and the user not having disabled alerts. */
	@Test
	public void providersChangedRestartConditions() {
		// Three cases follow, and each lacks exactly one condition.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ApplicationBase.permissionsLocationGranted = true;
		while (nextStarted() != null) ;
		send(LocationManager.PROVIDERS_CHANGED_ACTION);
		assertNull("both providers off", nextStarted());

		// The network provider alone would be enough; this time the permission is what is missing.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ApplicationBase.permissionsLocationGranted = false;
		while (nextStarted() != null) ;
		send(LocationManager.PROVIDERS_CHANGED_ACTION);
		assertNull("no permission", nextStarted());

		// No drain is needed here, because the nextStarted() call just above already found the
		// queue empty.
		ApplicationBase.permissionsLocationGranted = true;
		app.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(Constants.PREF_KEY__LOCATION_ALERTS_DISABLED, true).commit();
		send(LocationManager.PROVIDERS_CHANGED_ACTION);
		assertNull("alerts disabled by the user", nextStarted());
	}

	/** Job 11: connectivity change -> NetworkChangeReceiver -> NetworkStatusReceiver -> stored status; one connected type is enough, an available radio is not. */
	@Test
	public void connectivityChangeStoresNetworkStatus() {
		// Both radios are disconnected. status(true) uses true as the default, so assertFalse only
		// passes if the receivers actually wrote false.
		network(false, false);
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		assertFalse(status(true));
		// Only mobile is connected, and one connected type is enough. The default is now false, so
		// a true can only come from a write.
		network(false, true);
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(status(false));
	}

	/**
	 * Reads "pref_key__network_status" from "app_prefs_general". Callers pass as the default the
	 * opposite of what they expect, so a missing write fails the check.
	 */
	private boolean status(boolean unset) {
		return app.getSharedPreferences("app_prefs_general", Context.MODE_PRIVATE).getBoolean("pref_key__network_status", unset);
	}

	/**
	 * Installs NetworkInfo for WIFI and MOBILE, each marked available (the fourth argument, true);
	 * only the fifth argument, the connected flag, follows the given boolean.
	 */
	private void network(boolean wifi, boolean mobile) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
		boolean[] up = {wifi, mobile};
		for (int i = 0; i < 2; i++) {
			cm.setNetworkInfo(types[i], ShadowNetworkInfo.newInstance(up[i] ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, types[i], 0, true, up[i]));
		}
	}

	/** Job 12: ACTION_1 reaches both receivers; the wakeful service runs and releases the wake lock. */
	@Test
	public void action1RunsWakefulServiceAndReleasesWakeLock() {
		// debugMode is switched on for the broadcast, and the log count below is taken under it.
		ApplicationBase.debugMode = true;
		while (nextStarted() != null) ;
		send(SimpleWakefulReceiver.ACTION_1);
		// The count must be exactly 2, one line from each receiver of ACTION_1; logged() could not
		// tell one line from two.
		assertEquals("both receivers", 2, ShadowLog.getLogsForTag("BaseGenApp").stream()
				.filter(l -> l.msg.equals("Application receiver.")).count());
		Intent started = nextStarted();
		assertEquals(SimpleWakefulService.class.getName(), started.getComponent().getClassName());
		// The latest wake lock is the one taken when the wakeful start was made. It must still be
		// held until the service handles the intent.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// Runs the service synchronously on the very intent that was started; finishing that work
		// has to release the same lock.
		Robolectric.buildIntentService(SimpleWakefulService.class, started).create().handleIntent();
		assertFalse(lock.isHeld());
	}

	/** Job 13: a bound client's MSG_EVT_HI and an unknown code both reach MyMessengerIncomingHandler. */
	@Test
	public void messengerHandlesHiAndUnknownCodes() throws Exception {
		// onBind hands back the service's binder, and wrapping it in a Messenger gives the test
		// the same channel a bound client uses.
		MyMessengerService service = Robolectric.buildService(MyMessengerService.class).create().get();
		Messenger messenger = new Messenger(service.onBind(new Intent(app, MyMessengerService.class)));
		messenger.send(Message.obtain(null, MyMessengerIncomingHandler.MSG_EVT_HI));
		// 7 is not a code the handler recognises, so it must reach the unrecognised-message
		// branch, which logs it as "[7]".
		messenger.send(Message.obtain(null, 7));
		// The messages are only queued by send(); idle() comes before the log checks.
		idle();
		assertTrue(logged("Messenger received: Hi!!"));
		assertTrue(logged("Messenger unrecognized received message: [7]."));
	}
}
