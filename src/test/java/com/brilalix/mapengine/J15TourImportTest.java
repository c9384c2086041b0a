package com.brilalix.mapengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.net.Uri;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.J04OpenFromOutsideTest;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/**
 * Start screen, tour tab, import (dialog 65), "open file", a GPX file from the file manager: the
 * tour is imported, listed, and the map moves to its start. A new user is in the demo, whose
 * three imports (AppState.maxItemsL) are written; the fourth ends at the demo notice.
 */
@RunWith(RobolectricTestRunner.class)
public class J15TourImportTest {

	static String gpx(String name) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>"
				+ name + "</name><trkseg>");
		for (int i = 0; i < 3; i++)
			s.append("<trkpt lat=\"" + (48.1 + i * 0.01) + "\" lon=\"" + (11.5 + i * 0.01) + "\"><ele>" + (500 + i)
					+ "</ele><time>2026-12-15T10:0" + i + ":00Z</time></trkpt>");
		return s.append("</trkseg></trk></gpx>").toString();
	}

	static File write(String name, String text) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	/** Start screen, tour tab, import, "open file", and the file manager's answer. */
	static Host importFile(Host host, Uri file) throws Exception {
		((TabActivity) host.activity).getTabHost().setCurrentTab(2);
		host.click("gm_start_actions_tourimport");
		host.button(DialogInterface.BUTTON_NEUTRAL);
		host.front();
		return host.result(file);
	}

	@Test
	public void aNewUsersToursAreImportedAndShownUntilTheDemoAllowanceEnds() throws Exception {
		Host host = new Host().start();
		host.button(DialogInterface.BUTTON_POSITIVE);
		for (int i = 1; i <= 4; i++) {
			if (i > 1) {
				shadowOf(host.activity).clickMenuItem(R.id.gm_menu_quickstart);
				host.front();
			}
			File file = write("Lakes" + i + ".gpx", gpx("Lakes" + i));
			// the third comes from a document picker
			importFile(host, i == 3 ? Host.content(file) : Uri.fromFile(file));
			if (i < 4) {
				J04OpenFromOutsideTest.imported();
				assertTrue(MapCatalog.getInstance().findMapByName(1, "Lakes" + i) != null);
			}
		}
		J04OpenFromOutsideTest.assertCentre(48.1, 11.5);
		assertTrue(host.texts().contains("Tour import: This function is part of the full feature pack."));
		assertFalse(new File(AppState.tourPath + "Lakes4.TUR").exists());
	}
}
