package com.brilalix.mapoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.ListMaps;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.LabelLayer;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapController;
import com.brilalix.mapengine.MapDialogs;
import com.brilalix.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * J17: POIs added from the map's context menu at the GPS position, with a symbol from SelectPOI,
 * named, described and with a sound note in the POI dialog; saved, listed and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J17PoiTest {
	private Host host;
	private Activity map;

	private final boolean gps = AppState.gpsEnabled;

	@After
	public void gpsAsFound() {
		if (AppState.geoService != null)
			AppState.geoService.stopTracking();
		AppState.gpsEnabled = gps;
	}

	/**
	 * GPS on through the context menu. It is switched off and on once more: the static fix listener
	 * an earlier test's service left behind is then replaced by one of this test's service.
	 */
	private void gpsOn() throws Exception {
		for (String item : AppState.gpsEnabled ? new String[] { "GPS off", "GPS on" }
				: new String[] { "GPS on", "GPS off", "GPS on" }) {
			host.click("imgbutcontext");
			host.pick(item);
		}
	}

	/** Writes the user's POI symbols, one colour each, where the app looks for them. */
	static void symbols(String... names) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "GPS-Mate/POISymbols");
		dir.mkdirs();
		int[] colors = { Color.RED, Color.BLUE, Color.GREEN };
		for (int i = 0; i < names.length; i++)
			try (FileOutputStream out = new FileOutputStream(new File(dir, names[i] + ".png"))) {
				Bitmap b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
				b.eraseColor(colors[i]);
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
	}

	/** Context menu "Add POI at GPS position", a symbol picked in SelectPOI, back to the map. */
	private void addPoiAtGps(String symbol) throws Exception {
		host.click("imgbutcontext");
		host.pick("Add POI at GPS position");
		select(symbol);
	}

	/** SelectPOI in front: the symbol picked, its result handed back to the map. */
	private void select(String symbol) throws Exception {
		ListActivity select = (ListActivity) host.front();
		assertTrue(host.texts().toString(), host.texts().contains(symbol));
		int position = MarkerRenderer.getInstance().primaryIcons.headMap(symbol).size();
		select.getListView().performItemClick(null, position, position);
		Host.idle();
		assertTrue(select.isFinishing());
		host.front();
	}

	private void fill(String name, String description) {
		((EditText) host.view("id_dlg_edit_name")).setText(name);
		((EditText) host.view("id_dlg_edit_comment")).setText(description);
	}

	/** Pixels of colour rgb where a POI symbol at lat, lon is drawn: 16 x 16, bottom-centred there. */
	private static int pixelsAt(Bitmap screen, double lat, double lon, int rgb) {
		GeoPoint at = new GeoPoint();
		at.latitude = (int) (lat * 1.7453292519943295E06);
		at.longitude = (int) (lon * 1.7453292519943295E06);
		MapController mc = MapCatalog.getInstance().trackingLayoutA.trackingView.mapController;
		Point p = mc.toScreenPoint(at, new Point());
		int[] view = new int[2];
		MapCatalog.getInstance().trackingLayoutA.trackingView.getLocationInWindow(view);
		int n = 0;
		for (int x = -8; x < 8; x++)
			for (int y = -16; y < 0; y++)
				if ((screen.getPixel(view[0] + p.x + x, view[1] + p.y + y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	@Test
	public void poisAtTwoGpsPositionsAreSavedListedAndDrawn() throws Exception {
		StubServer.start();
		symbols("Hut", "Spring", "Viewpoint");
		host = new Host().start();
		for (int i = 0; i < 100 && MarkerRenderer.getInstance().primaryIcons.size() < 3; i++)
			Thread.sleep(50);
		host.button(-1);
		host.click("gm_start_map");
		map = host.front();
		gpsOn();

		// first POI: Viewpoint symbol, a name, a sound note recorded and deleted again, a description.
		// Fixes come a second apart as from a GPS: the app moves the map at most once per 800 ms.
		Thread.sleep(900);
		host.fix(48.2, 11.6, 520);
		addPoiAtGps("Viewpoint");
		assertEquals(84124869, MapCatalog.getInstance().target.latitude);
		fill("Alm", "Hut with a view");
		assertTrue(host.view("id_dlg_record").isEnabled());
		host.click("id_dlg_record");
		MediaRecorder recorder = ReflectionHelpers.getField(MapDialogs.getInstance(), "recorder");
		assertEquals(AppState.gpsMateRootPath + "Sound/" + AppState.languageCode + "/Viewpoint_Alm",
				shadowOf(recorder).getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		host.click("id_dlg_record");
		assertEquals(2, (int) ReflectionHelpers.getField(MapDialogs.getInstance(), "recordState"));
		host.click("id_dlg_clear_time");
		assertEquals(0, (int) ReflectionHelpers.getField(MapDialogs.getInstance(), "recordState"));
		host.click("dlg_id_apply");

		// second POI at another fix: Spring symbol
		Thread.sleep(900);
		host.fix(48.201, 11.601, 530);
		addPoiAtGps("Spring");
		fill("Quelle", "Fresh water");
		host.click("dlg_id_apply");

		// saved: one TUR file each
		assertTrue(MapCatalog.getInstance().findMapByName(2, "Alm") != null && MapCatalog.getInstance().findMapByName(2, "Quelle") != null);
		assertTrue(new File(AppState.poiPath, "Alm.TUR").exists());
		assertTrue(new File(AppState.poiPath, "Quelle.TUR").exists());

		// drawn with their symbols, name and description read back from the file
		host.png("target/j17-map.png");
		Bitmap screen = host.draw();
		assertTrue(pixelsAt(screen, 48.2, 11.6, 0x00FF00) > 100);
		assertTrue(pixelsAt(screen, 48.201, 11.601, 0x0000FF) > 100);
		assertEquals(2, LabelLayer.getInstance().pending.size());
		MarkerGeometry first = (MarkerGeometry) LabelLayer.getInstance().pending.get(0);
		assertEquals("Viewpoint", first.iconKey);
		assertEquals("Alm", LabelLayer.getInstance().readPrimaryText(first));
		assertEquals("Hut with a view", LabelLayer.getInstance().readSecondaryText(first));

		// listed in the POI list
		shadowOf(map).clickMenuItem(R.id.gm_menu_poi);
		Host.idle();
		ListMaps list = (ListMaps) host.front();
		ExpandableListView groups = list.getExpandableListView();
		groups.expandGroup(0);
		Host.idle();
		host.png("target/j17-list.png");
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Alm") && texts.contains("Quelle"));
	}

	/** The target marker's menu handle, held 750 ms, opens the marker menu: a POI at the tapped point. */
	@Test
	public void poiAtTheTappedPointFromTheMarkersMenuHandle() throws Exception {
		StubServer.start();
		symbols("Hut", "Spring", "Viewpoint");
		host = new Host().start();
		host.button(-1);
		host.click("gm_start_map");
		map = host.front();
		AndroidTrackingView v = MapCatalog.getInstance().trackingLayoutC.trackingView;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 250, 0));
		Thread.sleep(40);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160, 250, 0));
		Host.idle();
		assertTrue(v.mapController.hasTarget);
		GeoPoint tapped = new GeoPoint();
		tapped.copyFrom(v.mapController.getCenter());
		Point at = v.mapController.toScreenPoint(tapped, new Point());
		v.toScreen(at);
		// held inside the left handle, below-left of the marker: the menu opens after 750 ms
		Rect handle = ReflectionHelpers.getField(v, "leftHandleRect");
		t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				at.x + handle.centerX(), at.y + handle.centerY(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertTrue(host.texts().toString(), host.texts().contains("Marker"));
		host.pick("Add POI here");
		select("Hut");
		fill("Bench", "");
		host.click("dlg_id_apply");
		assertTrue(new File(AppState.poiPath, "Bench.TUR").exists());

		// read back from the file when the map is next drawn: the symbol at the tapped point
		v.mapController.setLayoutFlags(false, true);
		MarkerGeometry poi = null;
		for (int i = 0; i < 60 && poi == null; i++) {
			Thread.sleep(50);
			host.draw();
			for (Object m : LabelLayer.getInstance().pending)
				if ("Bench".equals(LabelLayer.getInstance().readPrimaryText((MarkerGeometry) m)))
					poi = (MarkerGeometry) m;
		}
		assertEquals("Hut", poi.iconKey);
		assertEquals(tapped.latitude, poi.location.latitude);
		assertEquals(tapped.longitude, poi.location.longitude);
	}
}
