package com.brilalix.mapoverlay;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.ShareSettings;

class TimeDialog extends TimePickerDialog {
	
	final DialogFactory owner;
	
	public TimeDialog(DialogFactory owner, Context context, OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourView) 
	{
		super(context, callback, hourOfDay, minute, is24HourView);
		this.owner = owner;
		this.setTitle(R.string.title_time);
		// Replaces the positive button's label and listener, so Apply goes through the factory's
		// pending click listener.
		this.setButton(BUTTON_POSITIVE, context.getString(R.string.dlg_apply), owner.timeApplyListener);
	}
	
	/**
	 * Where the platform's show() binds Apply to TimePickerDialog.onClick itself, the click is
	 * handed on to the same pending click listener.
	 */
	@Override
	public void onClick(android.content.DialogInterface dialog, int which)
	{
		if (which == BUTTON_POSITIVE) owner.timeApplyListener.onClick(dialog, which);
		else super.onClick(dialog, which);
	}

	/**
	 * Every wheel change is written straight into the shared ShareSettings, so the picked time is
	 * held before any button is pressed.
	 */
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{	
		ShareSettings.getInstance().meetingHour = hourOfDay;
		ShareSettings.getInstance().meetingMinute = minute;
	}
}
