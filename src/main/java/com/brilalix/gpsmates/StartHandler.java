/*
 * Handles service messages for the start screen. Only arg1 == 5 is acted on, which closes dialog
 * 17 and refreshes the activity's content.
 */
package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;

class StartHandler extends Handler {
        final GPSMateStart activity;
        StartHandler(GPSMateStart activity) {
            this.activity = activity;
        }
        @Override
        public void handleMessage(Message msg) {
            // 5: the service's data task (ShutdownTask) has loaded the data
            if (msg.arg1 == 5) {
                try {
                    // The empty catch covers the case where dialog 17 was never shown.
                    activity.dismissDialog(17);
                } catch (Exception e) {
                }
                activity.onContentChanged();
            }
        }
};
