/*
 * Forwards every click on its view to manager.onCockpit, passing null rather than the clicked
 * view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class CockpitClickListener implements View.OnClickListener {
    final Manager manager;

    CockpitClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onCockpit(null);
    }
}
