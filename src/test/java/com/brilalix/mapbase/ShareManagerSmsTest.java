/*
 * Builds the outgoing SMS with ShareManager from the static position and ShareSettings. It then
 * feeds that SMS to SmsReceiver's parser and checks the title the parser derives. Both tests
 * change shared singletons and statics, and only modeSetting is put back afterwards.
 */
package com.brilalix.mapbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.SmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SMS that ShareManager writes is read back by SmsReceiver's parser: the title is the sender's
 * name plus the time.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerSmsTest {

	@Test
	public void ownPositionSmsReadsBack() {
		Application app = RuntimeEnvironment.getApplication();
		AppState.userNamePlaceholder = "Anna";
		GpsFormat t = new GpsFormat();
		t.year = 2026;
		t.month = 12;
		t.day = 15;
		t.hour = 14;
		t.minute = 5;
		t.second = 30;
		// Coordinates are set in radians × 1e8. The altitude 52300 appears as "523m", so it is in
		// centimetres.
		GeoServiceBase.position.latitude = (int) Math.round(Math.toRadians(48.1374) * 1e8);
		GeoServiceBase.position.longitude = (int) Math.round(Math.toRadians(11.5755) * 1e8);
		GeoServiceBase.position.altitude = 52300;
		GeoServiceBase.position.timestamp = Clock.fromFormat(t);
		// Mode 0 shares the own position with the given message text.
		ShareSettings.getInstance().modeSetting = 0;
		ShareSettings.getInstance().messageText = "at the fountain";

		String sms = ShareManager.getInstance().buildText();
		assertTrue(sms, sms.startsWith("GPS-Mate:"));
		// The SMS ends with the fix time, then the coordinates with six decimals and the altitude.
		assertTrue(sms, sms.endsWith("(14:05:30 15/12/2026) (48.137400, 11.575500, 523m)"));

		SmsReceiver.showLocationMap(app, sms, false);
		// The parsed title is the sender's name, then the hour and the two-digit minute as
		// "(14h05)".
		assertEquals("Anna (14h05)", ShareSettings.getInstance().receivedSmsTitle);
	}

	@Test
	public void meetingPointSmsCarriesTheMeetingTime() {
		ShareSettings s = ShareSettings.getInstance();
		// Mode 2 shares the meeting point held in s.poi. poiRecord is cleared so that no stored
		// POI is used instead.
		s.modeSetting = 2;
		s.poiRecord = null;
		s.messageText = "";
		s.poi = new GeoPoint();
		s.poi.latitude = (int) Math.round(Math.toRadians(-33.8688) * 1e8);
		s.poi.longitude = (int) Math.round(Math.toRadians(151.2093) * 1e8);
		// setDateTime fills the meeting date fields from time 0. Hour and minute are then set
		// separately, and the POI timestamp is rebuilt from all five fields.
		s.setDateTime(Clock.fromFormat(new GpsFormat()));
		s.meetingHour = 9;
		s.meetingMinute = 30;
		GpsFormat t = new GpsFormat();
		t.year = s.meetingYear;
		t.month = s.meetingMonth;
		t.day = s.meetingDay;
		t.hour = s.meetingHour;
		t.minute = s.meetingMinute;
		s.poi.timestamp = Clock.fromFormat(t);

		String sms = ShareManager.getInstance().buildText();
		// The meeting-point SMS carries the meeting time and only latitude and longitude.
		assertTrue(sms, sms.endsWith("(9:30:00 1/1/1970) (-33.868800, 151.209300)"));
		SmsReceiver.showLocationMap(RuntimeEnvironment.getApplication(), sms, false);
		assertTrue(ShareSettings.getInstance().receivedSmsTitle, ShareSettings.getInstance().receivedSmsTitle.endsWith(" (9h30)"));
		// Puts the mode back to 0 for other tests that share the singleton.
		s.modeSetting = 0;
	}
}
