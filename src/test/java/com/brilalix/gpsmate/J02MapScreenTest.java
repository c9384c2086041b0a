package com.brilalix.gpsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brilalix.gpsmated.Host;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapController;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/** J2: the map screen draws the online tiles, follows the GPS fixes, pans and zooms. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J02MapScreenTest {
	static final double DEG = 1.7453292519943295E6;

	/** Opens the map screen from the start screen and lets the tile loader fetch what the first draw asked for. */
	static Host openMap() throws Exception {
		StubServer.start();
		Host h = new Host().start();
		h.button(-1);
		h.click("gm_start_map");
		h.front();
		return h;
	}

	/** Draws the screen, waits until the tile loaders that the draw started have ended, and draws it again. */
	static Bitmap settle(Host h) throws Exception {
		h.draw();
		MapController c = MapCatalog.getInstance().trackingLayoutA.trackingView.mapController;
		for (int i = 0; i < 200 && (i < 5 || c.drawState.attempts != 0); i++) {
			Thread.sleep(50);
			Host.idle();
		}
		return h.draw();
	}

	/** Picks the context menu item with the given text, as a tap on it would. */
	static void contextItem(Host h, String text) {
		h.view("imgbutcontext").performClick();
		Host.idle();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(text))
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
		Host.idle();
	}

	static void drag(View v, int x0, int x1, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y, 0));
		Host.idle();
	}

	/** Asserts that no tile placeholder shows in the map area and that the tiles differ. */
	static void assertTilesDrawn(Bitmap map) {
		// loading, error and no-internet tiles all have this colour
		int placeholder = TileMapLayer.loadingTile.getBitmap().getPixel(0, 0);
		Set<Integer> colours = new HashSet<>();
		for (int y = 130; y < 720; y += 60)
			for (int x = 10; x < 400; x += 60) {
				int p = map.getPixel(x, y);
				assertTrue("tile not loaded at " + x + "," + y, Math.abs((p & 0xff) - (placeholder & 0xff))
						+ Math.abs((p >> 8 & 0xff) - (placeholder >> 8 & 0xff)) + Math.abs((p >> 16 & 0xff) - (placeholder >> 16 & 0xff)) > 12);
				colours.add(p);
			}
		assertTrue(colours.size() >= 2);
	}

	@Test
	public void tilesDrawnFixesFollowedDragPansZoomZooms() throws Exception {
		Host h = openMap();
		assertTilesDrawn(settle(h));
		int[] ad = new int[2], map = new int[2];
		h.view("adView").getLocationInWindow(ad);
		h.view("andtw").getLocationInWindow(map);
		assertTrue("the demo's ad row lays out under the map " + ad[1] + " " + map[1], h.view("adView").isShown()
				&& h.view("adView").getHeight() > 0 && ad[1] >= map[1] + h.view("andtw").getHeight());

		contextItem(h, "GPS on");
		h.fix(48.137, 11.575, 520);
		Thread.sleep(900);
		h.fix(48.139, 11.577, 522);
		settle(h);
		MapController c = MapCatalog.getInstance().trackingLayoutA.trackingView.mapController;
		assertEquals(48.139, c.viewState.centerLatitude / DEG, 0.0005);
		assertEquals(11.577, c.viewState.centerLongitude / DEG, 0.0005);
		GPSMate mate = (GPSMate) h.activity;
		assertTrue(mate.infoView.coordText, mate.infoView.coordText.contains("48.139"));
		assertTrue(mate.infoView.altitudeText, mate.infoView.altitudeText.contains("522"));

		int lon = c.viewState.centerLongitude;
		drag(h.view("andtw"), 240, 140, 300);
		assertTrue("dragging left moves the map east", c.viewState.centerLongitude > lon);

		int scale = c.viewState.zoomLevel;
		h.click("imgbutzi").click("imgbutzi");
		assertTrue(c.viewState.zoomLevel < scale);
		contextItem(h, "GPS off");
	}

	/** Every frame starts a tile loader; the count of running loaders must come down again as they end. */
	@Test
	public void tilesStillLoadAfterManyFrames() throws Exception {
		Host h = openMap();
		for (int i = 0; i < 21; i++)
			settle(h);
		for (int i = 0; i < 4; i++)
			drag(h.view("andtw"), 460, 20, 300);
		assertTilesDrawn(settle(h));
	}
}
