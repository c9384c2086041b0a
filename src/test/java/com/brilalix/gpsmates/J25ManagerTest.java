/*
 * Opens the Manager and Kill activities through explicit intents. It checks that Manager's three
 * tabs offer the start screen's buttons with the same results. It also checks that a "kill" data
 * URI sent to a running Manager, and the Kill activity after a delay, end the process.
 * ShadowProcess records kills, so each check clears that record first.
 */
package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.widget.TabHost;

import com.brilalix.gpsmated.GPSMateAd;
import com.brilalix.gpsmated.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;

/**
 * J25: the host starts the manifest's Manager and Kill; Manager's tabs and buttons act as the
 * start screen's, its data "kill" and the Kill activity end the process.
 */
@RunWith(RobolectricTestRunner.class)
public class J25ManagerTest {

	/**
	 * Builds an explicit intent by package and class name, the way the manifest's entries are
	 * started.
	 */
	static Intent of(Class<?> cls) {
		return new Intent().setClassName(RuntimeEnvironment.getApplication().getPackageName(), cls.getName());
	}

	/**
	 * Shows Manager, selects the tab, and idles so that the tab's content is laid out before
	 * texts() reads it.
	 */
	static Host manager(int tab) throws Exception {
		Host host = new Host();
		host.show(of(Manager.class));
		((TabHost) host.activity.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		Host.idle();
		return host;
	}

	@Test
	public void tabsAndButtonsActAsTheStartScreens() throws Exception {
		Host host = manager(0);
		assertEquals(3, ((TabHost) host.activity.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
		// Tab 0 holds "Save map" and a map button that opens the map activity.
		assertTrue(host.texts().contains("Save map"));
		host.click("gm_start_map");
		assertTrue(host.front() instanceof GPSMateAd);

		host = manager(1);
		assertTrue(host.texts().contains("Record tour"));
		// Tab 1 shows the tour actions and not tab 0's map actions.
		assertFalse(host.texts().contains("Save map"));

		host = manager(2);
		host.click("gm_start_settingstour");
		assertTrue(host.front() instanceof PreferencesTour);
	}

	@Test
	public void killEndsTheProcess() throws Exception {
		ShadowProcess.clearKilledProcesses();
		// setup drives Manager through create, start and resume. newIntent then delivers intents
		// to the running instance.
		ActivityController<Manager> manager = Robolectric.buildActivity(Manager.class, of(Manager.class)).setup();
		// A geo URI leaves the process alive. Only the "kill" data URI ends it.
		manager.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:1,2")));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		manager.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kill")));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ShadowProcess.clearKilledProcesses();
		new Host().show(of(Kill.class));
		// Kill does not end the process within 500 ms of looper time, but does by 1100 ms. This
		// places its delay in between.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
