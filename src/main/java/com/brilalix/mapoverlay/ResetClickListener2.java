/*
 * Cancel handler of the message dialog (id 12). It sets ShareSettings.smsPending to false and
 * resets modeSetting to 0, so no pending send or mode carries over.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

class ResetClickListener2 implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;

    ResetClickListener2(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }

    public void onClick(DialogInterface dialog, int whichButton) { /* User clicked Cancel */
        com.brilalix.mapbase.ShareSettings.getInstance().smsPending = false;
        com.brilalix.mapbase.ShareSettings.getInstance().modeSetting = 0;
    }

}
