package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapbase.TripStats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The cockpit's day: Start Day resets the day values of the service, End Day stores them in
 * DayTrips.db, DayTrips lists the stored day and the cockpit shows its values again.
 */
@RunWith(RobolectricTestRunner.class)
public class CockpitDayTripsTest {

	@Test
	public void dayValuesAreStoredListedAndShown() {
		new File(CockpitFragment.dayTripsDbPath).getParentFile().mkdirs();
		new File(CockpitFragment.dayTripsDbPath).delete();
		CockpitFragment.selectedDay = 0;

		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		AppState.setActivity(activity);
		GeoService service = new GeoService();
		AppState.geoService = service;

		// The cockpit page shows the live values of the service.
		CockpitFragment fragment = new CockpitFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		CockpitView view = (CockpitView) fragment.getView().findViewById(R.id.view_cp);
		fragment.updateView();
		assertSame(GeoServiceBase.tripStats, view.stats);
		assertFalse(view.noData);

		// Start Day: the day values start again, the totals stay.
		TripStats stats = GeoServiceBase.tripStats;
		stats.distDay = 999;
		stats.distTotal = 50000;
		stats.heightAscend = 77;
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_startday));
		assertTrue(service.bcDayRunning);
		assertEquals(Clock.currentDay(), service.bcDay);
		assertEquals(0, stats.distDay);
		assertEquals(0, stats.heightAscend);
		assertEquals(50000, stats.distTotal);

		// The day's ride, then End Day writes it to DayTrips.db.
		stats.maxSpeed = 452;
		stats.avgSpeed = 187;
		stats.avgSpeedDay = 150;
		stats.distDay = 23456;
		stats.distTotal = 73456;
		stats.maxHeight = 612;
		stats.minHeight = 488;
		stats.heightAscend = 321;
		stats.heightDescend = 298;
		stats.time = 4500;
		stats.timeDay = 5400;
		stats.timeTotal = 9000;
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_endday));
		assertFalse(service.bcDayRunning);

		String date = Clock.formatDate(service.bcDay);
		ArrayList<String> dates = CockpitFragment.getTripDateList();
		assertEquals(2, dates.size());
		assertEquals(activity.getString(R.string.current_values), dates.get(0));
		assertEquals(date, dates.get(1));
		assertEquals(service.bcDay, CockpitFragment.getTripIdForDate(date));

		// DayTrips lists the stored day; choosing it selects that day for the cockpit.
		DayTrips trips = Robolectric.buildActivity(DayTrips.class).create().get();
		ListView list = trips.getListView();
		assertEquals(2, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text);
		assertEquals(date, row.getText().toString());
		shadowOf(list).performItemClick(1);
		assertEquals(service.bcDay, CockpitFragment.selectedDay);
		assertTrue(trips.isFinishing());

		// The cockpit now shows the stored day instead of the live values.
		stats.distDay = 0;
		stats.maxSpeed = 0;
		fragment.updateView();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.noData);
		assertEquals(23456, view.stats.distDay);
		assertEquals(452, view.stats.maxSpeed);
		assertEquals(321, view.stats.heightAscend);
		assertEquals(298, view.stats.heightDescend);
		assertEquals(488, view.stats.minHeight);
		assertEquals(9000, view.stats.timeTotal);
		assertEquals("Cockpit - " + date, activity.getTitle().toString());
	}

	@After
	public void liveValuesAgain() {
		CockpitFragment.selectedDay = 0;
		AppState.geoService = null;
		GeoServiceBase.tripStats = new TripStats();
	}
}
