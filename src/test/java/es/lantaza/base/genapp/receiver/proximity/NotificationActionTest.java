/*
 * Exercises the proximity notification's button broadcasts against
 * LocationProximityChangedReceiver, and the configure prompt activity those buttons lead to. The
 * first test stores one location row and posts notification 88 with notify88(). It then sends
 * action codes 1, 3 and 2 through act(): 1 must mark the row Not Remind and remove the
 * notification, 3 must start the prompt carrying the row id, and 2 must remove the notification
 * while keeping the row. The second test opens the prompt twice and clicks each of its two buttons
 * in turn.
 */
package es.lantaza.base.genapp.receiver.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.base.genapp.AppTest;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.R;
import es.lantaza.base.genapp.prompt.PromptLocattionAlertsConfigure;
import es.lantaza.base.genapp.sqllite.DatabaseHelper;
import es.lantaza.base.genapp.sqllite.SQLite;

/**
 * Job 9: the proximity notification's actions (Not Remind, Configure, Close) sent to
 * LocationProximityChangedReceiver, and the Configure prompt's two choices.
 */
public class NotificationActionTest extends AppTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void notRemindConfigureAndCloseActionsDoTheirWork() {
		// Reached through the SQLite singleton, the same way the receiver reaches the database, so
		// both see the same row.
		DatabaseHelper db = SQLite.getInstance(ctx).getDBHelper();
		Location l = new Location("gps");
		l.setLatitude(40.4168);
		l.setLongitude(-3.7038);
		// false leaves existing rows in place; the returned id is what the action intents carry.
		long row = db.insertLocation(ctx, l, false);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Posted under id 88, the same value act() sends as the notification id, so the receiver
		// removes this notification.
		notify88();
		// Action 1 must set notRemind to 1 on the row and leave no notification posted.
		act(1, row);
		assertEquals(1, db.getLocation(row).notRemind.intValue());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// Action 3 must start the prompt activity, and the row id must arrive with it.
		act(3, row);
		Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PromptLocattionAlertsConfigure.class.getName(), prompt.getComponent().getClassName());
		assertEquals(row, prompt.getLongExtra(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_LOCATIONID, -1));

		// Posted again so that action 2 has something to remove; the size check proves it is
		// present first.
		notify88();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		act(2, row);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// Closing removes only the notification; the single row must still be stored.
		assertEquals(1, db.getLocations().size());
	}

	@Test
	public void promptDisablesAlertsOrKeepsThem() {
		// The same preferences file the prompt writes to, read back after each click.
		SharedPreferences prefs = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		Activity keep = prompt();
		// Keep must finish the activity without writing the key at all, so contains() stays false.
		// Because nothing was written, the disable check below starts from a clean file.
		keep.findViewById(R.id.promptLocationAlertsKeep).performClick();
		assertTrue(keep.isFinishing());
		assertFalse(prefs.contains(Constants.PREF_KEY__LOCATION_ALERTS_DISABLED));

		Activity disable = prompt();
		// Disable must finish the activity and store true under the alerts-disabled key.
		disable.findViewById(R.id.promptLocationAlertsDisable).performClick();
		assertTrue(disable.isFinishing());
		assertTrue(prefs.getBoolean(Constants.PREF_KEY__LOCATION_ALERTS_DISABLED, false));
	}

	/**
	 * The row id extra is passed as a long under the receiver's location-id key; setup() takes the
	 * activity through create, start and resume, so its buttons exist before they are clicked.
	 */
	private Activity prompt() {
		Intent i = new Intent(ctx, PromptLocattionAlertsConfigure.class)
				.putExtra(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_LOCATIONID, 5L);
		return Robolectric.buildActivity(PromptLocattionAlertsConfigure.class, i).setup().get();
	}

	private void notify88() {
		// Only the two strings and the id 88 are set; every other argument is null or false.
		ApplicationBase.generateSystemNotification(ctx, null, ToolBox.NOTIFICATION_PRIORITY.DEFAULT, false, null, null,
				"GenApp", "Offers nearby", null, null, null, null, null, null, null, null, null, null, false,
				null, 88, null);
	}

	/** The intent a notification button sends (ToolBox.notification_createActionButton). */
	private void act(int action, long row) {
		// The explicit component delivers the intent to LocationProximityChangedReceiver alone. It
		// carries the action code, the row id and notification id 88, the same three values a
		// notification button carries.
		ctx.sendBroadcast(new Intent(ctx, LocationProximityChangedReceiver.class)
				.setAction(LocationProximityChangedReceiver.ACTION_LOCATION_NOTIFICATION)
				.putExtra(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_ACTION, action)
				.putExtra(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_LOCATIONID, row)
				.putExtra(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_NOTID, 88));
		// The broadcast is only queued by sendBroadcast; idle() runs before callers check the row
		// or the notifications.
		idle();
	}
}
