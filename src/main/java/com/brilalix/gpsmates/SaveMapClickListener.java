/*
 * Forwards every click on its view to manager.onSaveMap, passing null rather than the clicked
 * view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class SaveMapClickListener implements View.OnClickListener {
    final Manager manager;

    SaveMapClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onSaveMap(null);
    }
}
