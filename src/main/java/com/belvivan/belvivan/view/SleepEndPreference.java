package com.belvivan.belvivan.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/** Extension to TimePickerDialog that allows from 4 am to 11 am to be chosen. */
public class SleepEndPreference extends TimePickerDialog
{
	
	// *** CONSTRUCTORS ***
	public SleepEndPreference(Context context, OnTimeSetListener listener, int hourOfDay,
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
		// Hours are 24-hour values clamped to 4 through 11 inclusive, so 14 becomes 11 and 2
		// becomes 4. The minute is unchanged.
		if (hourOfDay > 11)
			view.setCurrentHour(11);
		else if (hourOfDay < 4)
			view.setCurrentHour(4);
    }
}
