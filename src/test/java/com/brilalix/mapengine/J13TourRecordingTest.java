package com.brilalix.mapengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmate.ListMaps;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Start screen, tour tab, "record", a name, GPS fixes (one slow update each 800 ms, one point per
 * second of the filter), pause and resume on the start screen, stop: one .TUR file.
 */
@RunWith(RobolectricTestRunner.class)
public class J13TourRecordingTest {

	/**
	 * Fixes 133 m apart; fix 0 comes after the GPS's first-fix event, so the app flags it. Each fix
	 * waits 1050 ms after the last step, which may have run the service's periodic update: the slow
	 * block (800 ms, wall clock) then always runs for the fix, and points are whole seconds apart.
	 */
	private static void fixes(Host host, int from, int n) throws Exception {
		if (from == 0)
			for (GpsStatus.Listener l : shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE)).getGpsStatusListeners())
				l.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		for (int i = from; i < from + n; i++) {
			Host.idle();
			Thread.sleep(1050);
			host.fix(48.1 + i * 0.001, 11.5 + i * 0.001, 500 + i);
		}
	}

	private static void tourTab(Host host) throws Exception {
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_quickstart);
		Host.idle();
		host.front();
		((TabActivity) host.activity).getTabHost().setCurrentTab(2);
	}

	// recording and planning switch GPS on
	private final boolean gps = AppState.gpsEnabled;

	@After
	public void gpsAsFound() {
		AppState.gpsEnabled = gps;
		AppState.tourPaused = false;
		if (GeoService.currentTour != null)
			GeoService.currentTour.stop();
	}

	@Test
	public void fixesBecomeOneTrackFile() throws Exception {
		// a new user, who switched GPS on before (the app keeps that choice)
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_gpsuser", true).commit();
		Host host = new Host().start();
		host.button(DialogInterface.BUTTON_POSITIVE);
		((TabActivity) host.activity).getTabHost().setCurrentTab(2);
		host.click("button_tourrecord");
		host.front();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_edit_name)).setText("Walk");
		host.button(DialogInterface.BUTTON_POSITIVE);
		TourRecorder track = GeoService.currentTour.getSession();
		// the first fix only starts the track
		fixes(host, 0, 4);
		assertEquals(3, track.pointCount);
		assertTrue(track.getTour().isVisible() && MapCatalog.getInstance().getVisibleMaps(1).contains(track.getTour()));

		tourTab(host);
		host.click("button_tourpause");
		assertTrue(host.texts().contains("Continue tour"));
		fixes(host, 4, 2);
		assertEquals(3, track.pointCount);
		host.click("button_tourpause");
		fixes(host, 6, 2);
		assertEquals(5, track.pointCount);

		host.click("button_tourrecord");
		host.front();
		assertNull(GeoService.currentTour);
		assertNull(track.getTour().file);
		File tur = new File(AppState.tourPath + AppState.newTourFolder + "/Walk.TUR");
		assertEquals(tur.getPath(), track.getTour().imagePath);
		// header 120 bytes, a tile block 24, five points of 36, start mark 8, end 16 (and a time mark)
		assertTrue(tur.length() >= 120 + 24 + 5 * 36 + 8 + 16);
		assertTrue(MapCatalog.getInstance().getAllMaps(1).contains(track.getTour()));
		// listed in the tours list
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_tour);
		((ListMaps) host.front()).getExpandableListView().expandGroup(0);
		Host.idle();
		assertTrue(host.texts().toString(), host.texts().contains("Walk"));
	}

	@Test
	public void farFilterOfTheTourSettingsDropsShortSteps() throws Exception {
		// tour settings: filter "far" (steps of 150 m and more); the fixes are 133 m apart
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_freeeval", true).putString("pref_filter", "2").commit();
		Host host = new Host().start();
		host.button(DialogInterface.BUTTON_POSITIVE);
		((TabActivity) host.activity).getTabHost().setCurrentTab(2);
		host.click("button_tourrecord");
		host.front();
		host.button(DialogInterface.BUTTON_POSITIVE);
		TourRecorder track = GeoService.currentTour.getSession();
		fixes(host, 0, 4);
		// the first fix starts the track; of the fixes 1, 2, 3 only 1 and 3 (268 m on) are kept
		assertEquals(2, track.pointCount);
	}
}
