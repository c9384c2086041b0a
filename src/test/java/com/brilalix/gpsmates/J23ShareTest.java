/*
 * Drives the app through position sharing. Map context menus turn the current fix or the marker
 * into an SMS intent or an e-mail chooser. Incoming SMS broadcasts, built here as raw PDUs, become
 * a POI file and a notification that reopens the map. openMap gives the sharing tests a map screen
 * with the full-feature pack owned. restore resets the static billing and AppState flags, so that
 * one test's purchase or GPS state does not carry into the next.
 */
package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ExpandableListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.GPSMateAd;
import com.brilalix.gpsmated.Host;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.BillingHelper;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.MapCatalog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/**
 * J23: the map's context menus send the GPS position by SMS and the marker as a meeting point by
 * e-mail; an incoming "GPS-Mate:" SMS becomes a POI file and a notification that opens the map
 * there.
 */
@RunWith(RobolectricTestRunner.class)
public class J23ShareTest {

	/**
	 * Runs after every test. It puts back the static flags that openMap and the GPS menu change.
	 */
	@After
	public void restore() {
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", false);
		AppState.isFlagD = false;
		AppState.overrideFullscreen = true;
		AppState.gpsEnabled = false;
		AppState.gpsByUser = false;
	}

	/** The pack bought, started, the start screen's map button: the map screen in front. */
	static Host openMap() throws Exception {
		// Ownership is set before the host starts, so the started app already sees the pack.
		// Without it, the sharing entries would be held back by the demo check that J24 exercises.
		BillingHelper.setOwnedForTest("gm_fullfeature_pack", true);
		Host host = new Host().start();
		// Dismisses the dialog that the start screen shows on launch. The tab switch and the
		// button click need it gone first.
		host.button(DialogInterface.BUTTON_POSITIVE);
		((TabActivity) host.activity).getTabHost().setCurrentTab(0);
		host.click("gm_start_map");
		// front makes the activity started by the map button the current one, so host.activity is
		// the map screen from here on.
		host.front();
		return host;
	}

	/** Opens the map's context menu and picks the entry with this label. */
	static void contextMenu(Host host, String label) throws Exception {
		// The context-menu image button opens a menu. pick then selects the entry by its visible
		// label, so a renamed string breaks the lookup.
		host.click("imgbutcontext").pick(label);
	}

