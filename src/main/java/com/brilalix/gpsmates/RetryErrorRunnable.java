/*
 * Background retry after a second-check error: records RETRY_CHECK off the UI thread, then closes
 * dialog 18 via runOnUiThread.
 */
package com.brilalix.gpsmates;

class RetryErrorRunnable implements Runnable {
    final OnErrorRunnable owner;
    RetryErrorRunnable(OnErrorRunnable errorRunnable) {this.owner = errorRunnable;}
    @Override
    public void run() {
        owner.owner.owner.updateRegistrationState(RegistrationManager.RETRY_CHECK);
        RegistrationManager.activity.runOnUiThread(new DismissAfterRetryRunnable(this));
    }

}
