/*
 * Drives the settings tab of the start screen and checks that chosen values take effect. Each step
 * returns to the start activity, switches to tab 3 and opens one of three settings screens. It
 * then taps a list preference, picks an entry in its dialog and reads the preference summary back.
 * Last, it opens the map screen and checks the static AppState fields that screen fills from the
 * stored preferences.
 */
package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.Host;
import com.brilalix.mapengine.FarTrackFilter;
import com.brilalix.mapengine.TrackRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J22: the settings tab's three screens show their preferences with summaries, and the values
 * chosen there reach the code that reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class J22SettingsTest {

	@After
	public void restore() {
		// The map screen writes these static fields, and they outlive the test, so they are reset
		// here.
		AppState.unitSystem = 0;
		AppState.newTourColor = 0;
	}

	/** Taps the preference in the screen's list, then an entry of its list dialog. */
	static void choose(Host host, String key, int entry) {
		// The row is matched by object identity with findPreference(key). If no row matches,
		// nothing is clicked and the next step picks from whatever dialog was shown last.
		ListView list = ((PreferenceActivity) host.activity).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == ((PreferenceActivity) host.activity).findPreference(key))
				list.performItemClick(null, i, i);
		Host.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
		Host.idle();
	}

	/**
	 * Gives "Title: Summary", for example "Units: Metric (km, m)", the form the assertions
	 * compare.
	 */
	static String summary(Host host, String key) {
		Preference p = ((PreferenceActivity) host.activity).findPreference(key);
		return p.getTitle() + ": " + p.getSummary();
	}

	static void open(Host host, Activity start, int tab, String button) throws Exception {
		// Backs out of one screen only, then asserts the start activity is in front before
		// switching tabs.
		if (host.activity != start)
			host.activity.onBackPressed();
		assertEquals(start, host.front());
		((TabActivity) start).getTabHost().setCurrentTab(tab);
		host.click(button);
		host.front();
	}

	@Test
	public void chosenValuesTakeEffect() throws Exception {
		Host host = new Host().start();
		host.button(DialogInterface.BUTTON_POSITIVE);
		Activity start = host.activity;

		open(host, start, 3, "gm_start_settingscommon");
		assertEquals("Units: Metric (km, m)", summary(host, "pref_unit"));
		choose(host, "pref_unit", 1);
		assertEquals("Units: Imperial (mi, ft)", summary(host, "pref_unit"));

		open(host, start, 3, "gm_start_settingsprofile");
		// The profile screen shows the unit chosen on the common screen, so both screens read one
		// stored value.
		assertEquals("Units: Imperial (mi, ft)", summary(host, "pref_unit"));
		choose(host, "pref_scaling", 1);
		assertEquals("Profile scaling: On", summary(host, "pref_scaling"));

		open(host, start, 3, "gm_start_settingstour");
		assertEquals("Track filter: Close", summary(host, "pref_filter"));
		choose(host, "pref_filter", 2);
		choose(host, "pref_col_newtour", 3);
		assertEquals("Track filter: Far", summary(host, "pref_filter"));
		assertEquals("Colour of new tours: Green", summary(host, "pref_col_newtour"));
		// Choosing "Far" replaces the recorder's static provider with a FarTrackFilter.
		assertTrue(ReflectionHelpers.getStaticField(TrackRecorder.class, "provider") instanceof FarTrackFilter);

		// the map screen reads the common settings when it binds the service
		open(host, start, 0, "gm_start_map");
		// The dialog entry indices become the stored values: unit entry 1 gives 1 and colour entry
		// 3 gives 3.
		assertEquals(1, AppState.unitSystem);
		assertEquals(3, AppState.newTourColor);
	}
}
