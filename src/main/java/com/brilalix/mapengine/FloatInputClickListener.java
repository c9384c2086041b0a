package com.brilalix.mapengine;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brilalix.app.AppState;

class FloatInputClickListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;
	final EditText       textField;
	
	FloatInputClickListener(final MapDialogs owner,final EditText textField) {
	
		this.owner     = owner;
		this.textField = textField;
	
	}
	
	@Override
	public void onClick(final DialogInterface dialog,final int which) {

		try {
			// Empty or non-numeric input sets heightDifference to 0 instead of keeping the previous value.
			// Inputs such as "1.5" or "1e3" parse normally.
			AppState.heightDifference = Float.parseFloat(textField.getText().toString());
		}
		catch (Exception e) {
			AppState.heightDifference = 0;
		}
		
	}
	
}
