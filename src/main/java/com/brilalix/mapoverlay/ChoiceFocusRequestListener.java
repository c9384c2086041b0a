/*
 * Row-click handler for the message dialog's choice list. It moves focus onto the list, so focus
 * leaves the free-text field after a preset is picked.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

class ChoiceFocusRequestListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;

    ChoiceFocusRequestListener(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }

    public void onClick(DialogInterface dialog, int whichButton) { /* User selected an item */
        dialogs.smsDialog.getListView().requestFocus();
    }
}
