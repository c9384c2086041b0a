/*
 * Forwards every click on its view to manager.onProfile, passing null rather than the clicked
 * view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class ProfileClickListener implements View.OnClickListener {
    final Manager manager;

    ProfileClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onProfile(null);
    }
}
