/*
 * Runnable that GPSMateHandler hands to runOnUiThread to hide the activity's indeterminate
 * progress indicator.
 */
package com.brilalix.gpsmate;

class GPSMateProgressTask implements Runnable {
    final GPSMateHandler handler;

    GPSMateProgressTask(GPSMateHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.mate.setProgressBarIndeterminateVisibility(false);
    }
}
