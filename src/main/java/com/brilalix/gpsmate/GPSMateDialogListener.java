/*
 * Dialog click listener built around a GPSMate; the click handler has an empty body and touches no
 * state.
 */
package com.brilalix.gpsmate;

import android.content.DialogInterface;

class GPSMateDialogListener implements DialogInterface.OnClickListener {
    final GPSMate mate;

    GPSMateDialogListener(GPSMate mate) {
        this.mate = mate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
