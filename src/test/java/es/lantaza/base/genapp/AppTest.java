package es.lantaza.base.genapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.base.genapp.external.ProximityExternalApiTask;
import es.lantaza.base.genapp.service.proximity.LocationProximityService;
import es.lantaza.base.genapp.sqllite.SQLite;
import stubserver.StubServer;

/**
 * Shared ground of the tests: the app keeps its flags, singletons and state in statics, which live
 * on from test to test, so each test starts from their first values; the stand-in server; the main
 * looper run until background work is done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static final Class<?>[] STATEFUL = {ApplicationBase.class, PrincipalActivity.class, SQLite.class,
			LocationProximityService.class, ProximityExternalApiTask.class, ToolBox.class};
	private static final Map<Field, Object> FIRST_VALUES = new HashMap<Field, Object>();

	@Before
	public void resetStatics() throws Exception {
		if (FIRST_VALUES.isEmpty()) {
			for (Class<?> c : STATEFUL) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						FIRST_VALUES.put(f, f.get(null));
					}
				}
			}
		}
		for (Map.Entry<Field, Object> e : FIRST_VALUES.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
		StubServer.start();
		StubServer.requests().clear();
		StubServer.alerts().clear();
	}

	/** Runs the main looper until the condition holds; false after 10 s. */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static PrincipalActivity launchPrincipal(Intent intent) {
		return Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
	}

	/** What the app last told the page through ToolBox.webview_runJavascript. */
	protected static String lastJs(PrincipalActivity activity) {
		idle();
		return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
	}

	/** Geocoder with a fixed answer for every place, as a device with a network would give. */
	@Implements(Geocoder.class)
	public static class ShadowMadridGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(new Locale("es", "ES"));
			a.setCountryName("Espa\u00f1a");
			a.setCountryCode("ES");
			a.setLocality("Madrid");
			a.setAddressLine(0, "Puerta del Sol");
			a.setPostalCode("28013");
			a.setLatitude(lat);
			a.setLongitude(lng);
			List<Address> res = new ArrayList<Address>();
			res.add(a);
			return res;
		}
	}
}
