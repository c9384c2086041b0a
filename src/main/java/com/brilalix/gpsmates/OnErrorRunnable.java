/*
 * Handles an error from the second check. Unless the stored state is already NEGATIVE_LICENSE, a
 * background thread retries via RetryErrorRunnable. Otherwise dialog 18 closes, dialog 20 appears
 * and NEGATIVE_LICENSE is saved.
 */
package com.brilalix.gpsmates;

class OnErrorRunnable implements Runnable {
    final LicenseCallbackAdapter owner;
    OnErrorRunnable(final LicenseCallbackAdapter adapter) {this.owner = adapter;}
    @Override
    public void run() {

        if(owner.owner.registrationState != RegistrationManager.NEGATIVE_LICENSE) {
            new Thread(new RetryErrorRunnable(this)).start();

        } else {
            try { RegistrationManager.activity.dismissDialog(18);} catch (Exception e) {}
            RegistrationManager.activity.showDialog(20);
            owner.owner.updateRegistrationState(RegistrationManager.NEGATIVE_LICENSE);
        }
    }

}
