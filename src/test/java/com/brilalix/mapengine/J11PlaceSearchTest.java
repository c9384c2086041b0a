/*
 * Runs the map screen's place search against the stub server and checks the result list, the
 * chosen result's marker, the no-result message and the error dialog. startMap must run first,
 * since search and pick use the map activity it stores. search opens the search dialog from the
 * map menu, optionally types a query, presses a dialog button and polls until a result list is
 * started or "Searching..." disappears; pick clicks a row and checks that the list finishes and
 * the map returns to the front.
 */
package com.brilalix.mapengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapoverlay.PlainList;
import com.brilalix.stubs.StubServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J11: place search from the map menu (dialog 61), results in mapoverlay.PlainList. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J11PlaceSearchTest {
	Host host = new Host();
	Activity map;

	/**
	 * Runs after each test so that a test that stops the stub server does not leave it stopped for
	 * the next one.
	 */
	@After
	public void restart() throws Exception {
		StubServer.start();
	}

	void startMap() throws Exception {
		// -1 is DialogInterface.BUTTON_POSITIVE, which answers the dialog the start screen opens
		// with.
		host.start().button(-1);
		host.click("gm_start_map");
		map = host.front();
	}

	/** Map menu -> location search, then the dialog's button: search (with a query) or last results. */
	void search(String query, int button) throws Exception {
		shadowOf(map).clickMenuItem(R.id.gm_menu_locsearch);
		Host.idle();
		if (query != null)
			((EditText) host.view("id_dlg_edit_location")).setText(query);
		host.button(button);
		// Polls at most 200 times 50 ms, about 10 s, and stops early once an activity such as the
		// result list was started or the "Searching..." text is gone, as happens after an error or
		// empty result.
		for (int i = 0; i < 200 && shadowOf(map).peekNextStartedActivity() == null
				&& host.texts().contains("Searching..."); i++) {
			Thread.sleep(50);
			Host.idle();
		}
	}

	/** Picks a row of the result list; the map comes back to the front with its result. */
	void pick(PlainList list, int row) throws Exception {
		((ListView) list.findViewById(android.R.id.list)).performItemClick(null, row, row);
		Host.idle();
		assertTrue(list.isFinishing());
		assertEquals(map, host.front());
	}

	static void assertAt(double lat, double lon) {
		// Dividing by this factor turns the marker's stored coordinates into degrees, as
		// MapRulesTest.fixed multiplies degrees by the same factor; 1e-5 allows for rounding.
		assertEquals(lat, MapCatalog.getInstance().markerPoint.latitude / 1.7453292519943295E06, 1e-5);
		assertEquals(lon, MapCatalog.getInstance().markerPoint.longitude / 1.7453292519943295E06, 1e-5);
	}

	@Test
	public void resultsListedAndTheChosenOneShownOnTheMap() throws Exception {
		StubServer.start();
		startMap();
		search("Zurich", DialogInterface.BUTTON_POSITIVE);
		PlainList list = (PlainList) host.front();
		assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getCount());
		assertTrue(host.texts().toString(), host.texts().get(0).startsWith("Zürich, Switzerland"));
		pick(list, 0);
		assertAt(47.3769, 8.5417);

		search("Germany", DialogInterface.BUTTON_POSITIVE);
		list = (PlainList) host.front();
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.get(1).startsWith("Berlin, Germany") && texts.get(2).startsWith("Hamburg, Germany"));
		assertEquals(3, ((ListView) list.findViewById(android.R.id.list)).getCount());
		// Row 1 is the Berlin entry, as the following marker check at 52.52 / 13.405 shows.
		pick(list, 1);
		assertAt(52.5200, 13.4050);

		// the last results again, without a new query
		search(null, DialogInterface.BUTTON_NEUTRAL);
		list = (PlainList) host.front();
		assertEquals(texts, host.texts());
	}

	@Test
	public void queryWithoutResultSaysSo() throws Exception {
		StubServer.start();
		startMap();
		search("Atlantis", DialogInterface.BUTTON_POSITIVE);
		host.front();
		assertTrue(host.texts().toString(), host.texts().contains("No address found"));
	}

	@Test
	public void serverStoppedShowsTheErrorDialog() throws Exception {
		startMap();
		// The server is stopped only after the map is up, so that just the search fails and the
		// map stays in front under the error dialog.
		StubServer.stop();
		search("Bern", DialogInterface.BUTTON_POSITIVE);
		assertEquals(map, host.front());
		assertTrue(host.texts().toString(), host.texts().contains("Error"));
	}
}
