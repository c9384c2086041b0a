/*
 * Handles the folder picker's apply button by copying the adapter's current directory path into
 * MapDialogs.folderField and then dismissing the picker. folderField must already reference an
 * EditText, or the click throws.
 */
package com.brilalix.mapengine;

import android.app.Dialog;
import android.view.View;

class FindDirApplyListener implements View.OnClickListener {
	
	final MapDialogs owner;
	final FileListAdapter adapter;
	final Dialog dialog;

	FindDirApplyListener(MapDialogs owner, FileListAdapter adapter,
			Dialog dialog) {
		this.owner = owner;
		this.adapter = adapter;
		this.dialog = dialog;
	}
	
	public void onClick(View v) {
		owner.folderField.setText(adapter.getCurrentPath());
		dialog.dismiss();
	}
}
