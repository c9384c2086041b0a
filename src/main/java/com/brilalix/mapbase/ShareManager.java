package com.brilalix.mapbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brilalix.gpsmated.R;

import java.util.Locale;

/**
 * Sends the own position or a meeting point by SMS, the counterpart of ShareInfoHelper's e-mail.
 * The text is read back by SmsReceiver:
 * "GPS-Mate: Position of NAME: INFO (H:MM:SS D/M/Y) (LAT, LON, ALTm)".
 */
public class ShareManager {

	private static ShareManager instance = new ShareManager();

	public static ShareManager getInstance() {
		return instance;
	}

	private ShareManager() {
	}

	/**
	 * Starts a share: the same checks and dialog 12 as ShareInfoHelper.requestSend.
	 */
	public void send(Activity act) {
		ShareInfoHelper.getInstance().requestSend(act);
	}

	/**
	 * The SMS text for the own position (mode 0) or the stored poi and its meeting time.
	 */
	public String buildText() {
		ShareSettings s = ShareSettings.getInstance();
		GeoPoint pos = GeoServiceBase.position;
		String prefix = "Position of ";
		String name = com.brilalix.app.AppState.userNamePlaceholder;
		if ((s.modeSetting & 0x0f) > 0) {
			pos = s.poi;
			prefix = "Meeting with ";
			if (s.poiRecord != null && s.poiRecord.title != null) name = s.poiRecord.title;
		}
		if (name == null || name.trim().length() == 0) name = "?";
		GpsFormat t = Clock.toFields(pos.timestamp != 0 ? pos.timestamp : Clock.now());
		String text = "GPS-Mate: " + prefix + name + ": " + (s.messageText == null ? "" : s.messageText)
				+ String.format(Locale.ENGLISH, " (%d:%02d:%02d %d/%d/%d)", t.hour, t.minute, t.second, t.day, t.month, t.year)
				+ String.format(Locale.ENGLISH, " (%.6f, %.6f", pos.latitude / 1.7453292519943295E06, pos.longitude / 1.7453292519943295E06);
		if (pos.altitude != -100000) text += String.format(Locale.ENGLISH, ", %dm", pos.altitude / 100);
		return text + ")";
	}

	public void sendLastLocation() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", buildText());
		// Request code 49721 must match the case in onActivityResult.
		com.brilalix.app.AppState.currentActivity.startActivityForResult(intent, 49721);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity act) {
		if (requestCode == 49721)
			Toast.makeText(com.brilalix.app.AppState.currentActivity, R.string.info_msgsent, Toast.LENGTH_SHORT).show();
	}

}
