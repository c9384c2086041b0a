/*
 * Starts a place search from the location dialog's search button. It reads the text of
 * id_dlg_edit_location in the dialog's inflated view and passes it to PlacesSearch without
 * trimming or checking it. LocSearchKeyListener repeats the same lookup for the Enter key.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.brilalix.gpsmated.R;

class LocSearchApplyListener implements DialogInterface.OnClickListener {
	
	
	final MapDialogs owner;
	final View view;

	LocSearchApplyListener(MapDialogs owner, View view) {
		this.owner = owner;
		this.view = view;
	}
	public void onClick(DialogInterface dialog, int whichButton) {              		
		EditText cmdLocation = (EditText) view.findViewById(R.id.id_dlg_edit_location);
		String queryStr = cmdLocation.getText().toString();					
    	PlacesSearch.getInstance().search(queryStr);		            	    	
	}
}
