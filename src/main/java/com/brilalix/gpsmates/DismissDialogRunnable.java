/*
 * Posted to the UI thread by RetryCheckRunnable to close dialog 18. Errors, such as the dialog not
 * being shown, are ignored.
 */
package com.brilalix.gpsmates;

class DismissDialogRunnable implements Runnable {

        final RetryCheckRunnable owner;
        DismissDialogRunnable(RetryCheckRunnable retryRunnable){this.owner = retryRunnable;}
        @Override
        public void run () {
            try { RegistrationManager.activity.dismissDialog(18);} catch (Exception e) {}
        }
    }
