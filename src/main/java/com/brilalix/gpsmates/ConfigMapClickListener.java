/*
 * Forwards every click on its view to manager.onConfigMap, passing null rather than the clicked
 * view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class ConfigMapClickListener implements View.OnClickListener {
    final Manager manager;

    ConfigMapClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onConfigMap(null);
    }
}
