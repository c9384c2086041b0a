/*
 * OK handler of the plain-text dialog (id 23); its empty body means the click only closes the
 * dialog.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

class SimpleOkListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;
    SimpleOkListener(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }
    public void onClick(DialogInterface dialog, int which) {
        ;
    }
}
