/*
 * A check-box preference that, when checked, calls Texter's authorization with its context.
 */
package com.belvivan.belvivan.view;

import android.app.Activity;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.belvivan.belvivan.sms.Texter;

public class GVPreference extends CheckBoxPreference {

	public GVPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	// *** PUBLIC METHODS ***
	/** When clicked */
	@Override public void onClick() {
		super.onClick();
		if (isChecked())
		{
			// The context is cast to Activity, so this preference has to be hosted in an Activity.
			Texter.GetAuthorization((Activity) getContext());
		}
	}

}
