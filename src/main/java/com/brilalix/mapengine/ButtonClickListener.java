/*
 * Passes every click straight to target.navigateUp(), moving the file list adapter one level up;
 * the view and owner play no part.
 */
package com.brilalix.mapengine;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
	
	final MapDialogs      owner;
	final FileListAdapter target;
	
	ButtonClickListener(final MapDialogs owner,final FileListAdapter target) {
	
		this.owner  = owner;
		this.target = target;
	
	}
	
	@Override
	public void onClick(final View v) {
	
		target.navigateUp();
	
	}
	
}
