/*
 * Handles a denial from the second check. Any state other than NEGATIVE_LICENSE gets a background
 * retry through RetryCheckRunnable. NEGATIVE_LICENSE closes dialog 18, shows dialog 19 and saves
 * NEGATIVE_LICENSE again.
 */
package com.brilalix.gpsmates;

class OnNotLicensedRunnable implements Runnable {

    final LicenseCallbackAdapter owner;
    OnNotLicensedRunnable(final LicenseCallbackAdapter adapter) {this.owner = adapter;}
    @Override
    public void run() {

        if (owner.owner.registrationState != RegistrationManager.NEGATIVE_LICENSE) {
            new Thread(new RetryCheckRunnable(this)).start();

        } else {
            try { RegistrationManager.activity.dismissDialog(18);} catch (Exception e) {}
            RegistrationManager.activity.showDialog(19);
            owner.owner.updateRegistrationState(RegistrationManager.NEGATIVE_LICENSE);
        }

    }
}
