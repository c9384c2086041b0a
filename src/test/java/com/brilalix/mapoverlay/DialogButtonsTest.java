package com.brilalix.mapoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.brilalix.mapbase.GeoServiceBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The buttons of the rate, GPS and help dialogs do what their labels say.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogButtonsTest {

	private final int savedRateTime = GeoServiceBase.nextRateTime;

	@After
	public void restoreRateTime() {
		GeoServiceBase.nextRateTime = savedRateTime;
	}

	private static AlertDialog show(Activity activity, int id) {
		AlertDialog dialog = (AlertDialog) DialogFactory.getInstance().createDialog(activity, id);
		dialog.show();
		return dialog;
	}

	@Test
	public void rateOpensTheStorePageAndTurnsTheReminderOff() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GeoServiceBase.nextRateTime = 0;
		show(activity, 34).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), started.getDataString());
		assertEquals(-1, GeoServiceBase.nextRateTime);
	}

	@Test
	public void openSettingsShowsTheLocationSettings() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		show(activity, 27).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void closeDropsTheHelpDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog help = show(activity, 32);
		assertEquals(help, DialogFactory.getInstance().helpDialog);
		help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();

		assertNull(DialogFactory.getInstance().helpDialog);
	}
}
