package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.BillingHelper;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.TourRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * J20: views tab -> profile with a tour of the full version; the graph, zoom, markers, tour data,
 * the time axis of the profile settings, the PNG next to the tour, and the refresh while recording.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J20ProfileTest {
	private final boolean demo = AppState.overrideFullscreen, full = AppState.isFlagD;

	@After
	public void asFound() {
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", false);
		AppState.overrideFullscreen = demo;
		AppState.isFlagD = full;
		AppState.timeBasedProfile = false;
		MapCatalog.getInstance().setSelectedMap(null);
		GeoService.currentTour = null;
	}

	/** The start screen, the info dialog accepted; the full version where it is bought. */
	private static Host start(boolean bought) throws Exception {
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", bought);
		Host host = new Host().start();
		host.button(DialogInterface.BUTTON_POSITIVE);
		return host;
	}

	/** Profile menu -> tour: the tour list, the tour of that name chosen, back to the profile. */
	private static void chooseTour(Host host, Activity profile, String name) throws Exception {
		shadowOf(profile).clickMenuItem(R.id.gm_menu_tour);
		Host.idle();
		Activity list = host.front();
		ExpandableListView tours = (ExpandableListView) list.findViewById(android.R.id.list);
		tours.expandGroup(0);
		host.png("target/j20-tours.png");
		int row = 1 + MapCatalog.getInstance().getVisibleMaps(1).indexOf(MapCatalog.getInstance().findMapByName(1, name));
		tours.performItemClick(tours.getChildAt(row), row, 0);
		assertTrue(list.isFinishing());
		host.front();
		host.png("target/j20.png");
	}

	private static void tap(View v, float x, long ms) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, 300, 0));
		Host.idle();
	}

	@Test
	public void profileOfATourWithAClimb() throws Exception {
		Host host = start(true);
		// ten points eastwards, one minute apart at 5.1 km/h, climbing 6 m each
		TourRecorder recorder = new TourRecorder(AppState.tourPath + "Climb.TUR");
		GeoPoint p = new GeoPoint();
		for (int i = 0; i < 10; i++) {
			p.longitude = 20000000 + i * 2000;
			p.latitude = 84000000;
			p.altitude = (500 + i * 6) * 100;
			p.timestamp = 100000 + i * 60;
			p.flags = 51;
			assertTrue(recorder.addPoint(p.longitude, p.latitude, p.altitude, 0, false, 0, p));
		}
		recorder.close();
		host.click("gm_start_actions_profile");
		Activity profile = host.front();
		chooseTour(host, profile, "Climb");
		assertEquals("Climb", MapCatalog.getInstance().getSelectedMap().label);

		// the altitude graph over distance
		ProfileViewGraph graph = (ProfileViewGraph) profile.findViewById(R.id.profgraph);
		ProfileGraphData data = graph.profileData;
		assertEquals(10, data.pointCount);
		assertEquals(500, data.minAltitude);
		assertEquals(554, data.maxAltitude);
		assertEquals(data.totalDistance / data.columns, data.stepSize, 1e-9);

		// a tap sets marker B, a long press marker A; each stands at the track point it snapped to
		View scroll = profile.findViewById(R.id.profgraphscroll);
		tap(scroll, scroll.getWidth() / 4, 100);
		tap(scroll, scroll.getWidth() * 3 / 4, 1000);
		float scale = graph.zoom / 1600f, spacing = data.columns / 9f;
		int b = Math.round(scroll.getWidth() / 4 / scale / spacing), a = Math.round(scroll.getWidth() * 3 / 4 / scale / spacing);
		assertTrue(graph.markerA.isVisible() && graph.markerB.isVisible() && a > b);
		assertEquals(a * spacing, graph.markerA.markerX, 1);
		assertEquals(b * spacing, graph.markerB.markerX, 1);
		assertEquals(500 + a * 6, graph.markerA.point.altitude / 100);
		assertEquals(500 + b * 6, graph.markerB.point.altitude / 100);
		// B shows the span to A: its distance and the 6 m of each segment
		assertEquals((a - b) * data.distance / 9, graph.markerB.distance, 2);
		assertEquals((a - b) * 6, graph.markerB.climbUp + graph.markerB.climbDown);
		host.png("target/j20-markers.png");

		// zoom in doubles the graph's scale, zoom out halves it
		host.click("imgbutzi");
		host.png("target/j20-zoom.png");
		assertEquals(400, graph.zoom);
		host.click("imgbutzo");
		host.click("imgbutzo");
		assertEquals(100, graph.zoom);

		// tour data
		shadowOf(profile).clickMenuItem(R.id.gm_menu_tourdata);
		Host.idle();
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Distance 0.767km", "Duration 0:09:00",
				"Min. altitude 500m", "Max. altitude 554m", "Ascent rate 360 Hm/h")));
		ShadowDialog.getLatestDialog().dismiss();

		// saved as PNG next to the tour
		shadowOf(profile).clickMenuItem(R.id.gm_menu_saveprint);
		File png = new File(AppState.tourPath + "Climb.png");
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(png)) {
			BitmapFactory.decodeStream(in, null, size);
		}
		assertEquals(graph.getWidth() + scroll.getPaddingLeft(), size.outWidth);
		assertEquals(profile.getString(R.string.toast_saveprofile) + png, ShadowToast.getTextOfLatestToast());

		// the profile settings' linear time axis: the graph runs over the tour's time
		shadowOf(profile).clickMenuItem(R.id.gm_menu_setting);
		PreferenceManager.getDefaultSharedPreferences(host.front()).edit().putBoolean("prefprof_timelinear", true).commit();
		host.activity.onBackPressed();
		host.front();
		host.draw();
		assertEquals((double) data.duration / data.columns, data.stepSize, 1e-9);
	}

	@Test
	public void theDemoSavesNoProfile() throws Exception {
		Host host = start(false);
		host.click("gm_start_actions_profile");
		shadowOf(host.front()).clickMenuItem(R.id.gm_menu_saveprint);
		Host.idle();
		assertTrue(host.texts().toString(), host.texts().contains("Save profile: This function is part of the full feature pack."));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileRefreshesWhileATourRecords() throws Exception {
		// GPS switched on by the user before (the app keeps that choice)
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_gpsuser", true).commit();
		Host host = start(true);
		Activity start = host.activity;
		((TabActivity) start).getTabHost().setCurrentTab(2);
		host.click("button_tourrecord");
		Activity map = host.front();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_edit_name)).setText("Ride");
		host.button(DialogInterface.BUTTON_POSITIVE);
		fixes(host, 0, 3);
		map.onBackPressed();
		host.front();
		((TabActivity) start).getTabHost().setCurrentTab(0);
		host.click("gm_start_actions_profile");
		Activity profile = host.front();
		chooseTour(host, profile, "Ride");
		assertEquals("Ride", MapCatalog.getInstance().getSelectedMap().label);
		ProfileGraphData data = ((ProfileViewGraph) profile.findViewById(R.id.profgraph)).profileData;
		int points = GeoService.currentTour.getSession().pointCount, drawn = data.pointCount;
		assertTrue(points > 0);
		assertEquals(points, drawn);

		// the fixes recorded now are drawn too
		fixes(host, 3, 3);
		host.png("target/j20-recording.png");
		assertTrue(GeoService.currentTour.getSession().pointCount > points);
		assertEquals(GeoService.currentTour.getSession().pointCount, data.pointCount);
	}

	/**
	 * Fixes a second apart northwards, climbing 4 m each. The second the looper runs first runs the
	 * profile's refresh task and the service's periodic update, which takes the service's 800 ms slot
	 * for views, so the fix comes a second after it.
	 */
	private static void fixes(Host host, int from, int n) throws Exception {
		for (int i = from; i < from + n; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(1000);
			host.fix(48.1 + i * 0.001, 11.5, 500 + i * 4);
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
