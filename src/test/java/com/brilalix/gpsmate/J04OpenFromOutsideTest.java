package com.brilalix.gpsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.GPSMateAd;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapController;
import com.brilalix.mapengine.MapRulesTest;
import com.brilalix.mapengine.OsmProjection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;

/** J4: VIEW intents from outside reach the map screen through the manifest's filters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J04OpenFromOutsideTest {
	@Test
	public void geoUriCentresTheMapAtTheZoomGiven() throws Exception {
		Host h = J02MapScreenTest.openMap();
		h.open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.5,10.2")).putExtra("zoom", "12"));
		assertTrue(h.activity instanceof GPSMateAd);
		J02MapScreenTest.settle(h);
		MapController c = MapCatalog.getInstance().trackingLayoutA.trackingView.mapController;
		assertEquals(47.5, c.viewState.gpsSatellites / J02MapScreenTest.DEG, 0.001);
		assertEquals(10.2, c.viewState.gpsFixes / J02MapScreenTest.DEG, 0.001);
		assertEquals(OsmProjection.resolutionForZoom(12), c.viewState.zoomLevel);
	}

	@Test
	public void tourFilesMeetTheDemoImportLimit() throws Exception {
		Host h = J02MapScreenTest.openMap();
		File gpx = new File(AppState.tourPath, "mine.gpx");
		gpx.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(gpx)) {
			w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Mine</name><trkseg>"
					+ "<trkpt lat=\"48.10\" lon=\"11.50\"/><trkpt lat=\"48.12\" lon=\"11.54\"/></trkseg></trk></gpx>");
		}
		h.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
		assertTrue(h.texts().toString(), h.texts().contains("Tour import: This function is part of the full feature pack."));
		h.button(-1);
		// a link is downloaded into the tour folder by the same importer, behind the same check
		h.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gpsapp.example/download/tours/Lake.gpx")));
		assertTrue(h.texts().toString(), h.texts().contains("Tour import: This function is part of the full feature pack."));
		assertFalse(new File(AppState.tourPath, "Lake.gpx").exists());
	}

	@Test
	public void openedToursAreShownAtTheirStart() throws Exception {
		Host h = MapFiles.start();
		try {
			// tours far from the map's view: a tour file (made by the importer) and a GPX file
			MapFiles.tour("Far.gpx", MapFiles.gpx("Far", -33.86, 151.21));
			h.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(AppState.tourPath, "Far.TUR"))));
			MapController c = MapCatalog.getInstance().trackingLayoutA.trackingView.mapController;
			assertEquals(-33.86, c.viewState.gpsSatellites / J02MapScreenTest.DEG, 0.001);
			assertEquals(151.21, c.viewState.gpsFixes / J02MapScreenTest.DEG, 0.001);
			String cape = MapFiles.root() + "Cape.gpx";
			MapFiles.write(cape, MapFiles.gpx("Cape", -34.36, 18.47));
			h.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(cape))));
			// the import the map screen started, from behind the allowance check
			MapRulesTest.importTour(((GPSMate) h.activity).handler, cape, "Cape");
			c = MapCatalog.getInstance().trackingLayoutA.trackingView.mapController;
			assertEquals(-34.36, c.viewState.gpsSatellites / J02MapScreenTest.DEG, 0.001);
			assertEquals(18.47, c.viewState.gpsFixes / J02MapScreenTest.DEG, 0.001);
		} finally {
			MapFiles.reset();
		}
	}

	@Test
	public void missingFilesLeaveTheMapScreen() throws Exception {
		Host h = J02MapScreenTest.openMap();
		int maps = MapCatalog.getInstance().getVisibleMaps(0).size();
		h.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(AppState.gpsMateRootPath, "gone.nmap"))));
		assertTrue(h.activity instanceof GPSMateAd);
		assertEquals(maps, MapCatalog.getInstance().getVisibleMaps(0).size());
		h.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(AppState.tourPath, "Gone.TUR"))));
		assertTrue(h.activity instanceof GPSMateAd);
	}
}
