/*
 * Uses the DatabaseHelper taken from SQLite.getInstance to store, read, update and mark location
 * rows. When a Context is passed, the geocoder shadow fills in city Madrid and country ES. tick()
 * between writes gives every row a distinct timestamp, so ordering by last move is predictable.
 * The last test runs LocationChangeWakefulService for two fixes and reads StubServer's item
 * requests to see which location was queried.
 */
package es.lantaza.base.genapp.sqllite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import es.lantaza.base.genapp.AppTest;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.external.ProximityExternalApiTask;
import es.lantaza.base.genapp.service.LocationChangeWakefulService;
import es.lantaza.base.genapp.sqllite.tables.DBLocation;
import stubserver.StubServer;

/**
 * Job 17 (the local location store, reached as the app does through SQLite.getInstance) and its
 * rules: insert, update, Not Remind, ordering; and the Not Remind ban in LocationChangeWakefulService.
 */
@Config(shadows = AppTest.ShadowMadridGeocoder.class)
public class DatabaseHelperTest extends AppTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void storesReadsUpdatesAndMarksLocations() {
		DatabaseHelper db = SQLite.getInstance(ctx).getDBHelper();
		// false keeps existing rows; the return value is the new row id.
		long first = db.insertLocation(ctx, loc(40.4168, -3.7038), false);
		tick();
		long second = db.insertLocation(ctx, loc(40.4200, -3.7055), false);

		DBLocation row = db.getLocation(first);
		assertEquals(40.4168, row.lat, 1e-9);
		assertEquals(-3.7038, row.lng, 1e-9);
		// The city and country come from geocoding, because a Context was given.
		assertEquals("Madrid", row.city);
		assertEquals("ES", row.countryCode);
		assertEquals(0, row.notRemind.intValue());
		assertEquals(second, db.getLastLocation().id.longValue());
		// getLocations() is newest first, and getLastLocation() is its head.
		assertEquals(List.of(second, first), ids(db.getLocations()));

		tick();
		// The update writes the new coordinates and moves the first row to the newest position.
		assertTrue(db.updateLocation(ctx, row, loc(41.3874, 2.1686)));
		assertEquals(41.3874, db.getLocation(first).lat, 1e-9);
		assertEquals(first, db.getLastLocation().id.longValue());

