/*
 * Receives import status messages and turns them into updates of DialogFactory's progress dialog,
 * plus the end-of-import steps.
 */
package com.brilalix.mapoverlay;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;

class ImportProgressHandler extends Handler {
    final DialogFactory dialogs;
    ImportProgressHandler(DialogFactory dialogs) {
        super();
        this.dialogs = dialogs;
    }
    // arg1: 200 when done, -1 for unknown progress, else the progress value
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.arg1 == 200) {
            try {
                // dismissDialog throws if id 16 was never shown on secondaryActivity; the catch
                // lets the end-of-import steps still run.
                AppState.secondaryActivity.dismissDialog(16);
            } catch (Exception e) {
                ;
            }
            // A nonzero arg2 points id 24 at the info title and the dlg_max_tourpoints message,
            // then shows it.
            if (msg.arg2 != 0) {
                DialogFactory.getInstance().titleResId = R.string.info;
                DialogFactory.getInstance().messageResId = R.string.dlg_max_tourpoints;
                AppState.secondaryActivity.showDialog(24);
            }
            SharedPreferences.Editor editor = PreferenceManager.
                    getDefaultSharedPreferences(AppState.currentActivity).edit();
            // Stores AppState.maxItemsL under data_import_num; commit writes on this thread before
            // returning.
            editor.putInt("data_import_num", AppState.maxItemsL);
            editor.commit();
            GpxImporter currentImport = GpxImporter.current;
        } else if (msg.arg1 == -1) {
            dialogs.importProgress.setIndeterminate(true);
        } else {
            dialogs.importProgress.setIndeterminate(false);
            // Progress is out of the max of 100 set in createProgressDialog; for example, arg1 42
            // shows 42 of 100.
            dialogs.importProgress.setProgress(msg.arg1);
        }
    }
}
