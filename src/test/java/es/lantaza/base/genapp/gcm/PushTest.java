/*
 * Checks the push flow with enablePush on. The install referrer broadcast is stored in the app's
 * preferences and included in the device registration. GCMIntentService messages, the opening of
 * the resulting notification and unregistration are each reported as well. Reports are read from
 * the toucan_client preferences, keyed by operation name. The referrer test splits the activity
 * lifecycle, so the broadcast arrives after create and before start and resume.
 */
package es.lantaza.base.genapp.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import es.lantaza.android.lib.toolbox.gcm.NotificationModule;
import es.lantaza.android.lib.toolbox.gcm.core.GCMIntentService;
import es.lantaza.base.genapp.AppTest;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.PrincipalActivity;
import es.lantaza.base.genapp.javascript.WebAppJSInterface;

/**
 * Jobs 14 and 15 (enablePush): install referrer saved and sent at registration; push registration,
 * receipt, opening and unregistration reported to Toucan; the page reads the push id.
 */
public class PushTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns null for an operation never reported; the read-ACK check depends on this before the
	 * notification is opened.
	 */
	private String toucan(String operation) {
		return app.getSharedPreferences("toucan_client", Context.MODE_PRIVATE).getString(operation, null);
	}

	/** Job 14: INSTALL_REFERRER -> AnalyticsCampaignCallback saves it; the registration sends it along. */
	@Test
	public void installReferrerSavedAndSentAtRegistration() {
		ApplicationBase.enablePush = true;
		// Only create runs here, so the referrer is already stored when start and resume lead on
		// to the registration.
		ActivityController<PrincipalActivity> c = Robolectric.buildActivity(PrincipalActivity.class, new Intent()).create();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail"));
		idle();
		assertEquals("utm_source=mail", app.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE)
				.getString(Constants.PREF_KEY__INSTALLREFERRER, null));

		c.start().postCreate(null).resume().visible();
		idle();
		String token = NotificationModule.getRegistrationId(app);
		// The registration report joins token and referrer with a semicolon.
		assertEquals("token=" + token + ";referrer=utm_source=mail", toucan("deviceRegistration"));
	}

	/** Job 15: register (no referrer) -> Toucan; page reads the id; push -> received ACK; opened -> read ACK; unregister. */
	@Test
	public void pushRegisterReceiveOpenUnregister() {
		ApplicationBase.enablePush = true;
		ActivityController<PrincipalActivity> c = Robolectric.buildActivity(PrincipalActivity.class, new Intent()).setup();
		idle();
		String token = NotificationModule.getRegistrationId(app);
		assertFalse(token.isEmpty());
		// Without a referrer, the report holds only the token.
		assertEquals("token=" + token, toucan("deviceRegistration"));
		((WebAppJSInterface) shadowOf(c.get().getWebView()).getJavascriptInterface("Android")).androidAppRecoverUserGPushId();
		assertTrue(lastJs(c.get()), lastJs(c.get()).startsWith("informDeviceGPushId(") && lastJs(c.get()).contains(token));

		// A plain intent with a message extra acts as an incoming push; it is acknowledged as
		// received and posts the notification that is opened below.
		Robolectric.buildIntentService(GCMIntentService.class, new Intent().putExtra("message", "Oferta")).create().handleIntent();
		assertEquals("message=Oferta;", toucan("doReceivedACK"));
		// Nothing has been read yet, so no read acknowledgement exists.
		assertNull(toucan("doReadACK"));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Delivering the notification's content intent to the running activity stands for the user
		// opening it, and that produces the read acknowledgement with the same message.
		c.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		idle();
		assertTrue(toucan("doReadACK"), toucan("doReadACK").contains("message=Oferta;"));

		// An ACTION_REGISTRATION intent with unregistered=true makes the service report the
		// unregistration under the same token.
		Robolectric.buildIntentService(GCMIntentService.class,
				new Intent(GCMIntentService.ACTION_REGISTRATION).putExtra("unregistered", "true")).create().handleIntent();
		assertEquals("token=" + token, toucan("doDeviceUnregister"));
	}
}
