package com.brilalix.mapbase;

import android.os.Handler;

import com.brilalix.mapoverlay.MapItem;

/**
 * State of one share request (position, meeting point or info), filled by the menus and dialogs
 * and read by ShareManager (SMS) and ShareInfoHelper (e-mail).
 */
public class ShareSettings {

	private static ShareSettings instance = new ShareSettings();

	public static ShareSettings getInstance() {
		return instance;
	}

	/** Sent by ShareInfoHelper after an e-mail went out (arg1 15001). */
	public static Handler messageHandler = null;

	/** 0 = own position, 2 = map point as meeting point, 18 = info; 16 and more go by e-mail. */
	public int modeSetting = 0;
	public GeoPoint poi = new GeoPoint();
	public MapItem poiRecord = null;
	public String messageText = "";
	public boolean smsPending = false;
	public String poiName = "";
	public String sendText = "";
	public String waypointSymbol = null;
	/** Title of the last received SMS position (SmsReceiver). */
	public String receivedSmsTitle = "";

	/** Meeting date and time: year, month (1-based), day, hour, minute. */
	public int meetingYear;
	public int meetingMonth;
	public int meetingDay;
	public int meetingHour;
	public int meetingMinute;

	private ShareSettings() {
	}

	/**
	 * Sets the meeting date and time fields from a Clock time.
	 */
	public void setDateTime(int time) {
		GpsFormat f = Clock.toFields(time);
		meetingYear = f.year;
		meetingMonth = f.month;
		meetingDay = f.day;
		meetingHour = f.hour;
		meetingMinute = f.minute;
	}

}
