/*
 * setImportTitle posts this to the UI thread, where it sets the title of the import progress
 * dialog.
 */
package com.brilalix.mapoverlay;

class SetTitleRunnable implements Runnable {
    final DialogFactory dialogs;
    final String title;
    SetTitleRunnable(DialogFactory dialogs, String title) {
        super();
        this.dialogs = dialogs;
        this.title = title;
    }
    public void run() {
        dialogs.importProgress.setTitle(title);
    }
}