		// updateLocationRemindOption sets notRemind to the given value, here 1.
		assertTrue(db.updateLocationRemindOption(db.getLocation(second), 1));
		assertEquals(1, db.getLocation(second).notRemind.intValue());
	}

	@Test
	public void insertClearsTheTableOnlyWhenAskedAndNeedsALocation() {
		DatabaseHelper db = SQLite.getInstance(ctx).getDBHelper();
		db.insertLocation(ctx, loc(40.0, -3.0), false);
		db.insertLocation(ctx, loc(40.1, -3.0), false);
		assertEquals(2, db.getLocations().size());
		// true empties the table before inserting. With a null Context there is no geocoding, so
		// the city is left null.
		long only = db.insertLocation(null, loc(40.2, -3.0), true);
		assertEquals(List.of(only), ids(db.getLocations()));
		assertNull("no context, no address", db.getLocation(only).city);
		// A null location returns -1, and the table is not cleared, even though true was passed.
		assertEquals(-1, db.insertLocation(ctx, null, true));
		assertEquals(1, db.getLocations().size());
	}

	@Test
	public void updatesKeepNotRemindAndNeedAStoredRow() {
		DatabaseHelper db = SQLite.getInstance(ctx).getDBHelper();
		long id = db.insertLocation(ctx, loc(40.0, -3.0), false);
		assertTrue(db.updateLocationRemindOption(db.getLocation(id), 1));
		// Updating the coordinates keeps the notRemind value of 1.
		assertTrue(db.updateLocation(ctx, db.getLocation(id), loc(40.5, -3.5)));
		assertEquals(1, db.getLocation(id).notRemind.intValue());

		DBLocation missing = db.getLocation(id);
		// 999 has no stored row, so both updates return false, a null row returns false, and no
		// row 999 is created.
		missing.id = 999;
		assertFalse(db.updateLocation(ctx, missing, loc(1, 1)));
		assertFalse(db.updateLocationRemindOption(missing, 1));
		assertFalse(db.updateLocation(ctx, null, loc(1, 1)));
		assertNull(db.getLocation(999));
	}

	@Test
	public void orderIsByLastMoveAndNotRemindDoesNotMoveARow() {
		DatabaseHelper db = SQLite.getInstance(ctx).getDBHelper();
		// With an empty table, getLastLocation() is null and getLocations() is empty.
		assertNull(db.getLastLocation());
		assertTrue(db.getLocations().isEmpty());
		long a = db.insertLocation(ctx, loc(40.0, -3.0), false);
		tick();
		long b = db.insertLocation(ctx, loc(41.0, -3.0), false);
		tick();
		// Updating a makes it newer than b.
		db.updateLocation(ctx, db.getLocation(a), loc(40.0, -3.1));
		assertEquals(List.of(a, b), ids(db.getLocations()));
		tick();
		// Changing the remind option does not move b, so a stays first and last.
		db.updateLocationRemindOption(db.getLocation(b), 1);
		assertEquals(List.of(a, b), ids(db.getLocations()));
		assertEquals(a, db.getLastLocation().id.longValue());
	}

	@Test
	public void notRemindLocationNearbyBansTheProximityQuery() throws Exception {
		ApplicationBase.enableSQLite = true;
		// The token and a 500 m radius are stored; the two rows below are about 3.7 km apart
		// (0.0332° of latitude), so neither lies within the other's radius.
		ctx.getSharedPreferences(ProximityExternalApiTask.PREF_FILE_NAME, 0).edit()
				.putString(ProximityExternalApiTask.PREF_PARAM_API_TOKEN, "genapp-proximity-token")
				.putInt(ProximityExternalApiTask.PREF_PARAM_RADIUS, 500).commit();
		DatabaseHelper db = SQLite.getInstance(ctx).getDBHelper();
		db.insertLocation(ctx, loc(40.4168, -3.7038), false);
		tick();
		long banned = db.insertLocation(ctx, loc(40.4500, -3.7038), false);
		// The newest row is marked Not Remind.
		db.updateLocationRemindOption(db.getLocation(banned), 1);

		// A fix at the Not Remind row sends no item request; the fix at the other row sends
		// exactly one, with that row's coordinates.
		changeTo(40.4500, -3.7038);
		changeTo(40.4168, -3.7038);
		assertTrue(waitFor(() -> items().size() == 1));
		assertTrue(items().get(0), items().get(0).contains("location=40.4168,-3.7038"));
		// The Not Remind row still holds 40.4500, so the later fix was not written into it.
		assertEquals("the newest row is not the one matched", 40.4500, db.getLocation(banned).lat, 1e-9);
	}

	private void changeTo(double lat, double lng) {
		Intent i = new Intent(ctx, LocationChangeWakefulService.class)
				.putExtra(LocationChangeWakefulService.LOCATION_KEY, loc(lat, lng))
				.putExtra("location_city", "Madrid")
				.putExtra(LocationChangeWakefulService.CALLING_SOURCE,
						LocationChangeWakefulService.CALLING_SOURCE_PROXIMITY_SERVICE);
		// handleIntent() runs the service's work synchronously; the item request is awaited
		// afterwards with waitFor.
		Robolectric.buildIntentService(LocationChangeWakefulService.class, i).create().handleIntent();
	}

	private static List<String> items() {
		// Filters while holding the lock of the shared requests list, so the copy is taken while
		// no other holder of that lock changes the list.
		synchronized (StubServer.requests()) {
			return StubServer.requests().stream().filter(r -> r.contains("/items/")).collect(Collectors.toList());
		}
	}

	private static Location loc(double lat, double lng) {
		// The provider is "gps"; no time or accuracy is set.
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	private static List<Long> ids(List<DBLocation> rows) {
		return rows.stream().map(r -> r.id.longValue()).collect(Collectors.toList());
	}

	/** Lets the clock move on, so rows stored next get a later ts. */
	private static void tick() {
		// Spins, yielding, until the millisecond changes, so the next write gets a later ts than
		// the previous one.
		long t = System.currentTimeMillis();
		while (System.currentTimeMillis() == t) Thread.yield();
	}
}
