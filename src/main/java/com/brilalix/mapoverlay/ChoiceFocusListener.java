package com.brilalix.mapoverlay;

import android.view.View;
import android.widget.ListView;

/**
 * When the text field gains focus, this checks the custom entry so the typed text is what gets
 * sent.
 */
class ChoiceFocusListener implements View.OnFocusChangeListener {
    final DialogFactory dialogs;
    final int position;
    ChoiceFocusListener(DialogFactory dialogs,
                        int position) {
        super();
        this.dialogs = dialogs;
        this.position = position;
    }
    public void onFocusChange(View view, boolean focus) {
        if (focus) {
            final ListView listView = dialogs.smsDialog.getListView();
            listView.clearChoices();
            listView.setItemChecked(position, true);
        }
    }
}
