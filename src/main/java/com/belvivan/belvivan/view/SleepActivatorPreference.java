/*
 * A check-box preference that asks for confirmation when it is unchecked.
 */
package com.belvivan.belvivan.view;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/** Extension to CheckBoxPreference that shows a confirmation Dialog when unchecked. */
public class SleepActivatorPreference extends CheckBoxPreference {

	// *** CONSTRUCTORS ***
	public SleepActivatorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SleepActivatorPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	// *** PUBLIC METHODS ***
	/** When clicked */
	@Override
	public void onClick() {
		super.onClick();
		// super.onClick has already toggled the box, so this branch runs right after it is
		// cleared.
		if (!this.isChecked())
		{
			// Show the warning dialog
			BizDialog.Builder dialog = new BizDialog.Builder(this.getContext());
			dialog.setTitle("Sleep Timer De-Activation");
			dialog.setMessage("Are you absolutely sure you would like to turn off the sleep timer?");
			// Yes has no listener because the box is already unchecked.
			dialog.setPositiveButton("Yes", null);
			dialog.setNegativeButton("Nevermind", new android.content.DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Nevermind checks the box again, undoing the click.
					setChecked(true);
					dialog.dismiss();
				} });
			dialog.show();
		}
	}
}
