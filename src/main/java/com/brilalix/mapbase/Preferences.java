package com.brilalix.mapbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helpers for the common settings (the activity is gpsmates.PreferencesMap).
 */
public class Preferences {

	/** The user's GPS on/off choice; GeoServiceBase.loadPreferences reads it into gpsByUser. */
	public static final String gpsByUserKey = "pref_gpsuser";

	public static void setBoolean(Context ctx, boolean value, String key) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	/**
	 * Reads the settings again after the settings screen returns.
	 */
	public static void handleResult(Context ctx, int requestCode) {
		if (com.brilalix.app.AppState.geoService != null) com.brilalix.app.AppState.geoService.loadPreferences();
	}

}
