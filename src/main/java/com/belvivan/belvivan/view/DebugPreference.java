package com.belvivan.belvivan.view;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/** Extension to CheckBoxPreference that shows a Dialog when checked, rather than when a string value is entered. */
public class DebugPreference extends CheckBoxPreference {
	
	// *** CONSTRUCTORS ***
	public DebugPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// *** PUBLIC METHODS ***
	/** When clicked */
	@Override public void onClick() {
		super.onClick();
		// super.onClick() toggles first, so the warning appears only when debug mode is switched
		// on; Nevermind unchecks it again.
		if (isChecked())
		{
			// Show the warning dialog
			BizDialog.Builder dialog = new BizDialog.Builder(getContext());
			dialog.setTitle("Debug Mode Warning!");
			dialog.setMessage("While the app is in debug mode, texts will NOT be sent out. You should only ever use this option if you are specifically asked to turn it on.");
			dialog.setPositiveButton("OK", null);
			dialog.setNegativeButton("Nevermind", new android.content.DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					setChecked(false);
					dialog.dismiss();
				} });
			dialog.show();
		}
	}
}
