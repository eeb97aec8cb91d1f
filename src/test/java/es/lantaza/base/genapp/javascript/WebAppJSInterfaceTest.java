/*
 * Exercises WebAppJSInterface, the object the WebView exposes to the page as Android, by calling
 * its methods directly and comparing the last script the activity ran. Replies take the form of a
 * JS function call with URL-encoded JSON, built by answer. Location replies depend on the static
 * ApplicationBase flags and the LocationInfo values each test sets. Other calls are checked by
 * their effects: a reload, stored preferences, a finishing activity or the error zone.
 */
package es.lantaza.base.genapp.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import es.lantaza.base.genapp.AppTest;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.PrincipalActivity;
import es.lantaza.base.genapp.R;

/** Job 5: the page calls window.Android.* and is answered through its JS functions. */
public class WebAppJSInterfaceTest extends AppTest {

	@Test
	public void pageCallsAreAnsweredThroughTheirFunctions() throws Exception {
		final PrincipalActivity a = launchPrincipal(null);
		WebAppJSInterface js = bridge(a);
		js.androidAppRecoverUserGPushId();
		// Push is not enabled in this test, so the id request reports module_not_enabled and none.
		assertEquals(answer("informDeviceGPushId", "{\"resultCode\":\"module_not_enabled\",\"gPushId\":\"none\"}"), lastJs(a));
		js.androidCallWebGoBack();
		assertEquals("headerBack.goBack()", lastJs(a));
		js.androidInformAppVersion();
		assertEquals("setVersion('1.0.1')", lastJs(a));
		// The location replies here need both a location page and a running service, and place()
		// supplies the coordinates.
		ApplicationBase.isPageWithLocationBehavior = ApplicationBase.locationServiceEnabled = true;
		ApplicationBase.location = place("Puerta del Sol");
		js.androidAppGetUserLocation();
		assertEquals(answer("informUserLocation", "{\"resultCode\":\"module_enabled\",\"lat\":40.4168,\"lng\":-3.7038}"), lastJs(a));
		js.androidAppInformLocationToWeb(false, false);
		// The location script is not there when the call returns, so it is polled for; with the
		// first argument true, the page is told clearLocation() instead.
		assertTrue(waitFor(() -> "setAndroidAppLocation('Puerta del Sol',40.4168,-3.7038,'ES')".equals(lastJs(a))));
		js.androidAppInformLocationToWeb(true, false);
		assertEquals("clearLocation()", lastJs(a));
		js.androidRefresh();
		idle();
		// The reload is counted by the WebView shadow once the posted work has run.
		assertEquals(1, shadowOf(a.getWebView()).getReloadInvocations());
		js.androidInformExternalId(42);
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app.getSharedPreferences("toucan_client", 0).getString("informExternalId", "").endsWith("externalId=42"));
		js.androidInformProximityAPIKey("key-123");
		// An empty key leaves the stored key-123 in place.
		js.androidInformProximityAPIKey(""); // a harmless mistake: ignored
		assertEquals("key-123", app.getSharedPreferences("prefs_proximity_api", 0).getString("LOCATION_PROXIMITY_PARAM_API_TOKEN", null));
		js.androidAppExit();
		assertTrue(a.isFinishing());
	}

	/** Rule: what the page is told about location follows the module, service, GPS and page flags. */
	@Test
	public void locationAnswersFollowModuleServiceAndPage() throws Exception {
		final PrincipalActivity a = launchPrincipal(null);
		WebAppJSInterface js = bridge(a);
		ApplicationBase.enableLocation = false;
		js.androidAppGetUserLocation();
		// No location has been set in this test, and both replies carry 100 for lat and lng
		// whether the module flag is off or on.
		assertEquals(answer("informUserLocation", "{\"resultCode\":\"module_not_enabled\",\"lat\":100,\"lng\":100}"), lastJs(a));
		js.androidAppRequestGPSLocation();
		assertEquals(answer("informGPSStatus", "{\"resultCode\":\"module_not_enabled\",\"gpsEnabled\":false}"), lastJs(a));
		ApplicationBase.enableLocation = true;
		js.androidAppGetUserLocation();
		assertEquals(answer("informUserLocation", "{\"resultCode\":\"module_enabled\",\"lat\":100,\"lng\":100}"), lastJs(a));
		js.androidAppRequestGPSLocation();
		// Module on but service off gives service_not_running; GPS is reported true only after
		// both the service flag and the GPS provider flag are on.
		assertEquals(answer("informGPSStatus", "{\"resultCode\":\"service_not_running\",\"gpsEnabled\":false}"), lastJs(a));
		ApplicationBase.locationServiceEnabled = ApplicationBase.isGPSProviderEnabled = true;
		js.androidAppRequestGPSLocation();
		String gpsOn = answer("informGPSStatus", "{\"resultCode\":\"module_enabled\",\"gpsEnabled\":true}");
		assertEquals(gpsOn, lastJs(a));
		// Not a location page: nothing is sent.
		ApplicationBase.location = place("Puerta del Sol");
		js.androidAppInformLocationToWeb(false, false);
		js.androidAppInformLastLocationToWeb();
		// Both calls leave the last script unchanged while isPageWithLocationBehavior is off.
		assertEquals(gpsOn, lastJs(a));
		ApplicationBase.isPageWithLocationBehavior = true;
		ApplicationBase.location = null;
		ApplicationBase.locationLast = place("");
		js.androidAppInformLastLocationToWeb();
		// The empty stored address is replaced by the location_address_not_available string,
		// alongside the last known coordinates and country.
		assertEquals("setAndroidAppLocation('" + a.getString(R.string.location_address_not_available) + "',40.4168,-3.7038,'ES')", lastJs(a));
		js.androidIsLocationEnabled(); // no location permission
		assertEquals("clearLocation()", lastJs(a));
	}

	/** Rule: a proxy or gateway error page shows the error zone; other content clears the error. */
	@Test
	public void getContentDetectsServerErrorPages() throws Exception {
		PrincipalActivity a = launchPrincipal(null);
		View zone = a.findViewById(R.id.refreshZone);
		// Each error text is URL-encoded the way the page sends it, and the zone is hidden first,
		// so each pass has to show it again.
		for (String error : new String[] {"Proxy Error", "502 Bad Gateway", "Service Unavailable"}) {
			zone.setVisibility(View.GONE);
			bridge(a).getContent(URLEncoder.encode("<html><h1>" + error + "</h1></html>", "UTF-8"));
			idle();
			assertTrue(error, ApplicationBase.urlLoadingError && zone.getVisibility() == View.VISIBLE);
		}
		// Content passed as is, without an error title, clears the loading-error flag.
		bridge(a).getContent("<html><h1>Ofertas</h1></html>");
		assertFalse(ApplicationBase.urlLoadingError);
	}

	private static WebAppJSInterface bridge(PrincipalActivity a) {
		return (WebAppJSInterface) shadowOf(a.getWebView()).getJavascriptInterface("Android");
	}

	/**
	 * For example, answer("f", "{\"a\":1}") gives f('%7B%22a%22%3A1%7D').
	 */
	private static String answer(String function, String json) throws Exception {
		return function + "('" + URLEncoder.encode(json, "UTF-8") + "')";
	}

	/**
	 * Builds a LocationInfo from the bundle keys location, location_address and
	 * location_country_code, at the coordinates that the expected scripts use.
	 */
	private static ApplicationBase.LocationInfo place(String address) {
		Location l = new Location("network");
		l.setLatitude(40.4168);
		l.setLongitude(-3.7038);
		Bundle b = new Bundle();
		b.putParcelable("location", l);
		b.putString("location_address", address);
		b.putString("location_country_code", "ES");
		return new ApplicationBase.LocationInfo(b);
	}
}
