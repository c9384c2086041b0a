package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.TourRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The profile's graph data from a recorded track: ProfileTrackSource reads the .TUR file that
 * TourRecorder wrote, ProfileGraphData takes the totals and places every point in the graph.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileGraphDataTest {

	@Test
	public void graphDataOfARecordedTrack() throws Exception {
		boolean demo = AppState.overrideFullscreen, full = AppState.isFlagD;
		new Host().start();
		try {
			String path = RuntimeEnvironment.getApplication().getFilesDir() + "/Tour/Profile.TUR";
			TourRecorder recorder = new TourRecorder(path, 1, 0, true);
			GeoPoint p = new GeoPoint();
			// ten points eastwards, climbing 6 m and one minute apart, at 10.0 km/h
			for (int i = 0; i < 10; i++) {
				p.longitude = 20000000 + i * 2000;
				p.latitude = 84000000;
				p.altitude = (500 + i * 6) * 100;
				p.timestamp = 100000 + i * 60;
				p.flags = 100;
				assertTrue(recorder.addPoint(p.longitude, p.latitude, p.altitude, 0, false, 0, p));
			}
			recorder.close();
			MapCatalog.getInstance().setSelectedMap(recorder.getTour());

			ProfileTrackSource source = new ProfileTrackSource();
			ProfileGraphData data = new ProfileGraphData(source);
			source.setOutput(data);
			data.columns = 400;
			data.height = 200;
			// the totals of the first pass: metres after computeScales
			data.computeScales();
			assertEquals(554, data.maxAltitude);
			assertEquals(500, data.minAltitude);
			assertEquals(54, data.ascent);
			assertEquals(0, data.descent);

			// the second pass places the points; ascent and descent run along in centimetres
			data.prepare();
			assertEquals(5400, data.ascent);
			assertEquals(100, data.maxSpeed);
			assertEquals(540, data.duration);
			assertEquals(100000, data.startTime);
			assertEquals(100540, data.endTime);
			assertTrue(data.totalDistance > 700 && data.totalDistance < 800);
			assertEquals(data.totalDistance, data.distance, 0.001);
			assertEquals(10, data.pointCount);

			// the altitude curve runs across the graph from the bottom left up to the right
			RectF bounds = new RectF();
			data.mainPath.computeBounds(bounds, true);
			assertEquals(0, bounds.left, 1);
			assertEquals(data.columns, bounds.right, 1);
			assertTrue(bounds.top >= 0 && bounds.bottom <= data.height);
			assertTrue(bounds.bottom - bounds.top > 0);
		} finally {
			AppState.overrideFullscreen = demo;
			AppState.isFlagD = full;
			MapCatalog.getInstance().setSelectedMap(null);
		}
	}
}
