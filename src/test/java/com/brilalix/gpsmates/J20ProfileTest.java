package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.ListMaps;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.TourRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J20ProfileTest {
	@Test
	public void profileOfARecordedClimb() throws Exception {
		Host host = new Host().start();
		host.button(-1);
		System.out.println("J17 tourPath " + AppState.tourPath);
		new java.io.File(AppState.tourPath).mkdirs();
		TourRecorder recorder = new TourRecorder(AppState.tourPath + "Climb.TUR", 1, 0, true);
		GeoPoint p = new GeoPoint();
		for (int i = 0; i < 10; i++) {
			p.longitude = 20000000 + i * 2000;
			p.latitude = 84000000;
			p.altitude = (500 + i * 6) * 100;
			p.timestamp = 100000 + i * 60;
			p.flags = 100;
			assertTrue(recorder.addPoint(p.longitude, p.latitude, p.altitude, 0, false, 0, p));
		}
		recorder.close();
		host.click("gm_start_actions_profile");
		host.front();
		System.out.println("J17 front " + host.activity + " " + host.texts());
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_tour);
		Host.idle();
		host.front();
		System.out.println("J17 front " + host.activity + " " + host.texts());
		host.png("/tmp/j17/a.png");
	}
}
