package com.brilalix.mapoverlay;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.ShareSettings;

/**
 * Takes a 1-based month and passes month-1 to the platform dialog. It writes back month+1, so
 * ShareSettings holds 1-based months, and platform month 0 is stored as 1.
 */
class DateEditDialog extends DatePickerDialog {

	final DialogFactory owner;
	public DateEditDialog(DialogFactory owner,Context context,OnDateSetListener callBack,int year,int monthOfYear,int dayOfMonth) {
        super(context,callBack,year,monthOfYear-1,dayOfMonth);
        this.owner=owner;
        
        // Set the dialog title
        setTitle(R.string.title_date);			
		// Replaces the positive button with the apply label and a DialogClickHandler.
		setButton(BUTTON_POSITIVE, context.getString(R.string.dlg_apply), new DialogClickHandler(this,owner));
    }
	
	
	/**
	 * Each change is written to ShareSettings at once, before apply is pressed.
	 */
	@Override public void onDateChanged (DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		ShareSettings.getInstance().meetingYear=year;
		ShareSettings.getInstance().meetingMonth=monthOfYear+1;
		ShareSettings.getInstance().meetingDay=dayOfMonth;		
	}
}