	@Test
	public void gpsPositionGoesOutBySms() throws Exception {
		// The user's name goes into the preferences before the map opens, because the SMS body
		// quotes it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_myname", "Anna").commit();
		Host host = openMap();

		contextMenu(host, "Send GPS position");
		// With no fix yet, sending is refused with a toast and no intent is started.
		assertEquals("No GPS position", ShadowToast.getTextOfLatestToast());

		contextMenu(host, "GPS on");
		// Switching GPS on from the menu is stored as the user's choice in pref_gpsuser.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.activity).getBoolean("pref_gpsuser", false));
		// The fix is latitude, longitude and altitude in metres. The body renders these with six
		// decimals plus "m", as the end assertion shows.
		host.fix(48.1374, 11.5755, 523);
		contextMenu(host, "Send GPS position");
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Picks list entry 1 of the choice dialog before confirming. The body's "Meet me here."
		// text follows from that choice.
		choices.performItemClick(null, 1, 1);
		host.button(DialogInterface.BUTTON_POSITIVE);

		Intent sms = shadowOf(host.activity).getNextStartedActivity();
		// The data is "smsto:" with no number, so the recipient is left for the messaging app to
		// ask.
		assertEquals("smsto:", sms.getDataString());
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.startsWith("GPS-Mate: Position of Anna: Meet me here. ("));
		assertTrue(body, body.endsWith(" (48.137400, 11.575500, 523m)"));
	}

	@Test
	public void meetingPointGoesOutByEmail() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_myname", "Anna").commit();
		Host host = openMap();

		// the marker at a tapped point, its menu as the marker's handle opens it
		AndroidTrackingView v = MapCatalog.getInstance().trackingLayoutC.trackingView;
		// A down and an up at the same point, 40 ms apart, make a tap on the tracking view.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 250, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160, 250, 0));
		// idle runs the work that the touch posted to the main looper. Without it the marker would
		// not be placed yet.
		Host.idle();
		// The test takes the map centre after the tap as the marker's position. The expected
		// e-mail text is built from it.
		GeoPoint marker = v.mapController.getCenter();
		v.openWaypointMenu();
		Host.idle();
		host.pick("Send by e-mail");
		// The share dialog is titled "Info". List entry 2 selects the "Please call me." text.
		assertEquals("Info", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		host.button(DialogInterface.BUTTON_POSITIVE);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 11, 24);
		host.button(DialogInterface.BUTTON_POSITIVE);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
		host.button(DialogInterface.BUTTON_POSITIVE);

		// The e-mail goes out wrapped in an ACTION_CHOOSER intent. The actual ACTION_SEND intent
		// sits in EXTRA_INTENT.
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Spotty-Info: Anna", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Coordinates are stored as radians × 1e8. Dividing by (π/180) × 1e8 =
		// 1.7453292519943295E06 gives degrees. The English locale makes %f print a dot and six
		// decimals. The time picker's 18:30 shows as "18:30:00".
		assertTrue(text, text.startsWith(String.format(java.util.Locale.ENGLISH, "Position of Anna: %f, %f\nTime: 18:30:00\n\nPlease call me.\n",
				marker.latitude / 1.7453292519943295E06, marker.longitude / 1.7453292519943295E06)));
	}

	/** An SMS-DELIVER PDU from +1234 with the text in the GSM 7-bit alphabet. */
	static byte[] pdu(String text) {
		// The fixed header bytes are written as they are, followed by the user-data length in
		// septets, one per character.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int b : new int[] { 0, 0x04, 4, 0x91, 0x21, 0x43, 0, 0, 0x62, 0x21, 0x51, 0x41, 0x50, 0, 0 })
			o.write(b);
		o.write(text.length());
		int acc = 0, bits = 0;
		// GSM 7-bit packing puts each character's 7 bits at the current bit offset and emits full
		// bytes low-order first. For example, "hi": 'h' 0x68 leaves 7 bits pending. 'i' 0x69 << 7
		// gives acc 0x34E8 at 14 bits, which writes 0xE8 and keeps 0x34 at 6 bits.
		for (char c : text.toCharArray()) {
			acc |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8)
				o.write(acc & 0xff);
		}
		// Any bits left over after the last character go out as one final partial byte.
		if (bits > 0)
			o.write(acc);
		return o.toByteArray();
	}

	static void receive(String text) {
		// The message is delivered as the platform's SMS_RECEIVED broadcast, with the PDU in a
		// "pdus" array.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(text) }));
		// The receiver's posted work runs only when the looper idles, so the assertions that
		// follow can see its files and notifications.
		Host.idle();
	}

	static List<Notification> notifications(Host host) {
		// Reads the notifications that the app posted through the shadow NotificationManager.
		return shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void receivedSmsBecomesPoiAndOpensTheMap() throws Exception {
		Host host = new Host().start();
		host.button(DialogInterface.BUTTON_POSITIVE);

		receive("Hello, see you at 8");
		// Neither an ordinary SMS nor the bare prefix produces a notification.
		receive("GPS-Mate: hi"); // the prefix alone, from any sender, is no position
		assertEquals(0, notifications(host).size());

		receive("GPS-Mate: Position of Ben: Please call me. (9:15:00 3/7/2026) (-33.868800, 151.209300, 58m)");
		// A parsed position writes exactly one POI file. Its name ends with "+", the sender's
		// name, and the hour and minute as "(9h15)".
		String[] pois = new File(AppState.poiPath).list();
		assertEquals(1, pois.length);
		assertTrue(pois[0], pois[0].endsWith("+Ben (9h15).TUR"));

		Notification n = notifications(host).get(0);
		assertEquals("Ben (9h15)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Starting the notification's saved content intent must bring the map activity to the
		// front.
		host.show(shadowOf(n.contentIntent).getSavedIntent());
		host.front();
		assertTrue(host.activity instanceof GPSMateAd);
		// the map screen is centred on the received position
		com.brilalix.mapengine.ViewState view = com.brilalix.mapengine.MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState;
		// The map centres on the received coordinates, compared in degrees within 1e-5.
		assertEquals(-33.8688, view.centerLatitude / 1.7453292519943295E06, 1e-5);
		assertEquals(151.2093, view.centerLongitude / 1.7453292519943295E06, 1e-5);
	}

	@Test
	public void receivedPoiGoesOutAsMeetingPoint() throws Exception {
		Host host = openMap();
		Activity map = host.activity;
		receive("GPS-Mate: Position of Ben: Please call me. (9:15:00 3/7/2026) (-33.868800, 151.209300, 58m)");

		// map menu -> POIs -> the received POI list -> its POI -> long press -> send as meeting point
		shadowOf(map).clickMenuItem(R.id.gm_menu_poi);
		Host.idle();
		ExpandableListView lists = ((ExpandableListActivity) host.front()).getExpandableListView();
		lists.expandGroup(0);
		host.png("target/j23-pois.png"); // laid out as drawn, so the list makes its rows
		// View index 1 is the first child row below the expanded group header, so it opens the
		// received POI's list.
		lists.performItemClick(lists.getChildAt(1), 1, 0);
		host.front();
		host.png("target/j23-poi.png");
		((ListView) host.activity.findViewById(android.R.id.list)).getChildAt(0).performLongClick();
		Host.idle();
		host.pick("Send as meeting point");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		host.button(DialogInterface.BUTTON_POSITIVE);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 11, 24);
		host.button(DialogInterface.BUTTON_POSITIVE);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
		host.button(DialogInterface.BUTTON_POSITIVE);

		String body = shadowOf(host.activity).getNextStartedActivity().getStringExtra("sms_body");
		assertTrue(body, body.startsWith("GPS-Mate: Meeting with "));
		// The body carries the meeting time and the POI's stored coordinates and altitude. It does
		// not carry the map centre.
		assertTrue(body, body.endsWith(": Meet me here. (18:30:00 24/12/2026) (-33.868800, 151.209300, 58m)"));
	}
}
