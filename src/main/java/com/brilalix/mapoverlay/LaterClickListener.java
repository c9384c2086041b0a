/*
 * Later-button handler of the rate-app dialog (id 34); the empty body means the click only closes
 * the dialog.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

class LaterClickListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;
    LaterClickListener(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }
    public void onClick(DialogInterface dialog, int which) {
        ;
    }
}
