package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.BillingHelper;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapbase.TripStats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * J21: views tab -> cockpit; the values the fixes give, start day / end day into DayTrips.db, the
 * day trips list (full version) and a stored day shown in the cockpit, clear.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J21CockpitTest {
	private final boolean demo = AppState.overrideFullscreen, full = AppState.isFlagD, gps = AppState.gpsByUser;

	@After
	public void asFound() {
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", false);
		AppState.overrideFullscreen = demo;
		AppState.isFlagD = full;
		AppState.gpsByUser = gps;
		CockpitFragment.selectedDay = 0;
		new File(CockpitFragment.dayTripsDbPath).delete();
	}

	private static Activity cockpit(Host host) throws Exception {
		host.button(DialogInterface.BUTTON_POSITIVE);
		host.click("gm_start_tripcomputer");
		return host.front();
	}

	private static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		Host.idle();
	}

	@Test
	public void daysAreStoredListedAndShown() throws Exception {
		// GPS switched on by the user before, and a day running since yesterday, as the service keeps them
		int yesterday = Clock.currentDay() - 86400, today = Clock.currentDay();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_gpsuser", true).putBoolean("data_bcdayrunning", true).putInt("data_bcday", yesterday)
				.putInt("data_bcdistday", 42000).putInt("data_bcdisttotal", 42000).putInt("data_bcmaxheight", 900)
				.putInt("data_bcminheight", 400).putInt("data_bcheightascend", 650).commit();
		new File(CockpitFragment.dayTripsDbPath).delete();
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", true);
		Host host = new Host().start();
		Activity cockpit = cockpit(host);
		CockpitView view = (CockpitView) cockpit.findViewById(R.id.view_cp);
		assertEquals("Cockpit - Current values", cockpit.getTitle().toString());

		// end day stores yesterday; start day starts today's values, the totals run on
		menu(cockpit, R.id.menu_endday);
		menu(cockpit, R.id.menu_startday);
		TripStats live = GeoServiceBase.tripStats;
		assertEquals(0, live.distDay);
		assertEquals(42000, live.distTotal);

		// four fixes 111 m apart northwards, climbing 5 m each; the day's clock runs a second between
		for (int i = 0; i < 4; i++) {
			for (int wait = 0; i == 2 && wait < 15 && live.timeDay < 1; wait++) {
				Thread.sleep(300);
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			}
			host.fix(48.0 + i * 0.001, 11.0, 500 + i * 5);
		}
		host.png("target/j21-cockpit.png");
		assertEquals(333, live.distDay, 2);
		assertEquals(42000 + live.distDay, live.distTotal);
		assertEquals(515, live.maxHeight);
		assertEquals(500, live.minHeight);
		// the first two fixes set where the climb counts from
		assertEquals(10, live.heightAscend);
		assertEquals(515, GeoServiceBase.position.altitude / 100);
		assertTrue(live.timeDay >= 1);
		assertEquals(live.distDay * 36 / live.timeDay, live.avgSpeedDay);
		assertFalse(view.noData);
		menu(cockpit, R.id.menu_endday);

		// the day trips list: current values, today, yesterday
		menu(cockpit, R.id.menu_daytrips);
		Activity trips = host.front();
		host.png("target/j21-daytrips.png");
		assertEquals(Arrays.asList("Current values", Clock.formatDate(today), Clock.formatDate(yesterday), "Day trips"), host.texts());

		// yesterday chosen: the cockpit shows its stored values
		ListView list = (ListView) trips.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(2);
		assertTrue(trips.isFinishing());
		host.front();
		// the cockpit refreshes when its blink phase turns, about once a second
		for (int i = 0; i < 10 && !view.noData; i++) {
			Thread.sleep(300);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		host.png("target/j21-yesterday.png");
		assertTrue(view.noData);
		assertEquals("Cockpit - " + Clock.formatDate(yesterday), cockpit.getTitle().toString());
		assertEquals(42000, view.stats.distDay);
		assertEquals(900, view.stats.maxHeight);
		assertEquals(400, view.stats.minHeight);
		assertEquals(650, view.stats.heightAscend);

		// clear resets the totals that start day keeps
		menu(cockpit, R.id.menu_clear);
		assertEquals(0, live.distTotal);
		assertEquals(0, live.timeTotal);
		assertEquals(0, live.maxSpeed);
	}

	@Test
	public void dayTripsAreAFullVersionFeature() throws Exception {
		Host host = new Host().start();
		Activity cockpit = cockpit(host);
		menu(cockpit, R.id.menu_daytrips);
		assertNull(shadowOf(cockpit).getNextStartedActivity());
		assertTrue(host.texts().toString(), host.texts().contains("Day trips: This function is part of the full feature pack."));
	}
}
