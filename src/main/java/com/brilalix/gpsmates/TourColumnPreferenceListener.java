/*
 * Keeps a tour list preference's summary in step with its value by showing the menu_col entry at
 * the parsed index. The change is always accepted; a non-numeric or out-of-range value throws.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.gpsmated.R;

class TourColumnPreferenceListener implements Preference.OnPreferenceChangeListener {
    final PreferencesTour tour;

    TourColumnPreferenceListener(PreferencesTour preferencesTour) {
        super();
        this.tour = preferencesTour;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int index = Integer.parseInt((String)newValue);
        preference.setSummary((CharSequence)(this.tour.getApplicationContext().getResources().getStringArray(R.array.menu_col)[index]));
        return true;
    }
}
