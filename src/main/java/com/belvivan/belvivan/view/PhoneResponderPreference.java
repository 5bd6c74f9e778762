/*
 * A check-box preference that, when turned on, asks for the message sent on incoming calls. The
 * text is kept in default shared preferences under the responder key. The dialog's edit box starts
 * with the saved text. OK saves the trimmed text, and Cancel turns the box back off.
 */
package com.belvivan.belvivan.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belvivan.R;

/** A check box preferenc that turns on the phone responder. */
public class PhoneResponderPreference extends CheckBoxPreference {

	// *** CONSTRUCTORS ***
	public PhoneResponderPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	// *** PROTECTED METHODS ***
	/** When the pref is clicked. */
	@Override
	protected void onClick() {
		// super.onClick toggles the state first, so isChecked already gives the new value.
		super.onClick();
		if (this.isChecked())
		{
			BizDialog.Builder dialog = new BizDialog.Builder(this.getContext());
			dialog.setTitle("Response Message");
			dialog.setMessage("Please enter the message you would like sent when a phone call comes in.");
			FrameLayout inputArea = new FrameLayout(this.getContext());
			inputArea.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.edittext_frame_background_dialogs));
			final EditText edit = new EditText(this.getContext());
			// Starts from the saved message, or an empty string if none is saved.
			edit.setText(this.getPrefs().getString(this.getContext().getString(R.string.key_phone_responder_text), ""));
			
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					String v = edit.getText().toString().trim();
					// Blank input saves nothing; the old message stays and the box stays checked.
					if (!TextUtils.isEmpty(v))
						getPrefs().edit().putString(getContext().getString(R.string.key_phone_responder_text), v).commit();
				}
			});
			inputArea.addView(edit);
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel unchecks the box but leaves any saved message.
					setChecked(false);
				}
			});
			dialog.setContentView(inputArea);
			dialog.show();
		}
	}
	
	// *** PRIVATE HELPERS ***
	private SharedPreferences getPrefs()
	{
		// Reads the app's default shared preferences each time instead of caching them.
		return PreferenceManager.getDefaultSharedPreferences(this.getContext());
	}
}
