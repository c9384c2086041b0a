/*
 * Handles a positive first check on the manager's handler. It closes dialog 18 and records
 * POSITIVE_LICENSE, which also stamps and persists the registration time.
 */
package com.brilalix.gpsmates;

class LicensedRunnable implements Runnable {
            final LicenseCallback owner;
            LicensedRunnable(LicenseCallback callback) {
                this.owner = callback;
            }

            @Override
            public void run()
            {
                try { RegistrationManager.activity.dismissDialog(18);} catch (Exception e) {}
                owner.registration.updateRegistrationState(RegistrationManager.POSITIVE_LICENSE);
            }
        }
