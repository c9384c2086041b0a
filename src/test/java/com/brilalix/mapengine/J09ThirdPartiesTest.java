/*
 * Each test starts or stops StubServer before starting the host. open switches to a start-screen
 * tab, opens its list, and waits until the download dialog is gone. tap clicks a row and waits the
 * same way. The test instance captures the static demo state when it is created, and restore
 * writes it back. restore also drops the pack and restarts the server, so a stopped server or a
 * purchase does not reach the next test.
 */
package com.brilalix.mapengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.ThirdParties;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapbase.BillingHelper;
import com.brilalix.stubs.StubServer;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9: the map-provider and tour-portal link lists (ThirdParties) from the start screen's tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J09ThirdPartiesTest {
	// the demo's world-file check counts this allowance down; the purchase unlocks the full version
	final int requestCodeH = AppState.requestCodeH;
	/**
	 * JUnit creates a new instance for every test, so these values are read before each test makes
	 * changes.
	 */
	final boolean demo = AppState.overrideFullscreen, full = AppState.isFlagD;

	@After
	public void restore() throws Exception {
		AppState.requestCodeH = requestCodeH;
		AppState.overrideFullscreen = demo;
		AppState.isFlagD = full;
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", false);
		StubServer.start();
	}

	/** Start screen, tab, button; the list in front once the load thread has ended. */
	static ListActivity open(Host host, int tab, String button) throws Exception {
		// -1 is DialogInterface.BUTTON_POSITIVE. It dismisses the launch dialog.
		host.button(-1);
		((TabActivity) host.activity).getTabHost().setCurrentTab(tab);
		host.click(button);
		host.front();
		ListActivity list = (ListActivity) host.front();
		waitForDialog();
		return list;
	}

	/** Waits until the download dialog (1) has been removed by the handler. */
	static void waitForDialog() throws Exception {
		// The list loads on a separate thread. The loop polls up to 300 × 50 ms = 15 s and idles
		// the looper each round, so the handler can close the dialog. The assertion fails if the
		// dialog never closes.
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static void tap(Host host, ListActivity list, int position) throws Exception {
		list.getListView().performItemClick(null, position, position);
		Host.idle();
		waitForDialog();
	}

	@Test
	public void mapProvidersDownloadIntoTheMapFolderAndLoad() throws Exception {
		StubServer.start();
		// With the pack owned, the downloaded maps are also loaded into the catalog.
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", true);
		Host host = new Host().start();
		ListActivity list = open(host, 1, "gm_start_actions_thirdparty");
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Zürich (map image)") && texts.contains("Bern (map calibration)"));
		// image and world file of two places
		for (int i = 0; i < 4; i++)
			tap(host, list, i);
		for (String name : new String[] { "Zurich", "Bern" }) {
			assertTrue(new File(AppState.mapPath + name + ".png").length() > 0);
			assertTrue(new File(AppState.mapPath + name + ".pgw").length() > 0);
			// A non-null lookup shows the map was loaded, not only written to disk.
			assertNotNull(name, MapCatalog.getInstance().findMapByName(0, name));
		}
	}

	@Test
	public void demoDownloadsButDoesNotLoadTheMap() throws Exception {
		StubServer.start();
		Host host = new Host().start();
		ListActivity list = open(host, 1, "gm_start_actions_thirdparty");
		tap(host, list, 4);
		tap(host, list, 5);
		// Without the pack, the world file is still written but the map is not added to the
		// catalog.
		assertTrue(new File(AppState.mapPath + "Munchen.pgw").length() > 0);
		assertNull(MapCatalog.getInstance().findMapByName(0, "Munchen"));
	}

	@Test
	public void failedDownloadLeavesNoFileAndSaysSo() throws Exception {
		StubServer.start();
		Host host = new Host().start();
		ListActivity list = open(host, 1, "gm_start_actions_thirdparty");
		// The server stops only after the list has loaded. The download therefore fails, leaves no
		// file behind, and reports by toast.
		StubServer.stop();
		tap(host, list, 0);
		assertFalse(new File(AppState.mapPath + "Zurich.png").exists());
		assertEquals("Error loading", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tourPortalOpensTheBrowser() throws Exception {
		StubServer.start();
		Host host = new Host().start();
		ListActivity list = open(host, 2, "gm_start_actions_tourportals");
		assertTrue(host.texts().contains("Bern round tour"));
		tap(host, list, 1);
		// A tour-portal row does not download anything. It starts ACTION_VIEW on the tour's URL.
		Intent browse = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.mapvendor.example/download/tours/Bern.gpx", browse.getDataString());
	}

	@Test
	public void serverStoppedGivesAnEmptyList() throws Exception {
		// With the server stopped before startup, the list loads nothing. Both the view and
		// ThirdParties.entries are empty.
		StubServer.stop();
		Host host = new Host().start();
		ListActivity list = open(host, 1, "gm_start_actions_thirdparty");
		assertEquals(0, list.getListView().getCount());
		assertEquals(0, ThirdParties.entries.size());
	}
}
