package com.brilalix.mapengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapbase.BillingHelper;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The rules the map and tour jobs rest on: slippy-map tile numbers and the tile layer's Mercator
 * projection of known points, and a tour written by the GPX, KML and LOC writers and read back
 * through the importer.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	static final double DEG = 1.7453292519943295E6;

	static int fixed(double degrees) {
		return (int) (degrees * DEG);
	}

	private final boolean demo = AppState.overrideFullscreen, full = AppState.isFlagD;
	private final Vector tours = new Vector(MapCatalog.getInstance().getAllMaps(1));
	private final Vector shown = new Vector(MapCatalog.getInstance().getVisibleMaps(1));

	@After
	public void asFound() {
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", false);
		AppState.overrideFullscreen = demo;
		AppState.isFlagD = full;
		MapCatalog.getInstance().setSelectedMap(null);
		MapCatalog.getInstance().getAllMaps(1).retainAll(tours);
		MapCatalog.getInstance().getVisibleMaps(1).retainAll(shown);
	}

	@Test
	public void knownPointsGiveTheirTilesAndPixels() throws Exception {
		// the map screen, whose tile layers keep their tile state per map view
		StubServer.start();
		new Host().start().button(-1).click("gm_start_map").front();
		TileMapLayer layer = new TileMapLayer(true);
		// London at zoom 10 lies in tile 511/340, at 0.636/0.506 of it; Sydney at zoom 12 in 3768/2457
		int lon = fixed(-0.1278), lat = fixed(51.5074);
		Point t = layer.latLonToTile(lon, lat, 10, false, null);
		assertEquals(new Point(511, 340), t);
		assertEquals(new Point(3768, 2457), layer.latLonToTile(fixed(151.2093), fixed(-33.8688), 12, false, null));
		// and back: the tile's edges, north-west corner -0.3515625 / 51.6180165
		Rect r = layer.tileToRect(t, 10, null);
		assertEquals(-0.3515625, r.left / DEG, 1e-6);
		assertEquals(51.6180165, r.top / 1e8 * 180 / Math.PI, 1e-6);
		assertTrue(r.left <= lon && lon < r.right && r.bottom <= lat && lat < r.top);

		// the projection the layer calibrates on the point's tile at zoom 17 (65489/43584) puts the
		// point at its pixel there, 120.2 px from the west and 201.0 px from the north edge (y grows north)
		t = layer.latLonToTile(lon, lat, 17, false, null);
		assertEquals(new Point(65489, 43584), t);
		MapController c = new MapController(null, MapCatalog.getInstance());
		c.drawState.zoomLevel = 17;
		layer.updateTileBounds(c, layer.tileToRect(t, 17, null));
		GeoPoint g = new GeoPoint();
		g.longitude = lon;
		g.latitude = lat;
		Point s = c.drawState.transform.geoToScreen(g);
		assertEquals(0.46944 * 256, s.x, 1.5);
		assertEquals(layer.endY - 0.78530 * 256, s.y, 1.5);
		GeoPoint back = c.drawState.transform.screenToGeo(s);
		assertEquals(-0.1278, back.longitude / DEG, 0.00002);
		assertEquals(51.5074, back.latitude / DEG, 0.00002);
	}

	/** Imports a file as the tours list's open-file menu does. */
	public static TrackOverlay importTour(String input, String output) throws Exception {
		new File(AppState.tourPath + output + ".TUR").delete();
		GeoFileImporter importer = new GeoFileImporter(null, AppState.tourPath + output, input, 0);
		importer.importThread.join(5000);
		Host.idle();
		return importer.turFile.getTour();
	}

	/** The points of a tour file, as the app's track reader reads them. */
	static List<GeoPoint> points(TrackOverlay tour) {
		final List<GeoPoint> list = new ArrayList<>();
		new TrackFileReader(tour) {
			@Override
			protected void onPoint(GeoPoint p) {
				GeoPoint copy = new GeoPoint();
				copy.copyFrom(p);
				list.add(copy);
			}
		}.readFromStart();
		return list;
	}

	/** Every point of from stands in to at the same place (and height), waypoints as waypoints. */
	static void sameIn(List<GeoPoint> from, List<GeoPoint> to, boolean heights) {
		for (GeoPoint p : from) {
			boolean found = false;
			for (GeoPoint q : to)
				found |= Math.abs(p.latitude - q.latitude) <= 2 && Math.abs(p.longitude - q.longitude) <= 2
						&& (!heights || p.altitude == q.altitude) && TrackFileReader.isBreak(p) == TrackFileReader.isBreak(q);
			assertTrue(p.latitude / DEG + "," + p.longitude / DEG + " " + p.altitude, found);
		}
	}

	static int waypoints(List<GeoPoint> points) {
		int n = 0;
		for (GeoPoint p : points)
			n += TrackFileReader.isBreak(p) ? 1 : 0;
		return n;
	}

	@Test
	public void tourWrittenAsGpxKmlAndLocReadsBack() throws Exception {
		// bought: four imports, one more than the demo allows
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_freeeval", false).commit();
		Host host = new Host().start();
		host.button(-1);
		File dir = new File(Environment.getExternalStorageDirectory(), "Download/rules");
		dir.mkdirs();
		String in = dir + "/Walk.gpx";
		try (FileWriter w = new FileWriter(in)) {
			w.write(J15TourImportTest.gpx("Walk").replace("<trk>",
					"<wpt lat=\"48.105\" lon=\"11.505\"><ele>503</ele><name>Hut &amp; Bar</name>"
					+ "<sym>Campground with drinking water and showers</sym></wpt><trk>"));
		}
		List<GeoPoint> walk = points(importTour(in, "Walk"));
		assertEquals(4, walk.size());
		assertEquals(1, waypoints(walk));
		TrackOverlay tour = (TrackOverlay) MapCatalog.getInstance().findMapByName("Walk");

		new GpxWriter(tour, dir.getPath(), false);
		List<GeoPoint> gpx = points(importTour(dir + "/Walk.GPX", "WalkGpx"));
		sameIn(walk, gpx, true);
		assertEquals(1, waypoints(gpx));

		new KmlWriter(tour, dir.getPath(), false);
		List<GeoPoint> kml = points(importTour(dir + "/Walk.KML", "WalkKml"));
		sameIn(walk, kml, true);
		assertEquals(1, waypoints(kml));

		// LOC holds the waypoints only
		new LocWriter(tour, dir.getPath(), false);
		List<GeoPoint> loc = points(importTour(dir + "/Walk.LOC", "WalkLoc"));
		assertEquals(1, loc.size());
		sameIn(loc, walk, false);
	}
}
