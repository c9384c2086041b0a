/*
 * Lets the Enter key start a place search in the location dialog, with the same text lookup and
 * PlacesSearch call as the dialog's search button.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.brilalix.gpsmated.R;

class LocSearchKeyListener implements android.content.DialogInterface.OnKeyListener {
	
	
	final MapDialogs owner;
	final View view;

	LocSearchKeyListener(MapDialogs owner, View view) {
		this.owner = owner;
		this.view = view;
	}
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only key-down is acted on, so one Enter press starts one search; the matching key-up
		// falls through to return false.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
		    switch (keyCode) {
		    case KeyEvent.KEYCODE_ENTER:
				EditText cmdLocation = (EditText) view.findViewById(R.id.id_dlg_edit_location);
				String queryStr = cmdLocation.getText().toString();					
		    	PlacesSearch.getInstance().search(queryStr);	                       		    	
		       // Returning true consumes the Enter press, so the dialog does no further handling
		       // of it.
		       return true;
		    default:
		    }		                       		    		    
		}
		// Every other key, and every key-up, goes to the dialog's default handling, such as Back
		// closing it.
		return false;
	}
}
