/*
 * Dialog button handler that starts the system location settings screen from the stored activity.
 * It ignores the clicked dialog and the button index.
 */
package com.brilalix.mapoverlay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system location settings, where GPS can be switched on.
 */
class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;
    final Activity activity;
    OpenSettingsClickListener(DialogFactory dialogs, Activity activity) {
        super();
        this.dialogs = dialogs;
        this.activity = activity;
    }
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
