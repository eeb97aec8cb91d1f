/*
 * Checks the ads, analytics and Drive modules that ApplicationBase flags turn on, plus
 * ImageUtils.loadURLImage. Each module test sets its flag before launching PrincipalActivity, and
 * AppTest resets it before the next test. Results are read from Robolectric's captured logs, shown
 * dialogs and views, and the image test serves a PNG from a local HTTP server.
 */
package es.lantaza.base.genapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import es.lantaza.android.lib.toolbox.drive.TBDrive;
import es.lantaza.base.genapp.net.ImageUtils;

/**
 * Job 16 (ads, analytics and Drive modules on their flags, with the plain stand-ins) and job 19
 * (ImageUtils.loadURLImage fetching a URL image into an ImageView).
 */
public class ModulesTest extends AppTest {

	/**
	 * Counts captured log lines under the tag whose message matches exactly, so a test can tell
	 * one connection from two.
	 */
	private static long logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
	}

	/** enableAds: banner visible after onResume; the interstitial dialog's click runs InterstitialClickCallback. */
	@Test
	public void adsShowBannerAndInterstitial() {
		ApplicationBase.enableAds = true;
		PrincipalActivity a = launchPrincipal(new Intent());
		assertEquals(View.VISIBLE, a.getSupportFragmentManager().findFragmentById(R.id.adFragment).getView().getVisibility());
		AlertDialog ad = null;
		// Other dialogs may be shown at launch, so the interstitial is picked by its message,
		// which is built from module_ads_interstitial_id.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && ("Interstitial " + ApplicationBase.module_ads_interstitial_id)
					.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) ad = (AlertDialog) d;
		}
		assertNotNull(ad);
		// The positive button is the ad click; idle() runs posted work before the log is counted.
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, logged("lantaza-toolbox: ToolBox", "Interstitial cliked."));
	}

	/** enableAnalytics: a screen view hit is sent on start. */
	@Test
	public void analyticsSendsScreenViewOnStart() {
		ApplicationBase.enableAnalytics = true;
		launchPrincipal(new Intent());
		// The screen view hit is found in the log captured under the GAv4 tag by its t=screenview
		// parameter.
		assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.contains("{&t=screenview}")));
	}

	/** enableGDrive: connect on start, suspension on pause, a resolution result connects again. */
	@Test
	public void driveConnectsSuspendsAndResolves() {
		ApplicationBase.enableGDrive = true;
		// setup() drives the activity through create, start and resume, so one connection is
		// logged before pause.
		ActivityController<PrincipalActivity> c = Robolectric.buildActivity(PrincipalActivity.class, new Intent()).setup();
		assertEquals(1, logged("TBDrive Connect", "Connected to drive :)"));
		c.pause();
		assertEquals(1, logged("TBDrive Connect", "Suspension cause: CAUSE_SERVICE_DISCONNECTED"));
		// Calling onActivityResult directly with the resolution request code and RESULT_OK makes
		// the activity connect again, which raises the count to 2.
		c.get().onActivityResult(TBDrive.REQUEST_CODE_RESOLUTION, Activity.RESULT_OK, null);
		assertEquals(2, logged("TBDrive Connect", "Connected to drive :)"));
	}

	/** Job 19: the image at the URL ends up in the ImageView. */
	@Test
	public void loadURLImageFetchesIntoImageView() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system choose a free loopback port, which is read back from getAddress()
		// for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/logo.png", ex -> {
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
		try {
			ImageView view = new ImageView(RuntimeEnvironment.getApplication());
			ImageUtils.loadURLImage(RuntimeEnvironment.getApplication(),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png", view);
			// The load is asynchronous, so waitFor runs the main looper until the drawable is set
			// and gives up after 10 s.
			assertTrue(waitFor(() -> view.getDrawable() != null));
			assertEquals(2, view.getDrawable().getIntrinsicWidth());
		} finally {
			server.stop(0);
		}
	}
}
