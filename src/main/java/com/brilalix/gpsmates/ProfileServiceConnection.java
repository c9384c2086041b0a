/*
 * Binds the profile screen to the geo service. On connect, it stores and initializes the service,
 * refreshes the lock icon when the layout_pvl view is present, and registers smallInfoView for
 * status and value updates and compassView for status updates. On disconnect, it only clears the
 * profile's reference.
 */
package com.brilalix.gpsmates;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoServiceBinder;

class ProfileServiceConnection implements ServiceConnection {
    final Profile profile;

    ProfileServiceConnection(Profile profile) {
        super();
        this.profile = profile;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        this.profile.geoService = (GeoService)((GeoServiceBinder)service).getService();
        this.profile.geoService.initialize();
        ProfileViewLayout profileLayout = (ProfileViewLayout)this.profile.findViewById(R.id.layout_pvl);
        if(profileLayout != null) {
            profileLayout.updateLockIcon();
        }
        this.profile.geoService.addStatusListener(this.profile.smallInfoView);
        this.profile.geoService.addValueListener(this.profile.smallInfoView);
        this.profile.geoService.addStatusListener(this.profile.compassView);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        this.profile.geoService = null;
    }
}
