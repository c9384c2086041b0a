package com.brilalix.mapoverlay;

import android.content.DialogInterface;

/**
 * Runs after dialog 14. It copies the digit and extent settings into a GpsFormat with minLon 0 and
 * stores Clock.fromFormat's result as the POI time. It then sends the same way SmsSendListener
 * does, by modeSetting.
 */
class SaveRouteListener implements DialogInterface.OnClickListener {
    final SmsSendListener parent;
    SaveRouteListener(SmsSendListener parent) {
        super();
        this.parent = parent;
    }
    public void onClick(DialogInterface dialog, int whichButton) {
        com.brilalix.mapbase.GpsFormat gps = new com.brilalix.mapbase.GpsFormat();
        gps.latDigits = com.brilalix.mapbase.ShareSettings.getInstance().latDigitsSetting;
        gps.lonDigits = com.brilalix.mapbase.ShareSettings.getInstance().lonDigitsSetting;
        gps.altDigits = com.brilalix.mapbase.ShareSettings.getInstance().altDigitsSetting;
        gps.maxLon = com.brilalix.mapbase.ShareSettings.getInstance().maxLonSetting;
        gps.maxLat = com.brilalix.mapbase.ShareSettings.getInstance().maxLatSetting;
        gps.minLon = 0;
        com.brilalix.mapbase.ShareSettings.getInstance().poi.timestamp = com.brilalix.mapbase.Clock.fromFormat(gps);
        if (com.brilalix.mapbase.ShareSettings.getInstance().modeSetting < 16) {
            com.brilalix.mapbase.ShareManager.getInstance().sendLastLocation();
        } else {
            com.brilalix.mapbase.ShareInfoHelper.getInstance().sendSavedInfo();
        }
    }
}
