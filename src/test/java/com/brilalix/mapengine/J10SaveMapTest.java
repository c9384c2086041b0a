package com.brilalix.mapengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GPSMate;
import com.brilalix.gpsmated.Host;
import com.brilalix.stubs.StubServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J10: save map area (dialog 62), from the start screen: the area's tiles are written to a map
 * file. A new user is in the demo, whose three saves (AppState.maxItemsK) J24 uses up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J10SaveMapTest {
	public static void save(Host host, String name) {
		((EditText) host.view("id_dlg_edit_name")).setText(name);
		host.button(DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits until the save's result went to the map screen, which clears the handler. */
	public static void saved() throws Exception {
		for (int i = 0; i < 200 && TileMapLayer.progressHandler != null; i++) {
			Thread.sleep(50);
			Host.idle();
		}
	}

	@Test
	public void aNewUserSavesTheAreaToAMapFile() throws Exception {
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
		EditText name = (EditText) host.view("id_dlg_edit_name");
		save(host, "");
		assertEquals("Please enter a name", String.valueOf(name.getError()));
		save(host, "Area1");
		saved();
		assertTrue(new File(AppState.mapPath + "Area1.nmap").length() > 0);
		assertEquals(2, AppState.maxItemsK);
	}
}
