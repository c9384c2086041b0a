/*
 * Forwards every click on its view to manager.onNavigation, passing null rather than the clicked
 * view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class NavigationClickListener implements View.OnClickListener {
    final Manager manager;

    NavigationClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onNavigation(null);
    }
}
