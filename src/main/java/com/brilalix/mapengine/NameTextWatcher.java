/*
 * Keeps the catalog's record name in step with the name field. After every edit it copies the full
 * text to MapCatalog.recordName and lets the owner refresh the record button.
 */
package com.brilalix.mapengine;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brilalix.gpsmated.R;

class NameTextWatcher implements TextWatcher {
	
	final MapDialogs owner;
	EditText        nameText;
	ImageButton     recordButton;
	
	public NameTextWatcher(final MapDialogs owner,final Dialog dialog) {
		
		this.owner        = owner;
		// The views are looked up once here, so the dialog's content must already be set, or both
		// fields stay null.
		this.nameText     = (EditText)dialog.findViewById(R.id.id_dlg_edit_name);
		this.recordButton = (ImageButton)dialog.findViewById(R.id.id_dlg_record);
		
	}

	@Override
	public void afterTextChanged(final Editable s) {
		
		MapCatalog.getInstance().recordName = nameText.getText().toString();
		owner.updateRecordButton(recordButton);
		
	}

	/**
	 * Only the finished text matters, so the before and during callbacks do nothing.
	 */
	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count,
			final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

}
