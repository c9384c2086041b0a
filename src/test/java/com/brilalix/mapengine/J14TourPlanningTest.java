/*
 * Plans a tour on the map by tapping four points and checks that stopping the plan saves it as a
 * .TUR file that is listed and shown. planHike starts the app, optionally marks the full pack as
 * bought, presses plan on the tour tab, names the tour, taps the map, returns to the start screen
 * through the quick-start menu and presses plan again to end planning. After each test the
 * purchase is revoked and the GPS flag restored, because planning switches GPS on.
 */
package com.brilalix.mapengine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.ListMaps;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Start screen, tour tab, "plan", a name, taps on the map, then "stop planning": a saved planned tour. */
@RunWith(RobolectricTestRunner.class)
public class J14TourPlanningTest {

	/**
	 * Idles both before and after a 350 ms pause, so that work the tap posts has run before the
	 * next tap is sent.
	 */
	static void tap(int x, int y) throws Exception {
		AndroidTrackingView v = MapCatalog.getInstance().trackingLayoutA.trackingView;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(60);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
		Thread.sleep(350);
		Host.idle();
	}

	/**
	 * Tab 2 is the tour tab; planHike calls this once to start planning and once more to end it,
	 * each time confirming the dialog that the plan button opens.
	 */
	static void plan(Host host) throws Exception {
		((TabActivity) host.activity).getTabHost().setCurrentTab(2);
		host.click("button_tourplan");
		host.button(DialogInterface.BUTTON_POSITIVE);
		host.front();
	}

	/** Plans the tour Hike, as a new user or in the full version, and returns the recorder of the plan, ended. */
	static TourRecorder planHike(Host host, boolean bought) throws Exception {
		return planHike(host, bought, "Hike");
	}

	static TourRecorder planHike(Host host, boolean bought, String name) throws Exception {
		// Owning the full pack and clearing pref_freeeval makes the run count as the full version
		// instead of the demo.
		if (bought) {
			BillingHelper.setOwnedForTest("gm_fullfeature_pack", true);
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean("pref_freeeval", false).commit();
		}
		host.start();
		host.button(DialogInterface.BUTTON_POSITIVE);
		plan(host);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_edit_name)).setText(name);
		host.button(DialogInterface.BUTTON_POSITIVE);
		// the tour-changed message after the plan's creation leaves it open
		TourRecorder plan = AppState.geoService.guidance;
		// Naming the tour must have made the plan the service's guidance before any tap is made.
		assertNotNull(plan);
		// Four taps spread over the view; the test only demands that at least three of them became
		// points.
		tap(80, 150);
		tap(380, 250);
		tap(100, 450);
		tap(350, 600);
		// The plan button is on the start screen, so the quick-start menu brings that screen back
		// before planning is ended.
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_quickstart);
		Host.idle();
		host.front();
		plan(host);
		// A null guidance proves that the second press ended planning.
		assertNull(AppState.geoService.guidance);
		return plan;
	}

	// recording and planning switch GPS on
	private final boolean gps = AppState.gpsEnabled;

	@After
	public void unpaid() {
		// Revokes the purchase so that later tests start as unpaid users.
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", false);
		AppState.gpsEnabled = gps;
	}

	@Test
	public void tapsBecomeASavedPlannedTour() throws Exception {
		Host host = new Host();
		TourRecorder plan = planHike(host, false);
		assertTrue(plan.pointCount >= 3);
		// A planned tour is saved under planTourFolder with its name, here Hike.TUR.
		File tur = new File(AppState.tourPath + AppState.planTourFolder + "/Hike.TUR");
		assertTrue(tur.exists());
		assertTrue(MapCatalog.getInstance().getAllMaps(1).contains(plan.getTour()));
		assertTrue(plan.getTour().isVisible());
		// listed in the tours list
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_tour);
		((ListMaps) host.front()).getExpandableListView().expandGroup(0);
		// Idling lays out the expanded group's rows so their texts can be read.
		Host.idle();
		assertTrue(host.texts().toString(), host.texts().contains("Hike"));
	}
}
