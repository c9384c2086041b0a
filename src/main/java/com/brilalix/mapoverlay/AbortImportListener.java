/*
 * Cancel handler for the GPS settings dialog (id 27). It clears AppState.flagX. If a handler waits
 * in DialogFactory.pendingHandler, it sends that handler one message with arg1 20003.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;
import android.os.Message;

import com.brilalix.app.AppState;

class AbortImportListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;
    AbortImportListener(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }
    public void onClick(DialogInterface dialog, int which) {
        AppState.flagX = false;
        if (DialogFactory.pendingHandler != null) {
            Message msg = new Message();
            msg.arg1 = 20003;
            DialogFactory.pendingHandler.sendMessage(msg);
            // Clearing the field after sending means a second click sends nothing.
            DialogFactory.pendingHandler = null;
        }
    }
}
