package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.CloseTrackFilter;
import com.brilalix.mapengine.FarTrackFilter;
import com.brilalix.mapengine.NearTrackFilter;
import com.brilalix.mapengine.TimedTrackFilter;
import com.brilalix.mapengine.TrackRecorder;

/**
 * Applies a track filter choice. The new value is parsed as an index, the matching menu_filter
 * entry becomes the summary, and indexes 0 to 3 each install a fresh filter object as
 * TrackRecorder's provider. Any other in-range index changes only the summary, and the change is
 * always accepted.
 */
class TourFilterPreferenceListener implements Preference.OnPreferenceChangeListener {
    final PreferencesTour tour;

    TourFilterPreferenceListener(PreferencesTour preferencesTour) {
        super();
        this.tour = preferencesTour;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A value that is not an integer throws NumberFormatException before the summary or the
        // provider changes.
        int index = Integer.parseInt((String)newValue);
        preference.setSummary((CharSequence)(this.tour.getApplicationContext().getResources().getStringArray(R.array.menu_filter)[index]));
        if(index==0) {
            TrackRecorder.setProvider(new CloseTrackFilter());
        }
        else if(index==1) {
            TrackRecorder.setProvider(new NearTrackFilter());
        }
        else if(index==2) {
            TrackRecorder.setProvider(new FarTrackFilter());
        }
        else if(index==3) {
            TrackRecorder.setProvider(new TimedTrackFilter());
        }
        return true;
    }
}
