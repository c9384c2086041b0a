/*
 * Runs on the manager's handler after the first check reports an error. It closes dialog 18 and
 * starts the second check, which shows dialog 18 again.
 */
package com.brilalix.gpsmates;

import com.brilalix.app.AppState;

class LicenseErrorRunnable implements Runnable {
            final LicenseCallback owner;
            LicenseErrorRunnable(LicenseCallback callback) {
                this.owner = callback;
            }

            @Override
            public void run()
            {
                try { RegistrationManager.activity.dismissDialog(18);} catch (Exception e) {}
            owner.registration.startAndroidPitCheck(AppState.currentActivity);
            }
        }
