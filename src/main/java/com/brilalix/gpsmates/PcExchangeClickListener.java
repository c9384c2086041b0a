/*
 * Forwards every click on its view to manager.onPcExchange, passing null rather than the clicked
 * view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class PcExchangeClickListener implements View.OnClickListener {
    final Manager manager;

    PcExchangeClickListener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        this.manager.onPcExchange(null);
    }
}
