/*
 * The click hands the stored dialog, cast to AlertDialog, to TileMapLayer.saveMapFromDialog; any
 * other Dialog type throws ClassCastException here.
 */
package com.brilalix.mapengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
	
	final MapDialogs owner;
	final Dialog     dialog;
	
	DismissDialogClickListener(final MapDialogs owner, final Dialog dialog) {
	
		this.owner  = owner;
		this.dialog = dialog;
	
	}
	
	@Override
	public void onClick(final View v) {
		TileMapLayer.saveMapFromDialog((AlertDialog)dialog);
	}
	
}
