/*
 * Returns the record button to its initial state and icon, then deletes the clip file at
 * owner.soundPath.
 */
package com.brilalix.mapengine;

import android.view.View;
import android.widget.ImageButton;

import com.brilalix.gpsmated.R;

import java.io.File;

class DeleteRecordingClickListener implements View.OnClickListener {
	
	final MapDialogs  owner;
	final ImageButton button;
	
	DeleteRecordingClickListener(final MapDialogs owner,final ImageButton button) {
	
		this.owner  = owner;
		this.button = button;
	
	}
	
	@Override
	public void onClick(final View v) {
		
		// State 0 means the next click on the record button starts a fresh recording.
		owner.recordState = 0;
		button.setImageResource(R.drawable.buttonrecord);
		
		new File(owner.soundPath).delete();							// Can ignore return value
		
	}
	
}
