/*
 * Consumes a Back key press on ACTION_DOWN by returning true, so the dialog is not cancelled by
 * it. Every other key and action is left to default handling.
 */
package com.brilalix.gpsmate;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ThirdPartiesKeyListener implements DialogInterface.OnKeyListener {
    final ThirdParties parties;

    ThirdPartiesKeyListener(ThirdParties parties) {
        this.parties = parties;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK);
    }
}
