package com.brilalix.mapoverlay;

import static org.junit.Assert.assertEquals;

import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GpsFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * A GPX file made here is imported into a POI list (waypoints) and a point list (track points),
 * then the POI list is searched for the item nearest to a position.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxImportPoiSearchTest {

	private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<gpx version=\"1.1\" creator=\"test\">"
			+ "<metadata><name>Walk</name></metadata>"
			+ "<wpt lat=\"48.137400\" lon=\"11.575500\"><ele>523.5</ele><time>2026-12-15T14:05:30Z</time>"
			+ "<name>Fountain</name><desc>at the square</desc><sym>Drinking Water</sym></wpt>"
			+ "<wpt lat=\"48.150000\" lon=\"11.580000\"><ele>510</ele><time>2026-12-15T15:00:00Z</time>"
			+ "<name>Bridge</name></wpt>"
			+ "<trk><name>Track</name><trkseg>"
			+ "<trkpt lat=\"48.100000\" lon=\"11.500000\"><ele>500</ele><time>2026-12-15T10:00:00Z</time></trkpt>"
			+ "<trkpt lat=\"48.200000\" lon=\"11.600000\"><ele>505</ele><time>2026-12-15T10:00:10Z</time></trkpt>"
			+ "</trkseg></trk></gpx>";

	private static int fixed(double degrees) {
		return (int) (degrees * 1.7453292519943295E06);
	}

	private static int time(int y, int mo, int d, int h, int mi, int s) {
		GpsFormat f = new GpsFormat();
		f.year = y;
		f.month = mo;
		f.day = d;
		f.hour = h;
		f.minute = mi;
		f.second = s;
		return Clock.fromFormat(f);
	}

	private ItemSearch importFile(Vector points) throws Exception {
		return importFile(points, GPX);
	}

	private ItemSearch importFile(Vector points, String gpx) throws Exception {
		ItemSearch pois = new ItemSearch();
		GpxImporter importer = new GpxImporter();
		// begins behind startImport's demo allowance check, with the state it sets there;
		// mode 1 imports without the progress dialog, quick mode parses on this thread
		importer.poiList = pois;
		importer.results = points;
		importer.rawInput = new ByteArrayInputStream(gpx.getBytes("UTF-8"));
		importer.outputName = importer.tourName = "walk.gpx";
		GpxImporter.current = importer;
		importer.runImport(null, importer.importMode = 1, true);
		return pois;
	}

	@Test
	public void waypointsBecomePoisWithNamesPositionsAndTimes() throws Exception {
		Vector points = new Vector();
		ItemSearch pois = importFile(points);

		assertEquals(2, pois.items.size());
		MapItem fountain = (MapItem) pois.items.get(0);
		assertEquals("Fountain", fountain.title);
		assertEquals("at the square", fountain.subtitle);
		assertEquals("Drinking Water", fountain.iconKey);
		assertEquals(fixed(48.1374), fountain.position.latitude);
		assertEquals(fixed(11.5755), fountain.position.longitude);
		assertEquals(52350, fountain.position.altitude);
		assertEquals(time(2026, 12, 15, 14, 5, 30), fountain.position.timestamp);

		MapItem bridge = (MapItem) pois.items.get(1);
		assertEquals("Bridge", bridge.title);
		// The track that follows leaves the stored waypoint where it is.
		assertEquals(fixed(48.15), bridge.position.latitude);
		assertEquals(fixed(11.58), bridge.position.longitude);
		assertEquals(time(2026, 12, 15, 15, 0, 0), bridge.position.timestamp);

		assertEquals(2, points.size());
		GeoPoint last = (GeoPoint) points.get(1);
		assertEquals(fixed(48.2), last.latitude);
		assertEquals(fixed(11.6), last.longitude);
		assertEquals(50500, last.altitude);
		assertEquals(time(2026, 12, 15, 10, 0, 10), last.timestamp);
	}

	@Test
	public void geocacheTextEndsWithItsElement() throws Exception {
		ItemSearch pois = importFile(null, GPX.replace("<sym>Drinking Water</sym>", "<groundspeak:cache><groundspeak:name>Old Fountain"
				+ "</groundspeak:name><groundspeak:short_description>Ask the baker</groundspeak:short_description></groundspeak:cache>"));
		MapItem fountain = (MapItem) pois.items.get(0);
		assertEquals(-1, fountain.title.indexOf("baker"));
		MapItem bridge = (MapItem) pois.items.get(1);
		assertEquals("Bridge", bridge.title);
		assertEquals(51000, bridge.position.altitude);
	}

	@Test
	public void nearestPoiIsFoundByDistanceAndNamed() throws Exception {
		ItemSearch pois = importFile(null);
		GeoPoint here = new GeoPoint();
		here.latitude = fixed(48.1490);
		here.longitude = fixed(11.5790);
		MapItem result = new MapItem();

		int index = pois.findNearest(here, result, "to ", false);

		assertEquals(1, index);
		assertEquals("to Bridge", result.title);
		assertEquals(fixed(48.15), result.position.latitude);
		MapItem bridge = (MapItem) pois.items.get(1);
		MapItem fountain = (MapItem) pois.items.get(0);
		// Each item keeps its distance in metres from the searched position.
		assertEquals(true, bridge.distance < 200);
		assertEquals(true, fountain.distance > 1000);
	}

	@Test(timeout = 5000)
	public void anAnswerGivenBeforeTheImportWaitsIsKept() {
		ImportThread thread = new ImportThread(new GpxImporter());
		thread.signal();
		thread.awaitSignal();
	}
}
