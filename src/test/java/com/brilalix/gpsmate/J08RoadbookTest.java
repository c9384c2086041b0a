package com.brilalix.gpsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.preference.PreferenceManager;

import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.gpsmates.GeoCaching;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** J8: the roadbook (start screen, views tab): the route points of the target tour, following the fixes. */
public class J08RoadbookTest {

	@After
	public void reset() {
		MapFiles.reset();
	}

	@Test
	public void roadbookFollowsTheTargetTour() throws Exception {
		// GPS switched on by the user before (the app keeps that choice)
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_gpsuser", true).commit();
		Host host = MapFiles.startScreen();
		MapFiles.tour("Ridge.gpx", MapFiles.gpx("Ridge", 47.5, 11.0, "Hut", "Peak"));
		MapFiles.tour("Valley.gpx", MapFiles.gpx("Valley", 47.6, 11.2, "Mill", "Bridge"));
		((TabActivity) host.activity).getTabHost().setCurrentTab(0);
		host.click("gm_start_roadbook");
		Roadbook roadbook = (Roadbook) host.front();
		RoadbookFragment book = (RoadbookFragment) roadbook.getSupportFragmentManager().findFragmentById(R.id.roadb_frag);
		assertEquals("Roadbook", roadbook.getTitle().toString());
		// its menu: tour -> the tour list picks the target
		shadowOf(roadbook).clickMenuItem(R.id.gm_menu_tour);
		Activity pick = host.front();
		MapFiles.tap(host, 0, 1);
		assertTrue(pick.isFinishing());
		host.front();
		assertEquals("Roadbook - Valley", roadbook.getTitle().toString());
		// fixes: distances, and the route index moves on
		host.fix(47.6, 11.2, 500);
		MapFiles.layout(host);
		assertEquals(Arrays.asList("Mill", "0.135\nkm", "Bridge", "2.685\nkm"), host.texts().subList(0, 4));
		assertEquals(0, book.highlightedIndex);
		host.fix(47.62, 11.22, 500);
		MapFiles.layout(host);
		assertEquals(Arrays.asList("Mill", "2.551\nkm", "Bridge", "0.001\nkm"), host.texts().subList(0, 4));
		assertEquals(1, book.highlightedIndex);
		// forward: the navigation screen (GeoCaching)
		host.click("imgbutforward");
		assertEquals(GeoCaching.class.getName(), shadowOf(roadbook).getNextStartedActivity().getComponent().getClassName());
	}
}
