/*
 * Checks the notification that ApplicationBase.generateSystemNotification posts, by building one
 * through the shared post helper and reading it back from Robolectric's NotificationManager
 * shadow. The helper fills an extras bundle, adds one receiver action button tied to the given id,
 * posts, and asserts that exactly one notification exists. Each test therefore calls post once.
 * The content intent and the action's PendingIntent are unwrapped through their shadows' saved
 * intents, so the target component and extras can be checked.
 */
package es.lantaza.base.genapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.base.genapp.receiver.proximity.LocationProximityChangedReceiver;

/**
 * Job 18: ApplicationBase.generateSystemNotification posts a notification that opens
 * PrincipalActivity with the extras and carries the action buttons; without an id the buttons go.
 */
public class SystemNotificationTest extends AppTest {

	/**
	 * Robolectric's application context, used both to build the action button and to look up the
	 * notification service the post lands in.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void postsNotificationOpeningPrincipalWithExtrasAndActions() {
		Notification n = post(42);
		assertEquals("GenApp", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Offers nearby", n.extras.getString(Notification.EXTRA_TEXT));
		// getSavedIntent exposes the Intent wrapped in the PendingIntent, so the extras put into
		// the bundle in post can be read back as PrincipalActivity would get them.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PrincipalActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://www.genapp.example/ofertas", open.getStringExtra("param1"));
		assertEquals(1, open.getIntExtra("OPEN_SMARTCOUPONING", 0));
		assertEquals(1, n.actions.length);
		assertEquals("Configure", n.actions[0].title.toString());
		Intent button = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		// The button's intent carries the notification id 42 under the NOTID key; the default of
		// -1 makes a missing extra fail the check rather than match.
		assertEquals(42, button.getIntExtra(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_NOTID, -1));
	}

	@Test
	public void actionsAreDroppedWithoutNotificationId() {
		Notification n = post(null);
		// With a null id the built notification has no actions array at all, yet its content
		// intent still targets PrincipalActivity.
		assertNull(n.actions);
		assertEquals(PrincipalActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private Notification post(Integer id) {
		Bundle extras = new Bundle();
		extras.putString("param1", "http://www.genapp.example/ofertas");
		extras.putInt("OPEN_SMARTCOUPONING", 1);
		Bundle action = new Bundle();
		action.putInt(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_ACTION, 3);
		List<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
		// The id passed to the button here is the same one handed to generateSystemNotification
		// below, so button and notification share it.
		actions.add(ToolBox.notification_createActionButton(ctx, ToolBox.NOTIFICATION_ACTION_TARGET_TYPE.RECEIVER,
				LocationProximityChangedReceiver.ACTION_LOCATION_NOTIFICATION, LocationProximityChangedReceiver.class,
				LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_NOTID, id, 17301577, "Configure", action));
		ApplicationBase.generateSystemNotification(ctx, ToolBox.NOTIFICATION_STYLE.NORMAL_STYLE,
				ToolBox.NOTIFICATION_PRIORITY.DEFAULT, true, null, null, "GenApp", "Offers nearby", null, null,
				null, null, null, null, null, null, null, null, true, extras, id, actions);
		List<Notification> all = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Only the first element is returned, so a second notification left in the same test would
		// make this check fail.
		assertEquals(1, all.size());
		return all.get(0);
	}
}
