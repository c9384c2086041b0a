/*
 * Forwards a view click to the activity's confirmNewTourDialog with the dialog it was built with.
 * That dialog must be an AlertDialog, or the cast throws.
 */
package com.brilalix.gpsmate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

class DialogButtonClickListener implements View.OnClickListener {
    final GPSMate activity;
    final Dialog dialog;

    DialogButtonClickListener(GPSMate activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        activity.confirmNewTourDialog((AlertDialog)dialog);
    }
}
