/*
 * Drives PrincipalActivity's location flow under Robolectric. A page is made to report the
 * location meta tag, the permission prompt and system request are answered by hand, and the
 * started location services are run, so the result reaches the page as a JavaScript call.
 * ShadowScriptsWebView records every evaluateJavascript callback so that openLocationPage can
 * answer the meta-tag query. The helpers wait for dialogs, click their positive button and find
 * started services by class name. Static ApplicationBase flags and the app_prefs_general
 * preferences are shared state that each test sets before it acts.
 */
package es.lantaza.base.genapp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import es.lantaza.android.lib.toolbox.location.service.LocationService;
import es.lantaza.base.genapp.javascript.WebAppJSInterface;
import es.lantaza.base.genapp.service.LocationChangeWakefulService;

/** Job 7: a page with the location meta tag gets the user's location, after the permission is asked. */
@Config(shadows = {AppTest.ShadowMadridGeocoder.class, WebLocationTest.ShadowScriptsWebView.class})
public class WebLocationTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	// The preference file where the remembered-denial and offers-disabled flags are written; the
	// tests read it back to check what the flows stored.
	private final SharedPreferences prefs = app.getSharedPreferences("app_prefs_general", 0);

	@Test
	public void locationPageAsksPermissionAndTellsWebItsPlace() throws Exception {
		ApplicationBase.locationWaitTime = 0;
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.4168);
		fix.setLongitude(-3.7038);
		// The coordinates 40.4168 and -3.7038 in the final expected script come from this last
		// known network fix.
		shadowOf((LocationManager) app.getSystemService("location")).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		final PrincipalActivity a = launchPrincipal(null);
		openLocationPage(a);
		// The explanation dialog must be confirmed before any system permission request exists;
		// the request is then read from the activity shadow.
		clickYes(waitForDialog(a.getString(R.string.permissions_location_required_text)));
		PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		assertEquals(92, req.requestCode);
		// Granting in the shadow application makes later permission checks pass.
		// onRequestPermissionsResult is then called by hand with 0, PERMISSION_GRANTED, for both
		// permissions, because the test has to deliver the result itself.
		shadowOf(app).grantPermissions(req.requestedPermissions);
		a.onRequestPermissionsResult(92, req.requestedPermissions, new int[] {0, 0});
		// The services are not run on their own: startedService waits until the app has started
		// each one, and the test then builds and drives it, LocationService first and
		// LocationChangeWakefulService after it.
		Robolectric.buildService(LocationService.class, startedService(LocationService.class)).create().startCommand(0, 1);
		Robolectric.buildIntentService(LocationChangeWakefulService.class, startedService(LocationChangeWakefulService.class)).create().handleIntent();
		// The expected call joins address, latitude, longitude and country code; it is polled for
		// because it may be evaluated after handleIntent returns.
		assertTrue(waitFor(() -> "setAndroidAppLocation('Puerta del Sol',40.4168,-3.7038,'ES')".equals(lastJs(a))));
	}

	/** Rule: a denial the system will not ask again is remembered; later pages only explain. */
	@Test
	public void deniedPermissionIsRememberedWhenNotAskable() throws Exception {
		PrincipalActivity a = launchPrincipal(null);
		String[] perms = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
		// -1 is PERMISSION_DENIED for both requested permissions.
		int[] denied = {-1, -1};
		ApplicationBase.isPageWithLocationBehavior = true;
		// While a rationale can still be shown, the denial counts as askable again, so the flag
		// stays false and the page is only told clearLocation().
		for (String p : perms) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		a.onRequestPermissionsResult(92, perms, denied);
		assertFalse(prefs.getBoolean("pref_key__permissions_denied_not_ask_again", false));
		assertEquals("clearLocation()", lastJs(a));
		// With the rationale turned off, the same denial reads as a permanent refusal, and that is
		// what sets the remembered flag.
		for (String p : perms) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
		a.onRequestPermissionsResult(92, perms, denied);
		assertTrue(prefs.getBoolean("pref_key__permissions_denied_not_ask_again", false));
		openLocationPage(a);
		// After the remembered denial, the location page brings up the explanatory dialog, and no
		// new system permission request is recorded.
		waitForDialog(a.getString(R.string.permissions_enable_the_best));
		assertNull(shadowOf(a).getLastRequestedPermission());
	}

	/** Rule: the GPS settings screen (request 105) is answered with the GPS status on return. */
	@Test
	public void gpsEnableRequestIsAnswered() throws Exception {
		PrincipalActivity a = launchPrincipal(null);
		ApplicationBase.locationServiceEnabled = true;
		((WebAppJSInterface) shadowOf(a.getWebView()).getJavascriptInterface("Android")).androidAppRequestGPSLocation();
		// With the service flag on, the GPS request shows a dialog; its positive button starts the
		// location settings screen for result.
		clickYes(ShadowAlertDialog.getLatestAlertDialog());
		IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(105, settings.requestCode);
		ApplicationBase.isGPSProviderEnabled = true;
		// The reported gpsEnabled value follows locationServiceEnabled, first true and then false,
		// while isGPSProviderEnabled stays true. In this reply the value is a quoted string, and
		// the -1 passed to receiveResult is RESULT_OK.
		for (boolean on : new boolean[] {true, false}) {
			ApplicationBase.locationServiceEnabled = on; // GPS on, with and without the service
			shadowOf(a).receiveResult(settings.intent, -1, null);
			assertEquals("informGPSStatus('" + URLEncoder.encode("{\"gpsEnabled\":\"" + on + "\"}", "UTF-8") + "')", lastJs(a));
		}
	}

	/** Rule: with location offers disabled, the start prompt's "yes" turns them on and asks for location. */
	@Test
	public void offersDisabledPromptReEnables() throws Exception {
		// commit writes synchronously, so the disabled flag is already stored when the activity
		// starts and shows its prompt.
		prefs.edit().putBoolean("pref_key__location_alerts_location_disabled", true).commit();
		PrincipalActivity a = launchPrincipal(null);
		clickYes(waitForDialog(a.getString(R.string.offers_location_disabled_prompt_text)));
		assertFalse(prefs.getBoolean("pref_key__location_alerts_location_disabled", true));
		// Saying yes clears the flag and then leads straight on to the location permission prompt.
		waitForDialog(a.getString(R.string.permissions_location_required_text));
	}

	/** Rule: with location granted, a page's resource request is granted only for the camera, with the camera permission. */
	@Test
	public void pageResourceRequestNeedsItsOwnPermission() {
		// Location is granted first, so the page's request is judged only on the permission of the
		// resource it asks for.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		WebChromeClient chrome = shadowOf(launchPrincipal(null).getWebView()).getWebChromeClient();
		// Audio is denied even with location granted, and video is denied until CAMERA is granted
		// as well.
		assertEquals("deny", ask(chrome, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
		assertEquals("deny", ask(chrome, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
		assertEquals("grant", ask(chrome, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
	}

	// Hands the client a fake request for one resource from the home URL and reports whether it
	// called grant or deny; it returns null if the client called neither.
	private static String ask(WebChromeClient chrome, final String resource) {
		final String[] answer = new String[1];
		chrome.onPermissionRequest(new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse(Constants.VV_URL_HOME); }
			public String[] getResources() { return new String[] {resource}; }
			public void grant(String[] resources) { answer[0] = "grant"; }
			public void deny() { answer[0] = "deny"; }
		});
		return answer[0];
	}

	/** The page finishes loading and its location meta tag answers "mobile-home-page". */
	private static void openLocationPage(PrincipalActivity a) {
		WebView web = a.getWebView();
		ShadowScriptsWebView shadow = Shadow.extract(web);
		// onPageFinished makes the activity query the page through evaluateJavascript. Robolectric
		// runs no script, so the recorded callbacks are then answered by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.genapp.example/mobile/");
		for (Map.Entry<String, ValueCallback<String>> e : shadow.callbacks.entrySet()) {
			// Only the script whose text names the meta tag in quotes is answered, and the value
			// is a quoted JSON string, the shape a WebView returns.
			if (e.getKey().contains("\"" + ApplicationBase.LOCATION_ENABLED_META_TAG_NAME + "\"")) e.getValue().onReceiveValue("\"mobile-home-page\"");
		}
	}

	// Polls until the latest alert dialog shows exactly this message; the message doubles as the
	// assertion text, so a timeout names the dialog that never appeared.
	private static AlertDialog waitForDialog(final String message) throws InterruptedException {
		assertTrue(message, waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void clickYes(AlertDialog d) {
		d.getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	// Waits until the app has started a service of the given class and returns its intent, so the
	// test can run that service with the extras the app gave it.
	private Intent startedService(final Class<?> service) throws InterruptedException {
		final Intent[] found = new Intent[1];
		assertTrue(service.getName(), waitFor(() -> {
			for (Intent i : shadowOf(app).getAllStartedServices()) {
				// Intents without a component are skipped, and a later match overwrites an earlier
				// one, so the last started intent wins.
				if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) found[0] = i;
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** WebView shadow that keeps every evaluated script's callback: a page load asks several. */
	@Implements(WebView.class)
	public static class ShadowScriptsWebView extends ShadowWebView {
		/**
		 * Keyed by script text in call order; a repeated script keeps its first position but holds
		 * its latest callback.
		 */
		final Map<String, ValueCallback<String>> callbacks = new LinkedHashMap<String, ValueCallback<String>>();

		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// The superclass call keeps the standard ShadowWebView bookkeeping for the script.
			super.evaluateJavascript(script, callback);
			// Scripts sent without a callback are not kept, since there would be nothing to
			// answer.
			if (callback != null) callbacks.put(script, callback);
		}
	}
}
