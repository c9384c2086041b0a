package com.brilalix.gpsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.GPSMateAd;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapengine.GeoFileImporter;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapController;
import com.brilalix.mapengine.OsmProjection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** J4: VIEW intents from outside reach the map screen through the manifest's filters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J04OpenFromOutsideTest {
	// the demo's tour allowance, which every import here counts down
	final int tours = AppState.requestCodeI;

	@After
	public void restore() {
		AppState.requestCodeI = tours;
	}

	@Test
	public void geoUriCentresTheMapAtTheZoomGiven() throws Exception {
		Host h = J02MapScreenTest.openMap();
		h.open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.5,10.2")).putExtra("zoom", "12"));
		assertTrue(h.activity instanceof GPSMateAd);
		J02MapScreenTest.settle(h);
		assertCentre(47.5, 10.2);
		assertEquals(OsmProjection.resolutionForZoom(12), MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.zoomLevel);
	}

	public static void assertCentre(double lat, double lon) {
		MapController c = MapCatalog.getInstance().trackingLayoutA.trackingView.mapController;
		assertEquals(lat, c.viewState.centerLatitude / J02MapScreenTest.DEG, 0.001);
		assertEquals(lon, c.viewState.centerLongitude / J02MapScreenTest.DEG, 0.001);
	}

	/** Waits for the import the map screen started, and for its end message. */
	public static void imported() throws Exception {
		GeoFileImporter.current.importThread.join(5000);
		Host.idle();
	}

	@Test
	public void toursFromOutsideAreShownAtTheirStart() throws Exception {
		Host h = J02MapScreenTest.openMap();
		// a GPX file far from the map's view, and a link to one: imported, and the map moves to them
		String cape = MapFiles.root() + "Cape.gpx";
		MapFiles.write(cape, MapFiles.gpx("Cape", -34.36, 18.47));
		h.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(cape))));
		imported();
		assertCentre(-34.36, 18.47);
		h.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gpsapp.example/download/tours/Bern.gpx")));
		imported();
		assertCentre(46.948, 7.46058);
		// the tour file the first import wrote
		String tur = null;
		for (String name : new File(AppState.tourPath).list())
			tur = name.startsWith("Cape") && name.endsWith(".TUR") ? name : tur;
		h.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(AppState.tourPath, tur))));
		assertCentre(-34.36, 18.47);
	}

	@Test
	public void sharedToursAreImported() throws Exception {
		Host h = J02MapScreenTest.openMap();
		// a GPX that another app shares (a content link)
		String cape = MapFiles.root() + "Cape.gpx";
		MapFiles.write(cape, MapFiles.gpx("Cape", -34.36, 18.47));
		h.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Host.content(new File(cape)), "application/gpx+xml"));
		imported();
		assertCentre(-34.36, 18.47);
	}

	@Test
	public void missingFilesLeaveTheMapScreen() throws Exception {
		Host h = J02MapScreenTest.openMap();
		h.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(AppState.gpsMateRootPath, "gone.nmap"))));
		assertTrue(h.activity instanceof GPSMateAd);
		h.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(AppState.tourPath, "Gone.TUR"))));
		assertTrue(h.activity instanceof GPSMateAd);
	}
}
