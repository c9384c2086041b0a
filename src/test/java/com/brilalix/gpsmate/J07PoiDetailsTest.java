/*
 * Checks the detail screen that lists the points of a tour or POI list. A row of the tour or POI
 * list is tapped to open the screen. Its list rows are then clicked and long-pressed, and context
 * menu entries are sent straight to the activity. The checks cover the details dialog, the share
 * dialog's stored position and the geo: intent sent to the map screen.
 */
package com.brilalix.gpsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.ShareSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** J7: the points of a tour or POI list (ListMapDetails): listed, details dialog 51, show in map, meeting point. */
public class J07PoiDetailsTest {

	@After
	public void reset() {
		MapFiles.reset();
	}

	@Test
	public void pointsOfATourListedWithDetails() throws Exception {
		Host host = MapFiles.start();
		MapFiles.tour("Ridge.gpx", MapFiles.gpx("Ridge", 47.5, 11.0, "Hut", "Peak"));
		MapFiles.tour("Valley.gpx", MapFiles.gpx("Valley", 47.6, 11.2, "Mill", "Bridge"));
		// The position fix is at Valley's start, so the tour list and its points have a current
		// position.
		host.fix(47.6, 11.2, 500);
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_tour);
		host.front();
		MapFiles.tap(host, 0, -1);
		// Child 1 of group 0 is Valley, which comes after Ridge.
		MapFiles.tap(host, 0, 1);
		ListMapDetails details = (ListMapDetails) host.front();
		assertEquals("Valley", details.getTitle().toString());
		List<String> texts = host.texts();
		assertTrue(texts.indexOf("Mill") >= 0 && texts.indexOf("Bridge") > texts.indexOf("Mill"));
		// a tap: details dialog 51 with the point's name
		MapFiles.layout(host);
		ListView list = (ListView) details.findViewById(android.R.id.list);
		// The rows exist only after layout() above; row 1 is Bridge, whose name the details dialog
		// must show.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Host.idle();
		assertEquals("Bridge", ((EditText) host.view("id_dlg_edit_name")).getText().toString());
		host.click("dlg_id_cancel");
		Fragment fragment = details.getSupportFragmentManager().findFragmentById(R.id.details_frag);
		// send as meeting point: the share dialog takes the point's position
		assertEquals(Arrays.asList("POI details", "Show in map", "Send as meeting point"), press(fragment, list, 0));
		details.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(3));
		Host.idle();
		assertTrue(host.texts().containsAll(Arrays.asList("I am here.", "Meet me here.")));
		// Mill lies at 47.601, which is Valley's start 47.6 plus 0.001, scaled by the same factor
		// as this expected value; a difference of 2 units is allowed.
		assertEquals((int) (47.601 * 1.7453292519943295E06), ShareSettings.getInstance().poi.latitude, 2);
		host.button(DialogInterface.BUTTON_NEGATIVE);
		// show in map: the map screen is asked to show the point
		press(fragment, list, 0);
		details.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(0));
		Host.idle();
		Intent map = shadowOf(details).getNextStartedActivity();
		// Either of two six-decimal forms of Mill's position, 47.601 and 11.201, is accepted.
		assertTrue(map.getDataString(), map.getDataString().matches("geo:47\\.(601000|600999),11\\.(201000|200999)"));
		assertTrue(details.isFinishing());
	}

	@Test
	public void poisOfAPoiListAreListedToo() throws Exception {
		Host host = MapFiles.start();
		MapFiles.tour("Caches.loc", MapFiles.loc("Fountain", "Tower"));
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_poi);
		host.front();
		// No group tap is needed first, because row() expands the group itself when a child row is
		// asked for.
		MapFiles.tap(host, 0, 0);
		ListMapDetails details = (ListMapDetails) host.front();
		assertEquals("Caches", details.getTitle().toString());
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.indexOf("Fountain") >= 0 && texts.indexOf("Tower") > texts.indexOf("Fountain"));
	}

	/** Long-presses a row of the fragment's list: the titles of the context menu it builds. */
	static List<String> press(Fragment fragment, ListView list, int position) {
		// Builds the menu info from the laid-out row at that position. MapFiles.menu then hands
		// the fragment a ContextMenu proxy that drops setHeader calls, forwards the other calls to
		// a RoboMenu, and collects the titles of the entries it gets.
		return MapFiles.menu(fragment.getActivity(), context -> fragment.onCreateContextMenu(context, list,
				new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position)));
	}
}
