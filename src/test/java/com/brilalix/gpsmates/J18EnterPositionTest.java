package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.widget.EditText;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapController;
import com.brilalix.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J18: start screen, map actions tab, "Enter position" (dialog 63): the other coordinate systems
 * follow what is typed; "Show" centres the map, "Navigate to" makes the position the target.
 * Expected values from PROJ (EPSG:32632/32633 and DHDN Gauss-Krüger zone 4, EPSG:31468).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J18EnterPositionTest {
	private Host host;
	private final boolean tracking = AppState.gpsTracking;

	@After
	public void restore() {
		AppState.gpsTracking = tracking;
	}

	private void type(String id, String text) {
		EditText e = (EditText) host.view(id);
		e.requestFocus();
		e.setText(text);
	}

	private String field(String id) {
		return ((EditText) host.view(id)).getText().toString();
	}

	private int number(String id) {
		return Integer.parseInt(field(id));
	}

	private static int fixed(double degrees) {
		return (int) (degrees * 1.7453292519943295E06);
	}

	/** Start screen, map-actions tab, "enter position": the map with dialog 63. */
	private void enterPosition() throws Exception {
		StubServer.start();
		host = new Host().start();
		host.button(-1);
		((TabActivity) host.activity).getTabHost().setCurrentTab(1);
		host.click("gm_start_actions_enterpos");
		host.front();
	}

	@Test
	public void typedPositionsAreConvertedShownAndNavigatedTo() throws Exception {
		enterPosition();
		assertTrue(host.texts().contains("Enter position"));

		// latitude / longitude near the Zugspitze: UTM 32T and Gauss-Krüger
		type("id_dlg_edit_latitude", "47.421");
		type("id_dlg_edit_longitude", "10.985");
		assertEquals("32", field("id_dlg_edit_utmzonex"));
		assertEquals("T", field("id_dlg_edit_utmzoney"));
		assertEquals(649718.8, number("id_dlg_edit_utmeasting"), 1);
		assertEquals(5253860.1, number("id_dlg_edit_utmnorthing"), 1);
		assertEquals(4423519.2, number("id_dlg_edit_gkeasting"), 3);
		assertEquals(5254107.6, number("id_dlg_edit_gknorthing"), 3);

		// UTM typed: latitude and longitude follow
		type("id_dlg_edit_utmeasting", "650000");
		type("id_dlg_edit_utmnorthing", "5254000");
		assertEquals("47.4221935°N", field("id_dlg_edit_latitude"));
		assertEquals("10.9887739°E", field("id_dlg_edit_longitude"));

		// Gauss-Krüger typed (Munich): latitude, longitude and UTM follow
		type("id_dlg_edit_gkeasting", "4468000");
		type("id_dlg_edit_gknorthing", "5333000");
		assertEquals("48.1342248°N", field("id_dlg_edit_latitude"));
		assertEquals("11.5686433°E", field("id_dlg_edit_longitude"));
		assertEquals("32", field("id_dlg_edit_utmzonex"));
		assertEquals("U", field("id_dlg_edit_utmzoney"));

		// degrees, minutes, seconds (Berlin): UTM zone 33
		type("id_dlg_edit_latitude", "52°30'58.7\"N");
		type("id_dlg_edit_longitude", "13°22'39.7\"E");
		assertEquals("33", field("id_dlg_edit_utmzonex"));
		assertEquals(389918, number("id_dlg_edit_utmeasting"), 2);
		assertEquals(5819703, number("id_dlg_edit_utmnorthing"), 2);

		// "Show" centres the map there and keeps the entry for the next time
		host.button(-1);
		MapController map = MapCatalog.getInstance().trackingLayoutA.trackingView.mapController;
		int lat = fixed(52 + 30 / 60.0 + 58.7 / 3600), lon = fixed(13 + 22 / 60.0 + 39.7 / 3600);
		assertEquals(lat, map.viewState.targetLatitude, 2);
		assertEquals(lon, map.viewState.targetLongitude, 2);

		// second position, "Navigate to": it becomes the target, with its elevation
		host.activity.showDialog(63);
		Host.idle();
		assertEquals("52.5163057°N", field("id_dlg_edit_latitude"));
		type("id_dlg_edit_latitude", "47.421");
		type("id_dlg_edit_longitude", "10.985");
		host.button(-3);
		assertTrue(AppState.gpsTracking);
		assertEquals(fixed(47.421), MapCatalog.getInstance().pending.latitude, 1);
		assertEquals(fixed(10.985), MapCatalog.getInstance().pending.longitude, 1);
		for (int i = 0; i < 100 && MapCatalog.getInstance().pending.altitude < 0; i++)
			Thread.sleep(50);
		assertEquals(29300, MapCatalog.getInstance().pending.altitude);
		assertEquals(MapCatalog.getInstance().pending.latitude, map.getCenter().latitude);
	}

	@Test
	public void aMalformedUtmNumberIsReadAsTheDefault() throws Exception {
		enterPosition();
		type("id_dlg_edit_utmzonex", "32");
		type("id_dlg_edit_utmnorthing", "5334410");
		// a letter o for a zero: the easting falls back to 500000, the zone's central meridian (9°E)
		type("id_dlg_edit_utmeasting", "65o000");
		assertEquals("9.0000001°E", field("id_dlg_edit_longitude"));
		assertEquals("65o000", field("id_dlg_edit_utmeasting"));
	}
}
