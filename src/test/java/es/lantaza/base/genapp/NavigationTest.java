package es.lantaza.base.genapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import es.lantaza.android.lib.toolbox.ToolBox.EXIT_CONFIRMATION_STYLE;

/**
 * PrincipalActivity's back key, menu key and native options menu (job 3): web history back, the
 * exit confirmation styles, the web menu call and the menu's about, banner, interstitial and exit.
 */
public class NavigationTest extends AppTest {

	private static final String PAGE = Constants.VV_URL[0] + "ofertas";

	private static void press(PrincipalActivity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	/** Job 3: after home and two pages, back loads the previous page instead of leaving. */
	@Test
	public void backGoesToPreviousPage() {
		PrincipalActivity a = launchPrincipal(new Intent());
		WebView wv = a.getWebView();
		shadowOf(wv).getWebViewClient().onPageFinished(wv, Constants.VV_URL_HOME);
		for (String page : new String[] {PAGE, PAGE + "/mapa"}) {
			shadowOf(wv).pushEntryToHistory(page);
			shadowOf(wv).getWebViewClient().onPageFinished(wv, page);
		}
		press(a, KeyEvent.KEYCODE_BACK);
		assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());
		assertFalse(a.isFinishing());
	}

	/** With no page to go back to, or on home: BACK_PRESS toast then exit, DIALOG asks, NONE or no confirmation exits. */
	@Test
	public void exitConfirmationStyles() {
		ApplicationBase.exitStyle = EXIT_CONFIRMATION_STYLE.BACK_PRESS;
		PrincipalActivity a = launchPrincipal(new Intent());
		press(a, KeyEvent.KEYCODE_BACK);
		assertEquals(a.getString(R.string.exit_confirmation), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		press(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());

		// on the home page, once loaded, back asks at once
		ApplicationBase.exitStyle = EXIT_CONFIRMATION_STYLE.DIALOG;
		a = launchPrincipal(new Intent());
		shadowOf(a.getWebView()).getWebViewClient().onPageFinished(a.getWebView(), Constants.VV_URL_HOME);
		press(a, KeyEvent.KEYCODE_BACK);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.action_exit_message), shadowOf(d).getMessage().toString());
		assertFalse(a.isFinishing());

		ApplicationBase.exitStyle = EXIT_CONFIRMATION_STYLE.NONE;
		a = launchPrincipal(new Intent());
		press(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());

		ApplicationBase.exitStyle = EXIT_CONFIRMATION_STYLE.DIALOG;
		ApplicationBase.enableExitConfirmation = false;
		a = launchPrincipal(new Intent());
		press(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	/** The menu key asks the page for its menu only when enableWebMenu is on. */
	@Test
	public void menuKeyShowsWebMenu() {
		PrincipalActivity a = launchPrincipal(new Intent());
		press(a, KeyEvent.KEYCODE_MENU);
		assertNotEquals("showWebMenu()", lastJs(a));

		ApplicationBase.enableWebMenu = true;
		a = launchPrincipal(new Intent());
		press(a, KeyEvent.KEYCODE_MENU);
		assertEquals("showWebMenu()", lastJs(a));
	}

	/** Native menu: its items only with enableNativeMenu; about, banner hide/show, interstitial, exit. */
	@Test
	public void nativeMenuActions() {
		PrincipalActivity a = launchPrincipal(new Intent());
		Menu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		assertEquals(0, menu.size());

		ApplicationBase.enableNativeMenu = true;
		ApplicationBase.enableAds = true;
		a = launchPrincipal(new Intent());
		menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
		View banner = a.getSupportFragmentManager().findFragmentById(R.id.adFragment).getView();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_hide_banner));
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_show_banner));
		assertEquals(View.VISIBLE, banner.getVisibility());

		AlertDialog launchAd = ShadowAlertDialog.getLatestAlertDialog();
		launchAd.dismiss();
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_show_interstitial));
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertNotEquals(launchAd, ad);
		assertTrue(ad.isShowing());

		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_about));
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(a.isFinishing());
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_exit));
		assertTrue(a.isFinishing());
	}
}
