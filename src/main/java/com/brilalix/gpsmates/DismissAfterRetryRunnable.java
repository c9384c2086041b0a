/*
 * Posted to the UI thread by RetryErrorRunnable to close dialog 18. Errors, such as the dialog not
 * being shown, are ignored.
 */
package com.brilalix.gpsmates;

class DismissAfterRetryRunnable implements Runnable {
    final RetryErrorRunnable owner;
    DismissAfterRetryRunnable(RetryErrorRunnable retryRunnable){this.owner = retryRunnable;}
    @Override
    public void run () {
        try { RegistrationManager.activity.dismissDialog(18);} catch (Exception e) {}
    }
}
