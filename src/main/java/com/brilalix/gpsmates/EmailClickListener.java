/*
 * Forwards every click on its view to manager.onEmail, passing null rather than the view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class EmailClickListener implements View.OnClickListener {
    final Manager manager;

    EmailClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onEmail(null);
    }
}
