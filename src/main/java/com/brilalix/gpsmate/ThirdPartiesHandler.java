/*
 * Handles ThirdParties messages by arg1. 2 shows a long loading-error toast, and 1 removes dialog
 * 1 and tells the list adapter its data changed; any other value is ignored.
 */
package com.brilalix.gpsmate;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.brilalix.gpsmated.R;

class ThirdPartiesHandler extends Handler {
    final ThirdParties parties;

    ThirdPartiesHandler(ThirdParties parties) {
        this.parties = parties;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.arg1) {
            // Sent by a failed download, before 1.
            case 2:
                Toast.makeText(parties, R.string.tile_errorloading, Toast.LENGTH_LONG).show();
                break;
            case 1:
                // Dialog 1 goes away before the adapter redraws its rows.
                parties.removeDialog(1);
                ((BaseAdapter)parties.getListAdapter()).notifyDataSetChanged();
        }
    }
}
