package com.brilalix.gpsmate;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapbase.BillingHelper;
import com.brilalix.mapbase.SettingsStore;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapRulesTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * What the list jobs (J5-J8) share: their input files in the app's folders (maps as image + world
 * file, tours and POI lists written by the app's importer), the start as a user who bought the app,
 * and taps and long presses on the rows of an expandable list.
 */
class MapFiles {
	static String root() {
		return Environment.getExternalStorageDirectory() + "/GPS-Mate/";
	}

	static void write(String path, String text) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(path)) {
			w.write(text);
		}
	}

	/** A 64 x 64 PNG and its world file: 0.01 degrees a pixel, top left at lon, lat. */
	static void map(String name, double lon, double lat) throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		new File(root() + "Map/" + name).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(root() + "Map/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		write(root() + "Map/" + name + ".pgw", "0.01\n0\n0\n-0.01\n" + lon + "\n" + lat + "\n");
	}

	static String gpx(String name, double lat, double lon) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><metadata><name>"
				+ name + "</name></metadata><trk><name>" + name + "</name><trkseg>");
		for (int i = 0; i < 4; i++)
			s.append("<trkpt lat=\"" + (lat + i * 0.01) + "\" lon=\"" + (lon + i * 0.01) + "\"><ele>" + (500 + i) + "</ele></trkpt>");
		return s.append("</trkseg></trk></gpx>").toString();
	}

	/** Lays the front activity out on a 480 x 800 screen, so its list makes its rows. */
	static void layout(Host host) {
		View root = host.activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** The row of a child (child >= 0) or group (child -1) of the front expandable list, with its flat position. */
	static View row(Host host, int group, int child, int[] flat) {
		ExpandableListView list = ((ExpandableListActivity) host.activity).getExpandableListView();
		if (child >= 0 && !list.isGroupExpanded(group))
			list.expandGroup(group);
		layout(host);
		flat[0] = list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child));
		return list.getChildAt(flat[0] - list.getFirstVisiblePosition());
	}

	/** Taps a row. */
	static void tap(Host host, int group, int child) {
		int[] flat = new int[1];
		View v = row(host, group, child, flat);
		((ExpandableListActivity) host.activity).getExpandableListView().performItemClick(v, flat[0], 0);
		Host.idle();
	}

	/** Long-presses a child row: the activity builds its context menu; returns the entries' titles. */
	static List<String> press(Host host, int group, int child) {
		int[] flat = new int[1];
		View v = row(host, group, child, flat);
		ExpandableListView list = ((ExpandableListActivity) host.activity).getExpandableListView();
		return menu(host.activity, context -> host.activity.onCreateContextMenu(context, list,
				new ExpandableListView.ExpandableListContextMenuInfo(v, ExpandableListView.getPackedPositionForChild(group, child), 0)));
	}

	/** The titles of the context menu that create builds, as the framework hands it a menu. */
	static List<String> menu(Context c, Consumer<ContextMenu> create) {
		RoboMenu menu = new RoboMenu(c);
		create.accept((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class[] { ContextMenu.class },
				(proxy, m, args) -> m.getName().startsWith("setHeader") ? proxy : m.invoke(menu, args)));
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		return titles;
	}

	/** Picks a context menu entry of the row pressed last. */
	static void pick(Host host, int id) {
		host.activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id));
		Host.idle();
	}

	/** A GPX file with a track of four points and two waypoints. */
	static String gpx(String name, double lat, double lon, String wpt1, String wpt2) {
		return gpx(name, lat, lon).replace("<trk>", "<wpt lat=\"" + (lat + 0.001) + "\" lon=\"" + (lon + 0.001) + "\"><name>" + wpt1
				+ "</name><desc>first</desc></wpt><wpt lat=\"" + (lat + 0.02) + "\" lon=\"" + (lon + 0.02) + "\"><name>" + wpt2
				+ "</name></wpt><trk>");
	}

	/** A LOC (geocaching) file of POIs. */
	static String loc(String... names) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><loc version=\"1.0\" src=\"t\">");
		for (int i = 0; i < names.length; i++)
			s.append("<waypoint><name id=\"GC" + i + "\"><![CDATA[" + names[i] + "]]></name><coord lat=\"" + (48.1 + i * 0.01)
					+ "\" lon=\"" + (11.5 + i * 0.01) + "\"/><type>Geocache</type></waypoint>");
		return s.append("</loc>").toString();
	}

	/**
	 * Makes a tour or POI list the way the app's importer writes it (GeoFileImporter, as the list's
	 * open-file menu runs it), from a file in the Download folder.
	 */
	static void tour(String name, String text) throws Exception {
		String path = Environment.getExternalStorageDirectory() + "/Download/" + name;
		write(path, text);
		MapRulesTest.importTour(path, name);
	}

	/** Two maps, the app bought earlier, started on the map screen. */
	static Host start() throws Exception {
		Host host = startScreen();
		host.click("gm_start_map");
		host.front();
		return host;
	}

	private static boolean[] found;
	private static Vector[] foundMaps;

	/** Two maps, the app bought earlier, its start screen once the catalogue is loaded. */
	static Host startScreen() throws Exception {
		found = new boolean[] { AppState.overrideFullscreen, AppState.isFlagD, AppState.gpsEnabled, AppState.gpsByUser,
				AppState.gpsTracking };
		foundMaps = new Vector[6];
		for (int i = 0; i < 3; i++) {
			foundMaps[i] = new Vector(MapCatalog.getInstance().getAllMaps(i));
			foundMaps[i + 3] = new Vector(MapCatalog.getInstance().getVisibleMaps(i));
		}
		map("Lake", 11.5, 48.2);
		map("Hills", 11.0, 47.8);
		// bought before: the store reports the pack, and the app kept its full mode (GeoService.savePreferences)
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_freeeval", false).commit();
		// a new process: the catalogue is empty, and loads the maps of this test's folders with this
		// test's preferences
		MapCatalog.getInstance().getAllMaps(0).clear();
		Field prefs = SettingsStore.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(MapCatalog.getInstance(), null);
		Host host = new Host().start();
		host.button(-1);
		for (int i = 0; i < 100 && (GeoService.dataLoading || MapCatalog.getInstance().getAllMaps(0).isEmpty()); i++) {
			Thread.sleep(50);
			Host.idle();
		}
		return host;
	}

	/** After a test: not bought, GPS and the catalogue's lists as found, no target or selected tour. */
	static void reset() {
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", false);
		if (found != null) {
			for (int i = 0; i < 3; i++) {
				MapCatalog.getInstance().getAllMaps(i).clear();
				MapCatalog.getInstance().getAllMaps(i).addAll(foundMaps[i]);
				MapCatalog.getInstance().getVisibleMaps(i).clear();
				MapCatalog.getInstance().getVisibleMaps(i).addAll(foundMaps[i + 3]);
				MapCatalog.getInstance().refreshLists(i);
			}
			AppState.overrideFullscreen = found[0];
			AppState.isFlagD = found[1];
			AppState.gpsEnabled = found[2];
			AppState.gpsByUser = found[3];
			AppState.gpsTracking = found[4];
			found = null;
		}
		MapCatalog.getInstance().setSelectedMap(null);
		MapCatalog.getInstance().currentMap = null;
		MapCatalog.getInstance().nearestPoint.clear();
	}
}
