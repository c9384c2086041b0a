/*
 * Settings screen filled from the preferencesmap XML resource, which also keeps the screen-on
 * setting and ad-return flag in step with AppState.
 */
package com.brilalix.gpsmates;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;

public class PreferencesMap extends PreferenceActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencesmap);
	}

	protected void onResume() {
		super.onResume();

		AppState.applyKeepScreenOn(this);

	}

	protected void onPause() {
		super.onPause();

		AppState.checkAdReturn(this);
	}

	/**
	 * Pressing Back sets AppState.adReturnFlagP to 1 before the default handling closes the
	 * screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				AppState.adReturnFlagP = 1;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
