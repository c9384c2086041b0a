/*
 * Dialog click listener that keeps a MapDialogs reference and takes no action when any button is
 * clicked.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener
{
    final MapDialogs dialogs;

    DialogDismissListener(MapDialogs dialogs)
    {
        this.dialogs = dialogs;
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
