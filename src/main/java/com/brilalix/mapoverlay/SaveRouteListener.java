package com.brilalix.mapoverlay;

import android.content.DialogInterface;

/**
 * Runs after dialog 14. It copies the meeting date and time settings into a GpsFormat with second 0 and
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
        gps.day = com.brilalix.mapbase.ShareSettings.getInstance().meetingDay;
        gps.month = com.brilalix.mapbase.ShareSettings.getInstance().meetingMonth;
        gps.year = com.brilalix.mapbase.ShareSettings.getInstance().meetingYear;
        gps.hour = com.brilalix.mapbase.ShareSettings.getInstance().meetingHour;
        gps.minute = com.brilalix.mapbase.ShareSettings.getInstance().meetingMinute;
        gps.second = 0;
        com.brilalix.mapbase.ShareSettings.getInstance().poi.timestamp = com.brilalix.mapbase.Clock.fromFormat(gps);
        if (com.brilalix.mapbase.ShareSettings.getInstance().modeSetting < 16) {
            com.brilalix.mapbase.ShareManager.getInstance().sendLastLocation();
        } else {
            com.brilalix.mapbase.ShareInfoHelper.getInstance().sendSavedInfo();
        }
    }
}
