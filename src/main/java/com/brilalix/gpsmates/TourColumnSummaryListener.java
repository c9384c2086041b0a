/*
 * Does the same as TourColumnPreferenceListener: it shows the menu_col entry at the parsed index
 * as the summary and always accepts the change. A non-numeric or out-of-range value throws.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.gpsmated.R;

class TourColumnSummaryListener implements Preference.OnPreferenceChangeListener {
    final PreferencesTour tour;

    TourColumnSummaryListener(PreferencesTour preferencesTour) {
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
