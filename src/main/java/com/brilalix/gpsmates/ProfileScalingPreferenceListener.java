/*
 * Keeps a list preference's summary in step with its value by showing the pref_profilescaling
 * entry at the chosen index, and always accepts the change.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.gpsmated.R;

class ProfileScalingPreferenceListener implements Preference.OnPreferenceChangeListener {
    final PreferencesProfile preferencesProfile;

    ProfileScalingPreferenceListener(PreferencesProfile preferencesProfile) {
        super();
        this.preferencesProfile = preferencesProfile;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A non-numeric value throws NumberFormatException, and an index past the array end throws
        // too, so values must be 0-based positions.
        int index = Integer.parseInt((String)newValue);
        preference.setSummary((CharSequence)(this.preferencesProfile.getApplicationContext().getResources().getStringArray(R.array.pref_profilescaling)[index]));
        return true;
    }
}
