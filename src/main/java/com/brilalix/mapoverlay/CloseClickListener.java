package com.brilalix.mapoverlay;

import android.content.DialogInterface;

/**
 * Drops the reference to the help dialog. The activity still caches the dialog itself.
 */
class CloseClickListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;
    CloseClickListener(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }
    public void onClick(DialogInterface dialog, int which) {
        dialogs.helpDialog = null;
    }
}
