/*
 * Checks the used-maps screen that is opened from the start screen's actions tab. Ticking a map's
 * checkbox, or using the use-all and disuse-all menu entries, adds it to or removes it from
 * catalogue category 0. Leaving the screen stores each choice as a maps_used_<label> preference,
 * and reloading the catalogue applies those preferences again.
 */
package com.brilalix.gpsmate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.MapCatalog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** J6: used maps (start screen, map actions tab): ticked in and out of use, kept, read by the catalogue. */
public class J06UsedMapsTest {

	@After
	public void reset() {
		MapFiles.reset();
	}

	/**
	 * A map counts as used when category 0 of the catalogue finds it by its label.
	 */
	static boolean used(String label) {
		return MapCatalog.getInstance().findMapByName(0, label) != null;
	}

	@Test
	public void mapsTickedOutOfUseStayOutAndLeaveTheMapList() throws Exception {
		Host host = MapFiles.startScreen();
		((TabActivity) host.activity).getTabHost().setCurrentTab(1);
		host.click("gm_start_actions_usedmaps");
		host.front();
		UsedMaps used = (UsedMaps) host.activity;
		MapFiles.tap(host, 1, -1);
		assertTrue(host.texts().containsAll(Arrays.asList("Online maps", "Hills", "Lake")));
		int[] flat = new int[1];
		// Child 1 of group 1 is Lake, which comes after Hills.
		CheckBox lake = (CheckBox) MapFiles.row(host, 1, 1, flat).findViewById(R.id.checkbox);
		assertTrue(lake.isChecked() && used("Lake"));
		lake.performClick();
		assertFalse(used("Lake"));
		shadowOf(used).clickMenuItem(R.id.menu_disuseall);
		assertFalse(used("Hills") || used("OpenStreetMap (online)"));
		shadowOf(used).clickMenuItem(R.id.menu_useall);
		assertTrue(used("Hills") && used("Lake") && used("OpenStreetMap (online)"));
		// After use-all, Lake is ticked again, so this click unticks it and leaves Lake as the
		// only choice that differs.
		MapFiles.row(host, 1, 1, flat).findViewById(R.id.checkbox).performClick();
		assertFalse(((CheckBox) MapFiles.row(host, 1, 1, flat).findViewById(R.id.checkbox)).isChecked());
		// leaving keeps the choice, and the catalogue reads it when it loads the maps again
		used.onBackPressed();
		host.front();
		// Each default is the opposite of the expected value, so a key that was never written
		// makes the assertion fail.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(used).getBoolean("maps_used_Lake", true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(used).getBoolean("maps_used_Hills", false));
		// Reloading the catalogue reads the stored choices, so Hills comes back and Lake stays
		// out.
		MapCatalog.getInstance().loadDefaultMaps();
		assertTrue(used("Hills"));
		assertFalse(used("Lake"));
	}
}
