/*
 * Drives SplashActivity's launch against StubServer and checks each way the update answer can go.
 * A launch may play the boot sound and asks the version check path for this package. It then
 * applies any config to ApplicationBase statics and the proximity preferences, and starts
 * PrincipalActivity with the launcher's extras. serverData swaps the server's updates.json per
 * test, and waitFor runs the main looper while requests finish.
 */
package es.lantaza.base.genapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Job 1 (launcher intent -> SplashActivity: boot sound, update check, remote config, PrincipalActivity
 * after the delay) and the rules of the update answer: newer (plain and forced), same version, server error, no network.
 */
public class SplashActivityTest extends AppTest {

	/**
	 * This is the app's key in updates.json and part of the version check path.
	 */
	private static final String PKG = "es.lantaza.base.genapp";

	/**
	 * A fresh folder per test, deleted after it.
	 */
	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	/**
	 * Runs after each test, including a failing one, so the next test sees the default data from
	 * the stub.server.data property.
	 */
	@After
	public void restoreServerData() {
		StubServer.setDataDir(new File(System.getProperty("stub.server.data")));
	}

	@Test
	public void launchChecksVersionAppliesConfigAndOpensPrincipalWithExtras() throws Exception {
		// These values differ from the config the server sends, so the asserts after the check
		// show that the config was applied.
		ApplicationBase.API_PROXIMITY_RADIUS = 1;
		ApplicationBase.LOCATION_UPDATE_MIN_TIME = 1;
		ApplicationBase.enableBootSound = true;
		// Robolectric's MediaPlayer decodes nothing: the host is told what the media is.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// One-element array so the listener lambda can hand out the shadow of the player the
		// splash creates.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.putExtra("param1", "http://www.genapp.example/ofertas");
		SplashActivity splash = splash(launcher);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(splash.getString(R.string.app_name), ((TextView) root.getChildAt(1)).getText().toString());

		// The update_process_not_found toast means the check has been answered, so its request and
		// the applied config can be asserted.
		assertTrue(waitFor(() -> splash.getString(R.string.update_process_not_found).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("/v1/app/" + PKG + "/android/version/check/")));
		assertEquals(500, ApplicationBase.API_PROXIMITY_RADIUS);
		assertEquals(60000, ApplicationBase.LOCATION_UPDATE_MIN_TIME);
		SharedPreferences prefs = splash.getSharedPreferences("prefs_proximity_api", Context.MODE_PRIVATE);
		assertEquals(3, prefs.getInt("LOCATION_PROXIMITY_PARAM_MIN_ITEMS", -1));
		assertEquals(500, prefs.getInt("LOCATION_PROXIMITY_PARAM_RADIUS", -1));

		Intent[] next = new Intent[1];
		// The intent is kept inside the condition because getNextStartedActivity removes it from
		// Robolectric's queue.
		assertTrue(waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
		assertEquals(PrincipalActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("http://www.genapp.example/ofertas", next[0].getStringExtra("param1"));
	}

	/** Newer version: the dialog; "No" goes on launching, forced "No" closes; no "config" leaves the settings alone. */
	@Test
	public void newerVersionShowsUpdateDialog() throws Exception {
		ApplicationBase.API_PROXIMITY_RADIUS = 1;
		// Version 2 is newer than the app's, force 0 makes the update optional, and the absent
		// config must leave the settings alone.
		serverData("{\"" + PKG + "\": {\"version\": 2, \"force\": 0}}");
		SplashActivity splash = splash(new Intent(Intent.ACTION_MAIN));
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.update_dialog), shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null));
		assertFalse(splash.isFinishing());
		// Still the value set above, and there is no radius preference: nothing was applied
		// without a config object.
		assertEquals(1, ApplicationBase.API_PROXIMITY_RADIUS);
		assertFalse(splash.getSharedPreferences("prefs_proximity_api", Context.MODE_PRIVATE).contains("LOCATION_PROXIMITY_PARAM_RADIUS"));

		serverData("{\"" + PKG + "\": {\"version\": 2, \"force\": 1}}");
		SplashActivity forced = splash(new Intent(Intent.ACTION_MAIN));
		// The latest dialog stays the first one until the forced dialog shows, so the wait is for
		// a different instance.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog));
		AlertDialog forcedDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(forced.getString(R.string.update_dialog_forced), shadowOf(forcedDialog).getMessage().toString());
		forcedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// idle() runs the click's work; declining a forced update finishes the splash.
		idle();
		assertTrue(forced.isFinishing());
	}

	/** Unknown app (the server's 404) or an answer the app cannot read: error toast, launching goes on. */
	@Test
	public void serverErrorShowsErrorToast() throws Exception {
		String error = RuntimeEnvironment.getApplication().getString(R.string.update_process_error);
		// Data without this package's key makes the server answer 404.
		serverData("{\"other.app\": {\"version\": 2, \"force\": 0}}");
		splash(new Intent(Intent.ACTION_MAIN));
		assertTrue(waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("/version/check/")));
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null));

		// Cleared so the next wait cannot match the first error toast.
		ShadowToast.reset();
		// An entry without a version cannot be read into ApplicationInfo, so the same error toast
		// shows and no update dialog appears.
		serverData("{\"" + PKG + "\": {\"force\": 0}}");
		splash(new Intent(Intent.ACTION_MAIN));
		assertTrue(waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** No network: the server is not asked, the no-network toast shows and launching goes on. */
	@Test
	public void noNetworkShowsNoNetworkToast() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The app must read an active network info in the DISCONNECTED state as no network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		SplashActivity splash = splash(new Intent(Intent.ACTION_MAIN));
		String msg = splash.getString(R.string.update_process_error_no_network);
		assertTrue(waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(StubServer.requests().isEmpty());
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null));
	}

	/**
	 * setup() runs create, start and resume, so the splash's launch work is under way when this
	 * returns.
	 */
	private static SplashActivity splash(Intent intent) {
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/**
	 * Writes updates.json in a per-test folder and points the server there until restoreServerData
	 * runs.
	 */
	private void serverData(String updates) throws Exception {
		File dir = new File(tempFolder.getRoot(), "data");
		dir.mkdirs();
		Files.write(new File(dir, "updates.json").toPath(), updates.getBytes(StandardCharsets.UTF_8));
		StubServer.setDataDir(dir);
	}
}
