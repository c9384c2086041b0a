/*
 * Taps the map view at a third and at two thirds of its size, waits for the elevation lookups and
 * compares the tapped point's altitude and the info view's text with what the stub server answers
 * for that point. tap sends a short down/up pair, waits until PlacesSearch.elevationTasks is empty
 * and returns the map controller's centre as the tapped point. served asks the server directly for
 * the expected metres.
 */
package com.brilalix.mapengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.brilalix.gpsmate.GPSMate;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.stubs.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J12: a tap on the map sets the point there and asks the elevation server (ElevationTask). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J12ElevationTest {
	GPSMate map;
	AndroidTrackingView view;

	@After
	public void restart() throws Exception {
		// Restarts the server after each test, since one of them stops it.
		StubServer.start();
	}

	void startMap() throws Exception {
		Host host = new Host().start().button(-1);
		host.click("gm_start_map");
		map = (GPSMate) host.front();
		view = MapCatalog.getInstance().trackingLayoutC.trackingView;
	}

	/** A quick tap on the map view; returns the point it set, once the elevation task has ended. */
	GeoPoint tap(float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		// Both events share down time t and are 40 ms apart, so the view sees one short tap rather
		// than a press.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(40);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		// Waits at most 10 s for the elevation task to end; the idle afterwards lets its posted
		// result reach the views.
		for (int i = 0; i < 200 && !PlacesSearch.elevationTasks.isEmpty(); i++)
			Thread.sleep(50);
		Host.idle();
		return view.mapController.getCenter();
	}

	/** What the server answers for the point, in metres. */
	static int served(GeoPoint p) throws Exception {
		// Locale.ENGLISH makes %f write a dot as decimal separator; trim drops surrounding
		// whitespace such as a trailing newline before parsing.
		try (InputStream in = new URL(String.format(Locale.ENGLISH, "http://ws.geonames.org/srtm3?lat=%f&lng=%f",
				p.latitude / 1.7453292519943295E06, p.longitude / 1.7453292519943295E06)).openStream()) {
			return Integer.parseInt(new String(in.readAllBytes()).trim());
		}
	}

	@Test
	public void tappedPointsGetTheServersAltitude() throws Exception {
		StubServer.start();
		startMap();
		GeoPoint a = tap(view.getWidth() / 3, view.getHeight() / 3);
		int metres = served(a);
		// The altitude is kept in hundredths of a metre, so a served 520 m is expected as 52000.
		assertEquals(metres * 100, a.altitude);
		assertEquals("H " + metres + "m", map.infoView.targetAltitudeText);
		GeoPoint b = tap(view.getWidth() * 2 / 3, view.getHeight() * 2 / 3);
		assertNotEquals(a.latitude, b.latitude);
		assertEquals(served(b) * 100, b.altitude);
		assertEquals("H " + served(b) + "m", map.infoView.targetAltitudeText);
	}

	@Test
	public void serverStoppedLeavesTheAltitudeUnknown() throws Exception {
		startMap();
		StubServer.stop();
		GeoPoint a = tap(view.getWidth() / 3, view.getHeight() / 3);
		// With no answer the altitude keeps the value -100000 and the text shows "H ---".
		assertEquals(-100000, a.altitude);
		assertEquals("H ---", map.infoView.targetAltitudeText);
	}
}
