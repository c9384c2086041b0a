/*
 * Forwards every click on its view to manager.onRoadbook, passing null rather than the clicked
 * view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class RoadbookClickListener implements View.OnClickListener {
    final Manager manager;

    RoadbookClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onRoadbook(null);
    }
}
