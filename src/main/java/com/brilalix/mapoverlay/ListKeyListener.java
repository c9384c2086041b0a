/*
 * Key handler for the message dialog (id 12). On each key press while the free-text field has
 * focus, it checks the custom row at customPosition and unchecks the others. It returns false, so
 * the key is not consumed and still reaches the field.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

class ListKeyListener implements DialogInterface.OnKeyListener {
    final DialogFactory dialogs;
    final EditText input;
    final int customPosition;
    ListKeyListener(DialogFactory dialogs,
                    EditText input,
                    int customPosition) {
        super();
        this.dialogs = dialogs;
        this.input = input;
        this.customPosition = customPosition;
    }
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (input.hasFocus()) {
                final ListView listView = dialogs.smsDialog.getListView();
                listView.clearChoices();
                listView.setItemChecked(customPosition, true);
            }
        }
        return false;
    }
}
