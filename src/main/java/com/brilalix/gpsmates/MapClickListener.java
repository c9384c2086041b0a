/*
 * Forwards every click on its view to manager.onMap, passing null rather than the view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class MapClickListener implements View.OnClickListener {
    final Manager manager;

    MapClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onMap(null);
    }
}
