/*
 * Drives the map screen and checks three of its controls: the forward button steps through five
 * screens in a fixed order, the split-view control shows the demo notice and keeps the second pane
 * hidden, and a locked screen ignores zoom taps until it is unlocked. The lock is a static flag in
 * AppState, so it outlives a test unless it is cleared.
 */
package com.brilalix.gpsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapengine.MapCatalog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J3: the forward button cycles the screens, the fragment control opens the second pane, the lock blocks taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J03SplitViewTest {
	/**
	 * Runs after every test, so a test that fails while the screen is locked does not pass the
	 * lock on to the next test.
	 */
	@After
	public void unlock() {
		AppState.screenLocked = false;
	}

	@Test
	public void forwardCyclesScreens() throws Exception {
		Host h = J02MapScreenTest.openMap();
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			h.click("imgbutforward");
			seen.append(h.front().getClass().getSimpleName()).append(' ');
		}
		assertEquals("Profile Roadbook GeoCaching Cockpit GPSMateAd ", seen.toString());
	}

	@Test
	public void splitViewIsADemoLimit() throws Exception {
		Host h = J02MapScreenTest.openMap();
		h.click("butfragctrl");
		assertTrue(h.texts().toString(), h.texts().contains("Split view: This function is part of the full feature pack."));
		assertEquals(View.GONE, h.view("map_frag2").getVisibility());
	}

	@Test
	public void lockedScreenIgnoresZoom() throws Exception {
		Host h = J02MapScreenTest.openMap();
		h.click("imgbutcontext");
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Position 2 of the context menu dialog must be disabled; the dialog is dismissed before
		// the lock entry is chosen through the helper.
		assertFalse("full screen is for the full version", ((MenuItem) menu.getAdapter().getItem(2)).isEnabled());
		ShadowDialog.getLatestDialog().dismiss();
		J02MapScreenTest.contextItem(h, "Lock screen");
		assertTrue(AppState.screenLocked);
		int scale = MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.zoomLevel;
		// Two zoom taps while locked must leave the zoom level read above unchanged; after
		// unlock() the same two taps must change it.
		h.click("imgbutzi").click("imgbutzi");
		assertEquals(scale, MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.zoomLevel);
		unlock();
		h.click("imgbutzi").click("imgbutzi");
		assertFalse(scale == MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.zoomLevel);
	}
}
