/*
 * Checks the map menu's three lists (maps, tours and POI lists) against files that MapFiles writes
 * into the app's folders, starting as a user who owns the feature pack. Each test opens a list
 * from the map screen's menu and taps or long-presses rows of its expandable list. It then picks
 * context menu entries by id and checks the catalogue's state, the files on disk and the intents
 * that are started. A stub contacts provider stands in for the contacts app when a contact is
 * turned into a POI list. The last test starts without the pack and expects the demo notice
 * instead.
 */
package com.brilalix.gpsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.AbstractLayer;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.ScaleBar;
import com.brilalix.mapengine.TrackOverlay;
import com.brilalix.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/**
 * J5: the map menu's lists of maps, tours and POIs (ListMaps) with the files made in the app's
 * folders: two maps (image + world file), two tours and two POI lists the app's importer wrote.
 */
public class J05ListMapsTest {

	/**
	 * Clears the feature pack and restores the catalogue lists and GPS flags that
	 * MapFiles.startScreen saved, so each test starts from the same shared singletons.
	 */
	@After
	public void reset() {
		MapFiles.reset();
	}

	@Test
	public void mapsListShowsTheMapFilesAndActs() throws Exception {
		Host host = MapFiles.start();
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_map);
		host.front();
		ListMaps list = (ListMaps) host.activity;
		// Taps the header of group 1, the group that holds the two offline maps written by
		// MapFiles.
		MapFiles.tap(host, 1, -1);
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hills", "Lake")));
		assertTrue(texts.indexOf("Hills") < texts.indexOf("Lake"));
		// Catalogue category 0 holds the maps; 1 and 2 are used below for tours and POI lists.
		AbstractLayer hills = MapCatalog.getInstance().findMapByName(0, "Hills");
		assertEquals(Arrays.asList("Activate", "Background map", "Properties"), MapFiles.press(host, 1, 0));
		// properties: the file
		MapFiles.pick(host, 8);
		assertTrue(host.texts().contains(MapFiles.root() + "Map/Hills.png"));
		host.button(DialogInterface.BUTTON_POSITIVE);
		// background map
		MapFiles.press(host, 1, 0);
		// Each pick needs a fresh long press first, because pick acts on the row that was pressed
		// last.
		MapFiles.pick(host, 10);
		assertTrue(((ScaleBar) hills).enabled);
		// hidden by its tick
		int[] flat = new int[1];
		// The row is fetched again before the second click because row() lays the list out anew
		// and returns the view now shown at that position.
		MapFiles.row(host, 1, 0, flat).findViewById(R.id.checkbox).performClick();
		assertFalse(hills.isVisible());
		MapFiles.row(host, 1, 0, flat).findViewById(R.id.checkbox).performClick();
		assertTrue(hills.isVisible());
		// open map file: a map picked in another folder joins the list
		MapFiles.map("../../Download/Forest", 12.0, 47.5);
		shadowOf(list).clickMenuItem(R.id.menu_open_map);
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Feeds the picker's result back as a file URI pointing at the world file, as a file
		// manager would return it.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + MapFiles.root() + "Map/../../Download/Forest.pgw")));
		Host.idle();
		// The map opened from the other folder shows up in group 2, not among the maps in group 1.
		MapFiles.tap(host, 2, -1);
		assertTrue(host.texts().contains("Forest"));
		// one from a document picker (a content link) is copied into the map folder and loaded
		MapFiles.map("../../Download/Moor", 12.5, 47.0);
		shadowOf(list).clickMenuItem(R.id.menu_open_map);
		// A content link cannot be read in place, so the test expects a copy of the world file in
		// AppState.mapPath and a catalogue entry named Moor.
		host.result(Host.content(new File(MapFiles.root() + "Map/../../Download/Moor.pgw")));
		assertTrue(new File(AppState.mapPath + "Moor.pgw").exists());
		assertTrue(MapCatalog.getInstance().findMapByName(0, "Moor") != null);
		// description of an online map
		int nop = MapCatalog.getInstance().getVisibleMaps(0).indexOf(MapCatalog.getInstance().findMapByName(0, "Nop's Reit- & Wanderkarte"));
		assertTrue(MapFiles.press(host, 0, nop).contains("Description"));
		MapFiles.pick(host, 18);
		assertTrue(host.texts().contains("www.wanderreitkarte.de"));
		host.button(DialogInterface.BUTTON_POSITIVE);
		// activate: the map screen shows it
		MapFiles.press(host, 1, 1);
		MapFiles.pick(host, 0);
		assertTrue(list.isFinishing());
		assertEquals("Lake", MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.getActiveLayer().label);
	}

	@Test
	public void toursListActsOnTheTourFiles() throws Exception {
		Host host = MapFiles.start();
		MapFiles.tour("Ridge.gpx", MapFiles.gpx("Ridge", 47.5, 11.0, "Hut", "Peak"));
		MapFiles.tour("Valley.gpx", MapFiles.gpx("Valley", 47.6, 11.2, "Mill", "Bridge"));
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_tour);
		host.front();
		ListMaps list = (ListMaps) host.activity;
		MapFiles.tap(host, 0, -1);
		List<String> texts = host.texts();
		// Ridge must have an index above 0, so some text comes before it in the list.
		assertTrue(texts.indexOf("Ridge") > 0 && texts.indexOf("Valley") > texts.indexOf("Ridge"));
		TrackOverlay ridge = (TrackOverlay) MapCatalog.getInstance().findMapByName(1, "Ridge");
		assertEquals(Arrays.asList("Show POIs", "Show in map", "Select", "Navigate", "Export", "Rename", "Delete",
				"Properties", "Colour"), MapFiles.press(host, 0, 0));
		// colour
		MapFiles.pick(host, 103);
		assertEquals(3, ridge.colorIndex);
		// select
		MapFiles.press(host, 0, 0);
		MapFiles.pick(host, 6);
		assertEquals(ridge, MapCatalog.getInstance().getSelectedMap());
		// properties: the file
		MapFiles.press(host, 0, 0);
		MapFiles.pick(host, 8);
		assertTrue(host.texts().contains(MapFiles.root() + "Tour/Ridge.TUR"));
		host.button(DialogInterface.BUTTON_POSITIVE);
		// rename (52): the file takes the name
		MapFiles.press(host, 0, 0);
		MapFiles.pick(host, 4);
		// The rename dialog opens with the tour's current label filled in.
		EditText name = (EditText) host.view("id_dlg_edit_name");
		assertEquals("Ridge", name.getText().toString());
		name.setText("Summit");
		host.button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.texts().contains("Summit"));
		assertTrue(new File(MapFiles.root() + "Tour/Summit.TUR").exists());
		// an empty name is refused: name and file stay
		MapFiles.press(host, 0, 0);
		MapFiles.pick(host, 4);
		((EditText) host.view("id_dlg_edit_name")).setText("");
		host.button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Summit", ridge.label);
		// Only Summit.TUR and Valley.TUR are left, so the rename moved Ridge.TUR rather than
		// copying it, and the refused empty name created no file.
		assertEquals(new TreeSet<>(Arrays.asList("Summit.TUR", "Valley.TUR")),
				new TreeSet<>(Arrays.asList(new File(MapFiles.root() + "Tour").list())));
		// export (53) as GPX beside the tour
		MapFiles.press(host, 0, 1);
		MapFiles.pick(host, 7);
		((CheckBox) host.view("id_dlg_check_gpx")).setChecked(true);
		host.button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(MapFiles.root() + "Tour/Valley.GPX").length() > 0);
		// delete (56): the file goes
		MapFiles.press(host, 0, 1);
		MapFiles.pick(host, 5);
		// The delete confirmation names the tour before the positive button removes both the row
		// and its file.
		assertTrue(host.texts().contains("Valley"));
		host.button(DialogInterface.BUTTON_POSITIVE);
		assertFalse(host.texts().contains("Valley"));
		assertFalse(new File(MapFiles.root() + "Tour/Valley.TUR").exists());
		// navigate: the tour is the target, back on the map
		MapFiles.press(host, 0, 0);
		MapFiles.pick(host, 9);
		assertTrue(list.isFinishing());
		assertEquals(ridge, MapCatalog.getInstance().getCurrentMap());
	}

	/** The contacts app: one contact, Anna, living in München. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] all = { ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS };
			List<String> values = Arrays.asList("7", "Anna", "München");
			MatrixCursor c = new MatrixCursor(projection != null ? projection : all);
			Object[] row = new Object[c.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = values.get(Arrays.asList(all).indexOf(c.getColumnName(i)));
			c.addRow(row);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void poiListsImportAndAContactBecomesAPoi() throws Exception {
		StubServer.start();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Host host = MapFiles.start();
		// Caches holds two POIs and Huts one; the first POI of a LOC file sits at 48.1, 11.5.
		MapFiles.tour("Caches.loc", MapFiles.loc("Fountain", "Tower"));
		MapFiles.tour("Huts.loc", MapFiles.loc("Alm"));
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_poi);
		host.front();
		ListMaps list = (ListMaps) host.activity;
		MapFiles.tap(host, 0, -1);
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.indexOf("Caches") > 0 && texts.indexOf("Huts") > texts.indexOf("Caches"));
		AbstractLayer caches = MapCatalog.getInstance().findMapByName(2, "Caches");
		// hide all, show all
		shadowOf(list).clickMenuItem(R.id.menu_hideall);
		assertFalse(caches.isVisible());
		shadowOf(list).clickMenuItem(R.id.menu_showall);
		assertTrue(caches.isVisible());
		// a contact picked becomes a POI list through the place search
		shadowOf(list).clickMenuItem(R.id.menu_getcontact);
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
		// Polls for up to 300 × 50 ms = 15 s, idling the main looper each round, until the list
		// shows the contact's name.
		for (int i = 0; i < 300 && !host.texts().contains("Anna"); i++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertTrue(host.texts().containsAll(Arrays.asList("Anna", "Caches", "Huts")));
		assertTrue(new File(AppState.poiPath + "Anna.TUR").exists());
		// show in map: the map screen is asked to show the list's place
		MapFiles.press(host, 0, 1);
		MapFiles.pick(host, 0);
		assertTrue(list.isFinishing());
		assertTrue(shadowOf(list).getNextStartedActivity().getDataString().startsWith("geo:48.1"));
		// open tour file, from the list again: imported, the list closes and the map shows the file's start
		host.front();
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_poi);
		list = (ListMaps) host.front();
		shadowOf(list).clickMenuItem(R.id.menu_open);
		MapFiles.write(Environment.getExternalStorageDirectory() + "/Download/More.loc", MapFiles.loc("Lake"));
		host.result(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/Download/More.loc"));
		J04OpenFromOutsideTest.imported();
		assertTrue(list.isFinishing());
		// More.loc has one POI, which MapFiles.loc places at 48.1, 11.5, so the map must centre
		// there.
		J04OpenFromOutsideTest.assertCentre(48.1, 11.5);
	}

	@Test
	public void withoutThePackAContactGivesTheDemoNotice() throws Exception {
		Host host = new Host().start();
		// -1 is DialogInterface.BUTTON_POSITIVE; the start screen is left without the pack bought.
		host.button(-1);
		host.click("gm_start_map");
		shadowOf(host.front()).clickMenuItem(R.id.gm_menu_poi);
		ListMaps list = (ListMaps) host.front();
		shadowOf(list).clickMenuItem(R.id.menu_getcontact);
		assertTrue(host.texts().contains("Contact as POI: This function is part of the full feature pack."));
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}
}
