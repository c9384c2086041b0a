/*
 * Runs on the manager's handler after the first check denies access. It closes dialog 18 and falls
 * back to the second check via startAndroidPitCheck.
 */
package com.brilalix.gpsmates;

import com.brilalix.app.AppState;

class NotLicensedRunnable implements Runnable {

            final LicenseCallback owner;
            NotLicensedRunnable(LicenseCallback callback) {
                this.owner = callback;
            }
            @Override
            public void run() {
                try { RegistrationManager.activity.dismissDialog(18);} catch (Exception e) {}
                owner.registration.startAndroidPitCheck(AppState.currentActivity);
            }
        }
