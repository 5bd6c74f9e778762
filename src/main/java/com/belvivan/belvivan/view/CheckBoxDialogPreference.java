package com.belvivan.belvivan.view;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/** Extension to CheckBoxPreference that shows a Dialog when checked, rather than when a string value is entered. */
public class CheckBoxDialogPreference extends CheckBoxPreference {
	
	// *** CONSTRUCTORS ***
	public CheckBoxDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// *** PUBLIC METHODS ***
	/** When clicked */
	@Override public void onClick() {
		// super.onClick() has already toggled the box, so isChecked() reads the new state and the
		// warning shows only when battery saver mode is being turned on.
		super.onClick();
		if (isChecked())
		{
			// Show the warning dialog
			BizDialog.Builder dialog = new BizDialog.Builder(getContext());
			dialog.setTitle("Battery Saver Mode");
			dialog.setMessage("In battery saver mode, the service is pushed to the background to conserve on battery power. This will result in the app not running as fast when it is not in focus. Android may also kill the app if the device runs low on memory.");
			dialog.setPositiveButton("OK", null);
			dialog.setNegativeButton("Nevermind", new android.content.DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Choosing Nevermind undoes the toggle and leaves the preference unchecked,
					// while OK keeps it checked.
					setChecked(false);
					dialog.dismiss();
				} });
			dialog.show();
		}
	}
}
