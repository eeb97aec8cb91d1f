package es.lantaza.base.genapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.ToolBox.NETWORK_TYPE;
import es.lantaza.base.genapp.javascript.WebAppJSInterface;

/**
 * PrincipalActivity's main web screen (job 2) and deep links (job 4): what the WebView is told to
 * load, the refresh zone and alerts, the browser opened; the load timeout by network type.
 */
public class PrincipalActivityTest extends AppTest {

	private static final String SITE_PAGE = Constants.VV_URL[0] + "ofertas";
	private static final String OTHER_WEB = "https://www.other.example/page";

	private static String loaded(PrincipalActivity a) {
		idle();
		return shadowOf(a.getWebView()).getLastLoadedUrl();
	}

	private static WebViewClient client(PrincipalActivity a) {
		return shadowOf(a.getWebView()).getWebViewClient();
	}

	private static Intent started(PrincipalActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static View view(PrincipalActivity a, int id) {
		return a.findViewById(id);
	}

	private static String latestAlert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Job 2: the WebView gets the bridge, the app's user agent and cookies, then loads home. */
	@Test
	public void mainScreenLoadsHomeWithBridge() {
		PrincipalActivity a = launchPrincipal(new Intent());
		WebView wv = a.getWebView();
		assertTrue(shadowOf(wv).getJavascriptInterface("Android") instanceof WebAppJSInterface);
		assertTrue(wv.getSettings().getJavaScriptEnabled());
		assertTrue(wv.getSettings().getUserAgentString().endsWith(" (AndroidApp) BaseGenAppAndroidApp"));
		assertTrue(CookieManager.getInstance().acceptCookie());
		assertEquals(Constants.VV_URL_HOME, loaded(a));
		assertEquals(View.GONE, view(a, R.id.refreshZone).getVisibility());
	}

	/** No network: refresh zone at launch; the retry icon then raises the no-connection alert. */
	@Test
	public void noNetworkShowsRefreshZoneAndAlert() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		PrincipalActivity a = launchPrincipal(new Intent());
		assertEquals(View.VISIBLE, view(a, R.id.refreshZone).getVisibility());
		assertEquals(a.getString(R.string.app_error_loading),
				((TextView) view(a, R.id.refreshZoneText)).getText().toString());
		assertNull(latestAlert());
		view(a, R.id.refreshZoneIcon).performClick();
		assertEquals(a.getString(R.string.app_error_loading), latestAlert());
	}

	/** A page error shows the refresh zone and blanks the page; the retry icon reloads the page, or the current URL without history. */
	@Test
	public void pageErrorShowsRefreshZoneAndRetryReloads() {
		PrincipalActivity a = launchPrincipal(new Intent());
		WebView wv = a.getWebView();
		client(a).onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", SITE_PAGE);
		client(a).onPageFinished(wv, SITE_PAGE);
		assertEquals(View.VISIBLE, view(a, R.id.refreshZone).getVisibility());
		assertEquals(View.VISIBLE, view(a, R.id.refreshZoneIcon).getVisibility());
		assertEquals("about:blank", loaded(a));
		view(a, R.id.refreshZoneIcon).performClick();
		assertEquals(SITE_PAGE, loaded(a));

		ApplicationBase.enableBackButtonHistory = false;
		PrincipalActivity b = launchPrincipal(new Intent());
		client(b).onPageFinished(b.getWebView(), SITE_PAGE);
		view(b, R.id.refreshZoneIcon).performClick();
		assertEquals("no history: the current URL", Constants.VV_URL_HOME, loaded(b));
	}

	/** Links off the site open the browser; site links stay in the WebView. */
	@Test
	public void externalLinksOpenBrowser() {
		PrincipalActivity a = launchPrincipal(new Intent());
		assertTrue(client(a).shouldOverrideUrlLoading(a.getWebView(), OTHER_WEB));
		Intent browser = started(a);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(OTHER_WEB, browser.getDataString());
		assertFalse(client(a).shouldOverrideUrlLoading(a.getWebView(), SITE_PAGE));
		assertNull(started(a));
	}

	/** "What is new": none on the first run (version stored), shown once the stored version differs. */
	@Test
	public void whatIsNewDialogAfterVersionChange() {
		ApplicationBase.enableWhatIsNewDialog = true;
		PrincipalActivity a = launchPrincipal(new Intent());
		assertNull(ShadowDialog.getLatestDialog());
		String version = (String) ToolBox.prefs_readPreference(a, "app_prefs_general", "pref_key__currentVersion", String.class);
		assertEquals(ToolBox.application_getVersion(a), version);

		ToolBox.prefs_savePreference(a, "app_prefs_general", "pref_key__currentVersion", String.class, "0.9");
		a = launchPrincipal(new Intent());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		assertNotNull(d.findViewById(R.id.dialogNewsButtonOK));
		assertEquals(version, ToolBox.prefs_readPreference(a, "app_prefs_general", "pref_key__currentVersion", String.class));
	}

	/** Job 4: a VIEW deep link whose param1 is a site URL loads it in the WebView. */
	@Test
	public void deepLinkLoadsSitePage() {
		Uri link = Uri.parse(Constants.VV_URL[0] + "?param1=" + Uri.encode(SITE_PAGE));
		PrincipalActivity a = launchPrincipal(new Intent(Intent.ACTION_VIEW, link));
		assertEquals(SITE_PAGE, loaded(a));
	}

	/** Deep-link URL checks: other web URL to the browser, bad URL ignored, push param1, smartcouponing. */
	@Test
	public void deepLinkUrlChecks() {
		Uri other = Uri.parse(Constants.VV_URL[0] + "?param1=" + Uri.encode(OTHER_WEB));
		PrincipalActivity a = launchPrincipal(new Intent(Intent.ACTION_VIEW, other));
		assertEquals(OTHER_WEB, started(a).getDataString());
		assertEquals(Constants.VV_URL_HOME, loaded(a));

		a = launchPrincipal(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.VV_URL[0] + "?param1=not-a-url")));
		assertNull(started(a));
		assertEquals(Constants.VV_URL_HOME, loaded(a));

		a = launchPrincipal(new Intent().putExtra("param1", SITE_PAGE));
		assertEquals(SITE_PAGE, loaded(a));
		a = launchPrincipal(new Intent().putExtra("param1", OTHER_WEB));
		assertEquals(OTHER_WEB, started(a).getDataString());

		a = launchPrincipal(new Intent().putExtra("OPEN_SMARTCOUPONING", 1));
		assertNull(started(a));
		assertEquals(Constants.VV_URL_HOME, loaded(a));
	}

	/** Page load timeout by network type. */
	@Test
	public void loadTimeoutByNetworkType() {
		assertEquals(16000, ApplicationBase.getLoadTimeout(NETWORK_TYPE.WiFi));
		assertEquals(16000, ApplicationBase.getLoadTimeout(NETWORK_TYPE._4G));
		assertEquals(20000, ApplicationBase.getLoadTimeout(NETWORK_TYPE._3G));
		assertEquals(28000, ApplicationBase.getLoadTimeout(NETWORK_TYPE._2G));
		assertEquals(15000, ApplicationBase.getLoadTimeout(NETWORK_TYPE.UNKNOWN));
		assertEquals(15000, ApplicationBase.getLoadTimeout(NETWORK_TYPE.NONE));
	}
}
