package com.belvivan.belvivan.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/** Extension to TimePickerDialog that only allows hours from 12 pm onward to be chosen. */
public class SleepBeginPreference extends TimePickerDialog
{
	// *** CONSTRUCTORS ***
	public SleepBeginPreference(Context context, OnTimeSetListener listener, int hourOfDay,
            int minute, boolean is24HourView)
	{
		super(context, listener, hourOfDay, minute, is24HourView);
	}
	
	/** When time is changed */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
    {
    	super.onTimeChanged(view, hourOfDay, minute);
    	this.setTitle("Select Time");
		// Any hour before noon snaps to 12 and keeps the chosen minute. The second onTimeChanged
		// that this triggers passes the check.
		if (hourOfDay < 12)
			view.setCurrentHour(12);
    }
}
