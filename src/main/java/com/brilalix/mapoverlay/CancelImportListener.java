/*
 * Delete-button handler of the delete-favorites dialog (id 29). If DialogFactory.pendingHandler is
 * set, it posts that handler one message with arg1 20004 and then clears the field, so a later
 * click sends nothing.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;
import android.os.Message;

class CancelImportListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;

    CancelImportListener(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (DialogFactory.pendingHandler != null) {
            Message msg = new Message();
            msg.arg1 = 20004;
            DialogFactory.pendingHandler.sendMessage(msg);
            DialogFactory.pendingHandler = null;
        }
    }
}
