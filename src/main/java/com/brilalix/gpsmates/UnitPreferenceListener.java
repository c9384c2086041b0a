/*
 * Keeps the unit list preference's summary in step with its value by showing the pref_unit entry
 * at the parsed index, and always accepts the change. A non-numeric or out-of-range value throws.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.gpsmated.R;

class UnitPreferenceListener implements Preference.OnPreferenceChangeListener {
    final PreferencesProfile preferencesProfile;

    UnitPreferenceListener(PreferencesProfile preferencesProfile) {
        super();
        this.preferencesProfile = preferencesProfile;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int index = Integer.parseInt((String)newValue);
        preference.setSummary((CharSequence)(this.preferencesProfile.getApplicationContext().getResources().getStringArray(R.array.pref_unit)[index]));
        return true;
    }
}
