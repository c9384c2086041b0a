/*
 * Exercises the licence and purchase outcomes and the demo limits. After Buy, the app stays in
 * demo mode and keeps offering the pack. With free evaluation off in the stored preferences,
 * startup shows the licence-check progress dialog and then a refusal dialog. In demo mode, saves
 * past the limit and position sending are stopped by dialogs instead of being carried out. restore
 * resets the static flags that these paths could set.
 */
package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.J10SaveMapTest;
import com.brilalix.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * J24: the licence check ends refused, the full-feature purchase answers unpaid, and the demo
 * limits show dialog 21.
 */
@RunWith(RobolectricTestRunner.class)
public class J24LicenceTest {

	@After
	public void restore() {
		AppState.overrideFullscreen = true;
		AppState.isFlagD = false;
		AppState.registered = false;
	}

	/**
	 * Starts the app, dismisses the launch dialog, and switches the start screen to the given tab
	 * index.
	 */
	static Host start(int tab) throws Exception {
		Host host = new Host().start();
		host.button(DialogInterface.BUTTON_POSITIVE);
		((TabActivity) host.activity).getTabHost().setCurrentTab(tab);
		return host;
	}

	/**
	 * Reads a dialog's title through its shadow. String.valueOf keeps a missing title from
	 * throwing.
	 */
	static String title(Dialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	@Test
	public void purchaseAnswersUnpaid() throws Exception {
		Host host = start(0);
		host.click("gm_start_gm_button");
		assertEquals("Full feature pack", title(ShadowDialog.getLatestDialog()));
		// After Buy the dialog closes. Both demo flags stay as they were, and no provider time is
		// stored for the pack, so the purchase took no effect.
		host.button(DialogInterface.BUTTON_POSITIVE); // Buy
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(AppState.isFlagD);
		assertTrue(AppState.overrideFullscreen);
		assertEquals(0L, AppState.mapSettings.getProviderTime("gm_fullfeature_pack"));

		host.click("gm_start_gm_button"); // still offered for sale
		assertEquals("Full feature pack", title(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void licenceCheckEndsRefused() throws Exception {
		// the stored state of a former full-feature owner: not in free evaluation
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_freeeval", false).commit();
		Host host = new Host().start();

		// Every dialog ever shown is scanned. The progress dialog may already be closed, so only
		// its message identifies it. |= keeps a match once one is found.
		boolean checking = false;
		for (Dialog d : ShadowDialog.getShownDialogs())
			checking |= d instanceof ProgressDialog && shadowOf((ProgressDialog) d).getMessage().toString()
					.equals(host.activity.getString(R.string.info_checklicense));
		assertTrue("licence check dialog 18 shown", checking);
		assertFalse(AppState.registered);
		// reg_st reads 0 rather than the -1 default. This shows the check wrote a result and did
		// not skip it.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(host.activity).getInt("reg_st", -1));
		boolean refused = false;
		// The refusal must still be showing. It is recognised by its title and its message.
		for (Dialog d : ShadowDialog.getShownDialogs())
			refused |= d.isShowing() && "GPS-Mate".equals(title(d))
					&& "www.mapapp.example".equals(shadowOf((AlertDialog) d).getMessage().toString());
		assertTrue("dialog 19 shown", refused);
	}

	@Test
	public void demoLimitsShowDialog21() throws Exception {
		// StubServer is started before the save-map screen opens. The J10SaveMapTest save helpers
		// are run against it.
		StubServer.start();
		Host host = start(1);
		host.click("gm_start_actions_savemap");
		host.front();
		// the demo's three map saves are written, the fourth stops at the demo check
		for (int i = 1; i <= 4; i++) {
			if (i > 1) {
				shadowOf(host.activity).clickMenuItem(R.id.gm_menu_savemap);
				Host.idle();
			}
			J10SaveMapTest.save(host, "Centre" + i);
			if (i < 4)
				J10SaveMapTest.saved();
		}
		// The third map file exists and the fourth does not. This places the demo limit at three
		// saves.
		assertTrue(new File(AppState.mapPath + "Centre3.nmap").exists());
		assertFalse(new File(AppState.mapPath + "Centre4.nmap").exists());
		assertEquals("GPS-Mate Free", title(ShadowDialog.getLatestDialog()));
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Save map: "));
		host.button(DialogInterface.BUTTON_POSITIVE);

		// Sending a position in demo mode shows the full-feature message. No activity is started.
		host.click("imgbutcontext").pick("Send GPS position");
		assertEquals("Send position: This function is part of the full feature pack.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}
}
