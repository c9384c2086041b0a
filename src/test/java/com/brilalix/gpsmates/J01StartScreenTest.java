/*
 * Tests the start screen by driving the app through Host, which starts the manifest's launcher
 * with its services as the host would. The helpers switch a tab, click a view and read the intent
 * the click started. The tests check several things: the first run's tabs, info dialog and
 * unpacked data; that Decline ends the process; what each start-screen button leads to; and that
 * the autostart choice takes the next start straight to the cockpit. Static state carries over
 * between starts in one test (GPSMateStart.firstRun, the dialogs ShadowDialog records,
 * MapCatalog.pendingAction), so the tests reset it where a later check depends on it.
 */
package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class J01StartScreenTest {

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so each call returns a later
	 * start or null once none is left.
	 */
	private static Intent started(Host host) {
		return shadowOf(host.activity).getNextStartedActivity();
	}

	/** Clicks a start-screen button on its tab and returns the activity it starts, or null. */
	private static Intent tap(Host host, int tab, String id) throws Exception {
		((TabActivity) host.activity).getTabHost().setCurrentTab(tab);
		host.click(id);
		return started(host);
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals the given text; it returns
	 * null if none does.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void firstStartShowsTabsInfoDialogAndInstallsData() throws Exception {
		Host host = new Host().start();
		TabActivity start = (TabActivity) host.activity;
		// The start screen has four tabs: 0 holds the views, 1 the maps, 2 the tours and 3 the
		// settings, as the screens table below uses them.
		assertEquals(4, start.getTabHost().getTabWidget().getTabCount());
		List<String> texts = host.texts();
		// only the views tab's buttons show, with the info dialog of the first run over them
		assertTrue(texts.contains("Cockpit"));
		assertFalse(texts.contains("Common settings"));
		assertTrue(texts.contains("Free version of GPS-Mate. All functions: In-App Purchase"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		start.getTabHost().setCurrentTab(3);
		assertTrue(host.texts().contains("Common settings"));
		assertFalse(host.texts().contains("Cockpit"));
		// the demo's start button is yellow
		assertEquals(R.drawable.gpsmate_yellow, shadowOf(((android.widget.ImageButton) start.getTabHost()
				.getCurrentView().findViewById(R.id.gm_start_gm_button)).getDrawable()).getCreatedFromResId());
		// the bundled raw files ZIP is unpacked into the app folder
		assertEquals(844, new File(AppState.gpsMateRootPath, "Sound/Hut.wav").length());
		assertTrue(new File(AppState.gpsMateRootPath, "Tour").isDirectory());
		// Accept keeps the start screen
		host.button(DialogInterface.BUTTON_POSITIVE);
		assertFalse(start.isFinishing());
	}

	@Test
	public void declineOnTheInfoDialogEndsTheApp() throws Exception {
		// The info dialog shows on the first start, so BUTTON_NEGATIVE presses its Decline button.
		new Host().start().button(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void eachButtonReachesItsScreenDialogOrIntent() throws Exception {
		StubServer.start();
		Host host = new Host().start();
		// Each row holds the tab index, the button's id name, the started activity's simple class
		// name and the expected pendingAction. For example, the row for savemap switches to tab 1,
		// clicks the button, expects a class ending in ".GPSMateAd" and expects pendingAction
		// "savemap".
		String[][] screens = { { "0", "gm_start_map", "GPSMateAd", "" },
				{ "0", "gm_start_actions_profile", "Profile", "" }, { "0", "gm_start_roadbook", "Roadbook", "" },
				{ "0", "gm_start_actions_navigation", "GeoCaching", "" }, { "0", "gm_start_tripcomputer", "Cockpit", "" },
				{ "1", "gm_start_actions_savemap", "GPSMateAd", "savemap" },
				{ "1", "gm_start_actions_usedmaps", "UsedMaps", "" },
				{ "1", "gm_start_actions_openmap", "GPSMateAd", "openmap" },
				{ "1", "gm_start_actions_enterpos", "GPSMateAd", "entercoord" },
				{ "1", "gm_start_actions_thirdparty", "GPSMateAd", "mapprovider" },
				{ "2", "button_tourrecord", "GPSMateAd", "tourrecord" },
				{ "2", "gm_start_actions_tourportals", "GPSMateAd", "tourportals" },
				{ "3", "gm_start_settingscommon", "PreferencesMap", "" },
				{ "3", "gm_start_settingsprofile", "PreferencesProfile", "" },
				{ "3", "gm_start_settingstour", "PreferencesTour", "" } };
		for (String[] s : screens) {
			// Cleared before each click, so a value left by the previous row cannot satisfy this
			// row's check.
			MapCatalog.getInstance().pendingAction = "";
			Intent intent = tap(host, Integer.parseInt(s[0]), s[1]);
			assertTrue(s[1], intent.getComponent().getClassName().endsWith("." + s[2]));
			assertEquals(s[1], s[3], MapCatalog.getInstance().pendingAction);
		}
		// This button starts no activity; it asks its question in a dialog instead.
		assertNull(tap(host, 2, "gm_start_actions_tourimport"));
		assertTrue(host.texts().contains("Import new files found on the memory card?"));
		tap(host, 2, "button_tourplan");
		assertTrue(host.texts().contains("Plan tour"));
		tap(host, 3, "gm_start_actions_pcexchange");
		assertTrue(host.texts().contains("PC exchange"));
		shadowOf(host.activity).clickMenuItem(R.id.menu_info);
		assertTrue(host.texts().contains("GPS-Mate Free V1.0"));

		// rescan: dialog 17 while the service reloads, closed by the "data loaded" message
		for (int i = 0; i < 100 && GeoService.dataLoading; i++)
			Thread.sleep(50);
		// Cleared after the wait above for any load still running, so get(0) below is the dialog
		// the rescan opens.
		ShadowDialog.reset();
		tap(host, 3, "gm_start_searchpathrescan");
		Dialog scan = ShadowDialog.getShownDialogs().get(0);
		assertTrue(scan instanceof ProgressDialog);
		// Polls for up to 100 × 50 ms = 5 s, idling the main looper each time so the service's
		// "data loaded" message is handled and closes the dialog.
		for (int i = 0; i < 100 && (GeoService.dataLoading || scan.isShowing()); i++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertFalse(scan.isShowing());

		Intent mail = tap(host, 0, "gm_start_email_button");
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, inner.getAction());
		assertTrue(inner.getDataString().startsWith("mailto:feedback@"));
		// Recommend is reached by its text, and started() then reads the chooser it opens.
		withText(host.activity.getWindow().getDecorView(), "Recommend").performClick();
		inner = started(host).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(inner.getDataString().startsWith("mailto:?subject="));

		// help: the manual is downloaded from the server and opened
		host.click("gm_start_help_button");
		// The download runs off the main thread, so this polls for up to 200 × 50 ms = 10 s until
		// the viewer's intent appears.
		Intent manual = null;
		for (int i = 0; i < 200 && manual == null; i++) {
			Thread.sleep(50);
			manual = started(host);
		}
		assertEquals("application/pdf", manual.getType());
		assertTrue(new File(manual.getData().getPath()).length() > 0);
	}

	@Test
	public void lastViewIsSavedAndUsedAtTheNextStart() throws Exception {
		Host host = new Host().start();
		// Ticking the checkbox stores pref_autostart at once.
		host.click("checkbox");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.activity).getBoolean("pref_autostart", false));
		// leaving the start screen records that the info dialog was seen
		host.click("gm_start_tripcomputer");
		// The first front() brings Cockpit forward; back finishes it, and the second front()
		// destroys it and resumes the start screen.
		host.front().onBackPressed();
		host.front();
		// the next start is a new process
		ReflectionHelpers.setStaticField(GPSMateStart.class, "firstRun", true);
		ShadowDialog.reset();
		host = new Host().start();
		// With autostart on, the start screen goes straight to the cockpit, and the info dialog,
		// already seen, stays away.
		assertTrue(started(host).getComponent().getClassName().endsWith(".Cockpit"));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
