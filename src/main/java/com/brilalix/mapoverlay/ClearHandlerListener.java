/*
 * Cancel handler of the delete-favorites dialog (id 29). It drops DialogFactory.pendingHandler
 * without sending it a message.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

class ClearHandlerListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;

    ClearHandlerListener(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }

    public void onClick(DialogInterface dialog, int which) {
        DialogFactory.pendingHandler = null;
    }
}
