package es.lantaza.base.genapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Start launcher: plays the phone's part under Robolectric, the app's host here. It starts the
 * stand-in server, sends the launcher intent (or, given a URL, the deep link) to the activity the
 * manifest names for it, lets the splash and its update check run, and prints what the user sees.
 * Input: -Dapp.args="key=value ..." (extras of the launcher intent) or -Dapp.args=URL (deep link).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (String arg : System.getProperty("app.args", "").trim().split("\\s+")) {
			if (arg.startsWith("http")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE);
			} else if (arg.contains("=")) {
				intent.putExtra(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
		}
		intent.setPackage(app.getPackageName());
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		Activity screen = launch(target.activityInfo.name, intent);

		// The splash waits for its update check, then 3 s, before it opens the next screen.
		long end = System.currentTimeMillis() + 20000;
		while (!(screen instanceof PrincipalActivity) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = launch(next.getComponent().getClassName(), next);
			} else {
				Thread.sleep(100);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== BaseGenApp on screen: " + screen.getClass().getSimpleName());
		if (screen instanceof PrincipalActivity) {
			System.out.println("== WebView URL: " + shadowOf(((PrincipalActivity) screen).getWebView()).getLastLoadedUrl());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				System.out.println("== Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		for (Intent other; (other = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("== Opened: " + other.getAction() + " " + other.getDataString());
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(String className, Intent intent) throws ClassNotFoundException {
		System.out.println("== Launching " + className);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
