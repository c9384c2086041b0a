/*
 * Runs on its own thread, since RETRY_CHECK makes HTTP requests, then closes dialog 18 back on the
 * UI thread.
 */
package com.brilalix.gpsmates;

class RetryCheckRunnable implements Runnable {

    final OnNotLicensedRunnable owner;
    RetryCheckRunnable(OnNotLicensedRunnable onnotlicensedrunnable) {this.owner = onnotlicensedrunnable;}
    @Override
    public void run() {
        owner.owner.owner.updateRegistrationState(RegistrationManager.RETRY_CHECK);
        RegistrationManager.activity.runOnUiThread(new DismissDialogRunnable(this));
    }
}
