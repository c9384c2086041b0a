/*
 * On any button click, clears the shared static GPSMate.pendingHandler, so no later code finds the
 * value it held.
 */
package com.brilalix.gpsmate;

import android.content.DialogInterface;

class GPSMateDialogClearListener implements DialogInterface.OnClickListener {
    final GPSMate mate;

    GPSMateDialogClearListener(GPSMate mate) {
        this.mate = mate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GPSMate.pendingHandler = null;
    }
}
