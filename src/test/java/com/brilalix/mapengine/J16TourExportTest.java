package com.brilalix.mapengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** A planned tour, then the tours list: export (dialog 53) as GPX, KML and LOC beside the .TUR. */
@RunWith(RobolectricTestRunner.class)
public class J16TourExportTest {

	// recording and planning switch GPS on
	private final boolean gps = com.brilalix.app.AppState.gpsEnabled;

	@After
	public void unpaid() {
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", false);
		com.brilalix.app.AppState.gpsEnabled = gps;
	}

	@Test
	public void plannedTourIsWrittenAsGpxKmlAndLoc() throws Exception {
		Host host = new Host();
		TourRecorder plan = J14TourPlanningTest.planHike(host, true, "Hill & Dale");
		shadowOf(host.activity).clickMenuItem(R.id.gm_menu_tour);
		host.front();
		// the tours list's context menu on the planned tour: export
		// the folder and row of the planned tour in the list (groups start at their column)
		int index = MapCatalog.getInstance().getVisibleMaps(1).indexOf(plan.getTour());
		int group = 0;
		for (int k = 0; k < MapCatalog.getInstance().pageListsVisible[1].size(); k++)
			if (((TileCoord) MapCatalog.getInstance().pageListsVisible[1].get(k)).column <= index)
				group = k;
		final ExpandableListView.ExpandableListContextMenuInfo first = new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForChild(group,
						index - ((TileCoord) MapCatalog.getInstance().pageListsVisible[1].get(group)).column), 0);
		RoboMenuItem export = new RoboMenuItem(7) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return first;
			}
		};
		host.activity.onContextItemSelected(export);
		Host.idle();
		assertEquals(plan.getTour(), MapCatalog.getInstance().mapView);
		((CheckBox) host.view("id_dlg_check_kml")).setChecked(true);
		((CheckBox) host.view("id_dlg_check_loc")).setChecked(true);
		((CheckBox) host.view("id_dlg_check_gpx")).setChecked(true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		host.button(DialogInterface.BUTTON_POSITIVE);
		String base = plan.getTour().imagePath.replace(".TUR", "");
		String gpx = new String(Files.readAllBytes(new File(base + ".GPX").toPath()));
		assertTrue(gpx.contains("<name>Hill &amp; Dale</name>"));
		assertEquals(plan.pointCount, gpx.split("<trkpt ").length - 1);
		// the file reads back: the name's ampersand is escaped
		assertEquals(plan.pointCount, MapRulesTest.points(MapRulesTest.importTour(base + ".GPX", "Back")).size());
		// KML tuples are lon,lat,alt without spaces, as the import (and the KML format) reads them
		String kml = new String(Files.readAllBytes(new File(base + ".KML").toPath()));
		String[] tuples = kml.substring(kml.indexOf("<coordinates>") + 13, kml.indexOf("</coordinates>")).trim().split("\\s+");
		assertEquals(plan.pointCount, tuples.length);
		assertEquals(3, tuples[0].split(",").length);
		assertTrue(kml.contains("<name>Track: Hill &amp; Dale</name>"));
		assertTrue(new String(Files.readAllBytes(new File(base + ".LOC").toPath())).contains("<loc"));
		// a GPX that can't be written (a folder of its name) is reported
		new File(base + ".GPX").delete();
		new File(base + ".GPX").mkdir();
		MapCatalog.getInstance().mapView = plan.getTour(); // as the list's export entry sets it
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("Error while saving.", ShadowToast.getTextOfLatestToast());
	}
}
