/*
 * Send handler of the message dialog (id 12). It stores in ShareSettings.messageText either the
 * typed text or the checked preset from R.array.menu_smsinfo. It then branches on modeSetting: a
 * low nibble of 2 defers sending to the date dialog, with a SaveRouteListener stored in
 * timeApplyListener. Any other value sends at once, through ShareManager below 16 or through
 * ShareInfoHelper from 16 up.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;

/**
 * The send button fills messageText, then either asks for details via dialog 14 or sends at once.
 */
class SmsSendListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;
    final int customPosition;
    final EditText input;
    final Context context;

    SmsSendListener(DialogFactory dialogs,
                    int customPosition,
                    EditText input,
                    Context context) {
        super();
        this.dialogs = dialogs;
        this.customPosition = customPosition;
        this.input = input;
        this.context = context;
    }

    public void onClick(DialogInterface dialog, int whichButton) { /* User clicked Send */
        // The text is reset first, so if no row is checked it stays empty.
        com.brilalix.mapbase.ShareSettings.getInstance().smsPending = false;
        com.brilalix.mapbase.ShareSettings.getInstance().messageText = "";
        final ListView listView = dialogs.smsDialog.getListView();
        // The custom row takes priority: when it is checked, the typed text is used and the
        // presets are not read.
        if (listView.isItemChecked(customPosition)) {
            com.brilalix.mapbase.ShareSettings.getInstance().
                    messageText = input.getText().toString();
        } else {
            final String[] presetTexts =
                    context.getResources().getStringArray(R.array.menu_smsinfo);
            // customPosition is the last index, so this scans every preset. In single-choice mode
            // at most one entry is checked.
            for(int i = 0; i <= customPosition; i++) {
                if(listView.isItemChecked(i)) {
                    com.brilalix.mapbase.ShareSettings.getInstance().messageText = presetTexts[i];
                }
            }
        }
        // Only the low four bits are tested. For example, modeSetting 18 (0x12) gives 2 and asks
        // for a date, while 16 (0x10) gives 0 and sends at once through ShareInfoHelper.
        if ((com.brilalix.mapbase.ShareSettings.getInstance().modeSetting & 0x00F) == 2) {
            dialogs.timeApplyListener = new SaveRouteListener(this);
            // Stores Clock.now() in ShareSettings through setDateTime just before dialog 14 is
            // shown.
            com.brilalix.mapbase.ShareSettings.getInstance().setDateTime(com.brilalix.mapbase.Clock.now());
            AppState.secondaryActivity.showDialog(14);
        } else {
            // Below 16 the last location is sent; from 16 up, the saved info is sent.
            if (com.brilalix.mapbase.ShareSettings.getInstance().modeSetting < 16) {
                com.brilalix.mapbase.ShareManager.getInstance().sendLastLocation();
            } else {
                com.brilalix.mapbase.ShareInfoHelper.getInstance().sendSavedInfo();
            }
        }
    }
}
