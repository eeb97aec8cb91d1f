/*
 * Starts LocationProximityService through Robolectric's ServiceController, using intents built by
 * params(). It calls isBetterLocation and onLocationChanged with fixes from fix(), placed
 * multiples of KM north of one point and at multiples of MIN from the fixed epoch T. Location
 * permissions are granted before each test; the last test takes them away again. Accepted changes
 * are counted through the ACTION_LOCATION_CHANGED broadcasts that the shadow application recorded,
 * and the boot test compares those counts before and after a restart.
 */
package es.lantaza.base.genapp.service.proximity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static es.lantaza.base.genapp.service.proximity.LocationProximityService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;


import es.lantaza.base.genapp.AppTest;
import es.lantaza.base.genapp.ApplicationBase;

/**
 * Job 8, LocationProximityService's rules: SIMPLE and COMPLEX better-location rules with the
 * algorithm parsing; parameters and baseline saved by a programmatic start, restored by the boot start.
 */
@Config(shadows = AppTest.ShadowMadridGeocoder.class)
public class LocationProximityServiceTest extends AppTest {

	/**
	 * One degree of latitude spans about 111 km, so KM = 0.009° is about 1 km north, and 0.3 * KM
	 * is about 300 m.
	 */
	private static final double LAT = 40.4168, LNG = -3.7038, KM = 0.009;
	/**
	 * T is a fixed epoch in milliseconds, and MIN is one minute in milliseconds.
	 */
	private static final long T = 1500000000000L, MIN = 60000L;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void grantLocation() {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
	}

	@Test
	public void simpleRuleNeedsDistanceAndTimeIgnoringAccuracy() {
		// a misspelt algorithm falls back to SIMPLE
		LocationProximityService svc = start(params(500, 10 * MIN, "complex")).get();
		// Only upper-case COMPLEX parses; null and unknown names give SIMPLE, so the start above
		// runs under SIMPLE.
		assertEquals(LOCATION_ALGORITHM_TYPE.COMPLEX, svc.getLocationAlgorithmFromString("COMPLEX"));
		assertEquals(LOCATION_ALGORITHM_TYPE.SIMPLE, svc.getLocationAlgorithmFromString(null));
		assertEquals(LOCATION_ALGORITHM_TYPE.SIMPLE, svc.getLocationAlgorithmFromString("FAST"));
		Location base = fix(0, T, 20, LocationManager.NETWORK_PROVIDER);
		// Any fix beats having none.
		assertTrue(svc.isBetterLocation(base, null));
		Location zero = fix(0, T + 60 * MIN, 20, LocationManager.NETWORK_PROVIDER);
		zero.setLatitude(0);
		// A fix at latitude 0, an hour later and thousands of km away, is still refused.
		assertFalse(svc.isBetterLocation(zero, base));
		// SIMPLE refuses a fix from the same place an hour later, so time alone is not enough.
		assertFalse(svc.isBetterLocation(fix(0, T + 60 * MIN, 20, LocationManager.NETWORK_PROVIDER), base));
		// About 300 m is under the 500 m minimum distance.
		assertFalse(svc.isBetterLocation(fix(0.3 * KM, T + 60 * MIN, 20, LocationManager.NETWORK_PROVIDER), base));
		assertFalse(svc.isBetterLocation(fix(KM, T + 9 * MIN, 20, LocationManager.NETWORK_PROVIDER), base));
		assertTrue(svc.isBetterLocation(fix(KM, T + 10 * MIN, 20, LocationManager.NETWORK_PROVIDER), base));
		// An accuracy of 2000 m and the GPS provider leave the SIMPLE decision unchanged.
		assertTrue(svc.isBetterLocation(fix(KM, T + 10 * MIN, 2000, LocationManager.GPS_PROVIDER), base));
	}

	@Test
	public void complexRuleWeighsTimeDistanceAccuracyAndProvider() {
		LocationProximityService svc = start(params(500, 10 * MIN, "COMPLEX")).get();
		String net = LocationManager.NETWORK_PROVIDER;
		Location base = fix(0, T, 20, net);
		assertTrue(svc.isBetterLocation(base, null));
		// COMPLEX accepts the same place 3 minutes later, unlike SIMPLE.
		assertTrue(svc.isBetterLocation(fix(0, T + 3 * MIN, 20, net), base));
		// 1 km is enough after only one minute.
		assertTrue(svc.isBetterLocation(fix(KM, T + MIN, 20, net), base));
		assertFalse(svc.isBetterLocation(fix(0.3 * KM, T + MIN, 20, net), base));
		// Accuracy 20 → 15 is a 5 m gain, which matches the threshold of 5 set in params() and is
		// accepted; 16, a 4 m gain, is refused on the next line.
		assertTrue(svc.isBetterLocation(fix(0.3 * KM, T + MIN, 15, net), base));
		assertFalse(svc.isBetterLocation(fix(0.3 * KM, T + MIN, 16, net), base));
		// A fix 3 minutes older than the base is refused, despite 1 km of distance and 5 m
		// accuracy.
		assertFalse(svc.isBetterLocation(fix(KM, T - 3 * MIN, 5, net), base));
		// Accuracy 120 from the network provider is accepted, the same from GPS is refused, and
		// 300 from the network provider is refused.
		assertTrue(svc.isBetterLocation(fix(KM, T + MIN, 120, net), base));
		assertFalse(svc.isBetterLocation(fix(KM, T + MIN, 120, LocationManager.GPS_PROVIDER), base));
		assertFalse(svc.isBetterLocation(fix(KM, T + MIN, 300, net), base));
	}

