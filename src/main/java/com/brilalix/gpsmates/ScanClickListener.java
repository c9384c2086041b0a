/*
 * Forwards every click on its view to manager.onScan, passing null rather than the view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class ScanClickListener implements View.OnClickListener {
    final Manager manager;

    ScanClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onScan(null);
    }
}
