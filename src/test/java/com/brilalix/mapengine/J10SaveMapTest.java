package com.brilalix.mapengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GPSMate;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.stubs.StubServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J10: save map area (dialog 62). The demo has no map saves left (AppState.maxItemsK 0), so a save
 * goes up to the demo check (dialog 21) and writes nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J10SaveMapTest {
	static void save(Host host, String name) {
		((EditText) host.view("id_dlg_edit_name")).setText(name);
		host.button(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void saveFromTheStartScreenStopsAtTheDemoCheck() throws Exception {
		StubServer.start();
		TileMapLayer.progressHandler = null;
		Host host = new Host().start().button(-1);
		((TabActivity) host.activity).getTabHost().setCurrentTab(1);
		host.click("gm_start_actions_savemap");
		GPSMate map = (GPSMate) host.front();
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("OpenStreetMap (online)") && texts.contains("Zoom from") && texts.contains("13"));
		// the save's progress and its done / failed messages go to the map screen
		assertEquals(map.handler, TileMapLayer.progressHandler);
		save(host, "Area1");
		assertTrue(host.texts().toString(), host.texts().contains("Save map: This function is part of the full feature pack."));
		assertFalse(new File(AppState.mapPath + "Area1.nmap").exists());
		assertEquals(0, AppState.maxItemsK);
	}

	@Test
	public void saveFromTheMapMenuAsksForAName() throws Exception {
		StubServer.start();
		Host host = new Host().start().button(-1);
		host.click("gm_start_map");
		GPSMate map = (GPSMate) host.front();
		shadowOf(map).clickMenuItem(R.id.gm_menu_savemap);
		Host.idle();
		EditText name = (EditText) host.view("id_dlg_edit_name");
		save(host, "");
		assertEquals("Please enter a name", String.valueOf(name.getError()));
		save(host, "Area2");
		assertTrue(host.texts().toString(), host.texts().contains("Save map: This function is part of the full feature pack."));
		assertFalse(new File(AppState.mapPath + "Area2.nmap").exists());
	}
}