	@Test
	public void bootStartRestoresSavedParamsAndBaseline() throws Exception {
		ApplicationBase.enableLocationProximityService = true;
		// The programmatic start uses 1000 m and COMPLEX, and these are what the boot start must
		// restore.
		ServiceController<LocationProximityService> first = start(params(1000, 10 * MIN, "COMPLEX"));
		first.get().onLocationChanged(fix(0, T, 20, LocationManager.NETWORK_PROVIDER));
		SharedPreferences p = app.getSharedPreferences(PREF_FILE_NAME, 0);
		// Waits until the algorithm and speed keys are saved; only then is the service destroyed.
		assertTrue(waitFor(() -> p.contains(LOCATION_SERVICE_PARAM_ALGORITHM) && p.contains(LOCATION_SERVICE_PARAM_SPEED)));
		first.destroy();
		// The baseline fix counts as one change.
		assertEquals(1, changes());

		// BOOT_COMPLETED, limited to this package, must start the service with the booted flag.
		app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED").setPackage(app.getPackageName()));
		idle();
		Intent boot = null;
		// Keeps the last proximity-service start found and drains the rest.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(LocationProximityService.class.getName())) boot = i;
		}
		assertTrue(boot.getBooleanExtra(LOCATION_SERVICE_PARAM_DEVICE_BOOTED, false));
		// The boot intent carries the booted flag and none of the params() extras; the checks
		// below show the saved 1000 m and the baseline fix being used.
		LocationProximityService svc = start(boot).get();
		// 600 m and a minute later: no change for COMPLEX with 1000 m from the saved fix
		svc.onLocationChanged(fix(0.6 * KM, T + MIN, 20, LocationManager.NETWORK_PROVIDER));
		idle();
		// Still 1, so the 600 m fix was judged against the restored baseline and the 1000 m
		// distance.
		assertEquals(1, changes());
		// same place 3 minutes later: a change for COMPLEX only
		svc.onLocationChanged(fix(0, T + 3 * MIN, 20, LocationManager.NETWORK_PROVIDER));
		idle();
		// The 3-minute fix counts, which only COMPLEX allows, so the saved algorithm was restored
		// too.
		assertEquals(2, changes());
	}

	/** Rule: started without location permissions, the service still stops cleanly and says so. */
	@Test
	public void stopWithoutPermissionsReportsShutdown() {
		shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		// Created, started and destroyed immediately; the shutdown broadcast must still be
		// recorded.
		start(params(500, 10 * MIN, "SIMPLE")).destroy();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ACTION_LOCATION_SERVICE_SHUTDOWN.equals(i.getAction())));
	}

	private ServiceController<LocationProximityService> start(Intent intent) {
		// Runs onCreate, then onStartCommand with flags 0 and start id 1, and returns the
		// controller so callers can get() or destroy().
		return Robolectric.buildService(LocationProximityService.class, intent).create().startCommand(0, 1);
	}

	private Intent params(int minDistance, long minTimeBetweenAlerts, String algorithm) {
		return new Intent(app, LocationProximityService.class)
				.putExtra(LOCATION_SERVICE_PARAM_MIN_DISTANCE, minDistance)
				.putExtra(LOCATION_SERVICE_PARAM_MIN_TIME_BETWEEN_ALERTS, minTimeBetweenAlerts)
				.putExtra(LOCATION_SERVICE_PARAM_ACCURACY_THRESHOLD, 5)
				.putExtra(LOCATION_SERVICE_PARAM_ALGORITHM, algorithm);
	}

	/** A fix dLat degrees north of Puerta del Sol. */
	private static Location fix(double dLat, long time, float accuracy, String provider) {
		Location l = new Location(provider);
		l.setLatitude(LAT + dLat);
		l.setLongitude(LNG);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	private long changes() {
		// Counts every change broadcast recorded in the test so far, including those from earlier
		// service instances.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> ACTION_LOCATION_CHANGED.equals(i.getAction())).count();
	}
}
