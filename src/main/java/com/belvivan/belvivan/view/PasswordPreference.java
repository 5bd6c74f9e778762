/*
 * A text-entry preference that never loads a default from XML and never fills its text from
 * storage when it starts.
 */
package com.belvivan.belvivan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class PasswordPreference extends EditTextPreference {
	
	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returning null means an XML default is ignored.
        return null;
    }
	 
	/**
	 * With this empty, the preference's text is not restored from storage when it is attached.
	 */
	@Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Do Nothing
    }
}
