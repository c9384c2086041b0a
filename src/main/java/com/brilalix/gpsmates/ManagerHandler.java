/*
 * Reacts to service messages on the Manager screen; only arg1 == 5 is handled, and all other
 * messages are ignored.
 */
package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;

class ManagerHandler extends Handler {
    final Manager manager;
    ManagerHandler(final Manager manager)
    {
        this.manager = manager;
    }
    @Override
    public void handleMessage(Message msg) {
        // 5: the service's data task (ShutdownTask) has loaded the data
        if (msg.arg1 == 5) {
            try {
                // dismissDialog throws when dialog 17 was never shown, hence the empty catch.
                manager.dismissDialog(17);
            } catch (Exception e) {
            }
            manager.onContentChanged();
        }
        }
};
