/*
 * Focus handler for the free-text field of the message dialog (id 12). When the field gains focus,
 * it unchecks every list row and checks customPosition, the last row, so typing selects the custom
 * choice.
 */
package com.brilalix.mapoverlay;

import android.view.View;
import android.widget.ListView;

class ChoiceFocusListener implements View.OnFocusChangeListener {
    final DialogFactory dialogs;
    final int customPosition;
    ChoiceFocusListener(DialogFactory dialogs,
                        int customPosition) {
        super();
        this.dialogs = dialogs;
        this.customPosition = customPosition;
    }
    public void onFocusChange(View view, boolean focus) {
        // Losing focus changes nothing; the custom row stays checked until a row is picked.
        if (focus) {
            final ListView listView = dialogs.smsDialog.getListView();
            listView.clearChoices();
            listView.setItemChecked(customPosition, true);
        }
    }
}
