package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.ListMaps;
import com.brilalix.gpsmate.RoadbookFragment;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.BillingHelper;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J19: navigation screen (views tab, GeoCaching) with a target: bearing, distance and height
 * difference follow the GPS fixes, and the target sound plays near the target; along a tour the
 * waypoint index advances and the roadbook follows.
 * Distances and bearings expected from PROJ's geodesic on WGS84.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J19NavigationTest {
	private Host host;
	private final boolean gps = AppState.gpsEnabled, sound = AppState.acousticSignal, tracking = AppState.gpsTracking;

	@After
	public void restore() {
		if (AppState.geoService != null)
			AppState.geoService.stopTracking();
		AppState.gpsEnabled = gps;
		AppState.acousticSignal = sound;
		AppState.gpsTracking = tracking;
	}

	/**
	 * GPS on through the context menu. It is switched off and on once more: the static fix listener
	 * an earlier test's service left behind is then replaced by one of this test's service.
	 */
	private void gpsOn() throws Exception {
		for (String item : AppState.gpsEnabled ? new String[] { "GPS off", "GPS on" }
				: new String[] { "GPS on", "GPS off", "GPS on" }) {
			host.click("imgbutcontext");
			host.pick(item);
		}
	}

	private void type(String id, String text) {
		EditText e = (EditText) host.view(id);
		e.requestFocus();
		e.setText(text);
	}

	/** A fix, then two rounds of the service's periodic update, which times itself by the wall clock. */
	private void fix(double lat, double lon, double alt) throws InterruptedException {
		host.fix(lat, lon, alt);
		for (int i = 0; i < 2; i++) {
			Thread.sleep(150);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		}
	}

	private static void assertNavigation(int metres, int bearing, int heightDiff) {
		MapCatalog c = MapCatalog.getInstance();
		assertEquals(metres, c.targetDistance, metres / 200 + 2);
		assertEquals(bearing, c.targetBearing);
		assertEquals(c.targetBearing - AppState.geoService.heading, c.relativeTargetBearing);
		assertEquals(heightDiff, (c.pending.altitude - AppState.geoService.position.altitude) / 100);
	}

	@Test
	public void bearingDistanceAndHeightFollowTheFixes() throws Exception {
		StubServer.start();
		host = new Host().start();
		PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putBoolean("pref_acousticsignal", true).commit();
		host.button(-1);
		host.click("gm_start_map");
		host.front();
		gpsOn();
		host.click("imgbutcontext");
		host.pick("Enter position");
		type("id_dlg_edit_latitude", "47.421");
		type("id_dlg_edit_longitude", "10.985");
		host.button(-3);
		for (int i = 0; i < 100 && MapCatalog.getInstance().pending.altitude < 0; i++)
			Thread.sleep(50);
		assertEquals(29300, MapCatalog.getInstance().pending.altitude);
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_quickstart);
		host.front();
		((TabActivity) host.activity).getTabHost().setCurrentTab(0);
		host.click("gm_start_actions_navigation");
		host.front();
		assertEquals(GeoCaching.class, host.activity.getClass());

		String hut = AppState.gpsMateRootPath + "Sound/Hut.wav";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hut), new ShadowMediaPlayer.MediaInfo(300, 0));
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		// 2.3 km south of the target (293 m high at the stand-in elevation service), at 600 m
		fix(47.40, 10.985, 600);
		assertNavigation(2335, 0, -307);
		// 2.6 km west, at 700 m
		fix(47.421, 10.95, 700);
		assertNavigation(2641, 90, -407);
		host.png("target/j19-west.png");
		assertTrue(players.isEmpty());
		// 100 m south: inside the 95..105 m sound zone
		fix(47.4201, 10.985, 300);
		assertNavigation(100, 0, -7);
		for (int i = 0; i < 100 && players.isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(hut), players.get(0).getDataSource());
	}

	@Test
	public void alongARouteTheIndexAdvancesAndTheRoadbookFollows() throws Exception {
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", true);
		try {
			StubServer.start();
			host = new Host().start();
			host.button(-1);
			// a planned tour with three waypoints (markers) heading north-east
			new File(AppState.tourPath).mkdirs();
			TourRecorder recorder = new TourRecorder(AppState.tourPath + "Alpen.TUR");
			double[][] waypoints = { { 47.40, 10.98 }, { 47.41, 10.99 }, { 47.42, 11.00 } };
			for (double[] w : waypoints) {
				GeoPoint p = new GeoPoint();
				p.latitude = (int) (w[0] * 1.7453292519943295E06);
				p.longitude = (int) (w[1] * 1.7453292519943295E06);
				recorder.addPoint(1, 1, 0, 0, true, 0, p);
				recorder.writeMarker(recorder.getTour(), "Hut");
			}
			recorder.close();

			// map, GPS on, tour list, long press on the tour, "Navigate"
			host.click("gm_start_map");
			host.front();
			Activity map = host.activity;
			gpsOn();
			shadowOf(map).clickMenuItem(R.id.gm_menu_tour);
			host.front();
			ExpandableListView groups = ((ListMaps) host.activity).getExpandableListView();
			groups.expandGroup(0);
			host.png("target/j19-tours.png");
			groups.showContextMenuForChild(groups.getChildAt(1));
			Host.idle();
			host.pick("Navigate");
			assertTrue(host.activity.isFinishing());
			assertEquals(map, host.front());
			assertEquals("Alpen", MapCatalog.getInstance().getCurrentMap().label);
			assertEquals(3, MapCatalog.getInstance().nearestPoint.entries.size());

			// start screen, views tab, roadbook
			shadowOf(map).clickMenuItem(R.id.gm_menu_quickstart);
			host.front();
			((TabActivity) host.activity).getTabHost().setCurrentTab(0);
			host.click("gm_start_roadbook");
			host.front();
			assertEquals("Roadbook - Alpen", host.activity.getTitle().toString());
			RoadbookFragment roadbook = AppState.geoService.roadbookFragment;

			// fixes along the way: the waypoint being approached is the target, and the roadbook
			// selects it (at the third fix both first waypoints are 672 m away; the second is ahead)
			double[][] fixes = { { 47.39, 10.975, 0, 1174 }, { 47.395, 10.978, 0, 576 },
					{ 47.405, 10.985, 1, 672 }, { 47.415, 10.995, 2, 672 } };
			for (double[] f : fixes) {
				fix(f[0], f[1], 500);
				assertEquals((int) f[2], MapCatalog.getInstance().nearestTourIndex);
				assertEquals((int) f[2], roadbook.highlightedIndex);
				assertEquals(f[3], MapCatalog.getInstance().targetDistance, 6);
			}
			host.png("target/j19-roadbook.png");
		} finally {
			BillingHelper.setOwnedForTest("gm_fullfeature_pack", false);
		}
	}
}
