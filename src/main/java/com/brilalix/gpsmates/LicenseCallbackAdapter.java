/*
 * Receives the outcome of the second check begun in startAndroidPitCheck. a() posts
 * OnLicensedRunnable, b() posts OnNotLicensedRunnable and a(errorCode) posts OnErrorRunnable, each
 * to the manager's handler and only while the activity is not finishing. AppState.lastScreen is
 * reset to -1 before any post.
 */
package com.brilalix.gpsmates;

import com.brilalix.app.AppState;

class LicenseCallbackAdapter implements de.androidpit.a.g
    {
        final RegistrationManager owner;
        LicenseCallbackAdapter(final RegistrationManager manager) {this.owner = manager;}

        @Override
        public void a() {
            if (RegistrationManager.activity.isFinishing())
                return;
            AppState.lastScreen = -1;

            owner.handler.post(new OnLicensedRunnable(this));
        }

        @Override
        public void b() {
            if (RegistrationManager.activity.isFinishing())
                return;
            AppState.lastScreen = -1;


            owner.handler.post(new OnNotLicensedRunnable(this));
        }

        @Override
        public void a(de.androidpit.a.a errorCode) {
            if (RegistrationManager.activity.isFinishing())
                return;
            AppState.lastScreen = -1;

            owner.handler.post(new OnErrorRunnable(this));
        }
    }// end of LicenseCallbackAdapter
