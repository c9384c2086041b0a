/*
 * Cancelling clears the pending marker and resets the catalog phase to 0. It sends code 20003 to
 * any waiting handler, then releases the owner's recorder and player and dismisses the dialog.
 */
package com.brilalix.mapengine;

import android.app.Dialog;
import android.os.Message;
import android.view.View;

import com.brilalix.mapoverlay.DialogFactory;

class CancelDialogClickListener implements View.OnClickListener {
	
	final MapDialogs owner;
	final Dialog     dialog;
	
	CancelDialogClickListener(final MapDialogs owner,final Dialog dialog) {
	
		this.owner  = owner;
		this.dialog = dialog;
	
	}
	
	@Override
	public void onClick(final View v) {
	
		MapCatalog.getInstance().pendingMarker = null;
		
		MapCatalog.getInstance().phase = 0;
		
		if (DialogFactory.getInstance().pendingHandler != null){
			
			Message message = new Message();
			
			message.arg1 = 20003;
			
			DialogFactory.getInstance().pendingHandler.sendMessage(message);
			// Cleared after sending, so the handler is notified at most once.
			DialogFactory.getInstance().pendingHandler = null;
			
		}
		
		// Clear player and recorder
		
		if (owner.recorder!=null){
			// A released recorder or player cannot be used again, which is why both fields are
			// nulled below.
			owner.recorder.release();
		}
		
		if (owner.player!=null){
			owner.player.release();
		}
		
		owner.recorder = null;				// Set to null so next call to create will re-create the objects
		owner.player   = null;
		
		dialog.dismiss();
		
	}
	
}
