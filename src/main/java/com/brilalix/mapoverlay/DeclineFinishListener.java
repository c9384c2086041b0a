/*
 * Decline handler shared by the website and version info dialogs. It finishes
 * AppState.currentActivity rather than using the dialog or its context.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

import com.brilalix.app.AppState;

class DeclineFinishListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;
    DeclineFinishListener(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }
    public void onClick(DialogInterface dialog, int which) {
        AppState.currentActivity.finish();
    }
}
