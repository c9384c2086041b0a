/*
 * Handles a positive second check: dialog 18 is closed and POSITIVE_LICENSE is recorded with the
 * current time.
 */
package com.brilalix.gpsmates;

class OnLicensedRunnable implements Runnable {
    final LicenseCallbackAdapter owner;
    OnLicensedRunnable(final LicenseCallbackAdapter adapter) {
        this.owner = adapter;
    }
    @Override
    public void run() {
        try { RegistrationManager.activity.dismissDialog(18);} catch (Exception e) {}
        owner.owner.updateRegistrationState(RegistrationManager.POSITIVE_LICENSE);
    }
}
