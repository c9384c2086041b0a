/*
 * Receives the result of the LicenseChecker started in RegistrationManager.startLicenseCheck and
 * posts follow-up work to the manager's handler. An allow leads to LicensedRunnable. A denial or
 * an error starts the second check, through NotLicensedRunnable or LicenseErrorRunnable
 * respectively.
 */
package com.brilalix.gpsmates;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.brilalix.app.AppState;

class LicenseCallback implements LicenseCheckerCallback {
        final RegistrationManager registration;
        LicenseCallback(final RegistrationManager manager) {this.registration = manager;}

        @Override
        public void allow()
        {
            // Nothing is posted once the activity is finishing, since the runnables work on its
            // dialogs.
            if (RegistrationManager.activity.isFinishing())
                return;
            AppState.lastScreen = -1;

                registration.handler.post(new LicensedRunnable(this));
        }

        @Override
        public void dontAllow()
        {
            if (RegistrationManager.activity.isFinishing())
                return;
            AppState.lastScreen = -1;
            registration.handler.post(new NotLicensedRunnable(this));
        }

        @Override
        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            if (RegistrationManager.activity.isFinishing())
                return;
            AppState.lastScreen = -1;


                registration.handler.post(new LicenseErrorRunnable(this));

            }
    }// end of LicenseCallback
