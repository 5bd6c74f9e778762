/*
 * Base screen that the app's forms extend, adding shared handling for a text-editor round trip,
 * bad-login and password-changed notices, and the last-interaction timestamp. The open*TextEditor
 * methods store one static callback and start TextEditor; onActivityResult delivers the entered
 * text to it and clears it. onStart registers two broadcast receivers, which onStop unregisters,
 * and replays bad-login or password flags in SBTConstants that were set while no receiver was
 * listening.
 */
package com.belvivan.belvivan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.belvivan.R;
import com.belvivan.belvivan.handlers.UpdateHandler;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTForm;
import com.facebook.AppEventsLogger;

public abstract class SkeletonForm extends BTForm {

	public static final int TEXT_EDIT_REQUEST = 3656;

	public interface OnTextReturned {
		public void onTextReturned(String new_text);
	}

	/**
	 * Static, so only one editor request can be pending at a time; each open* call replaces any
	 * earlier callback.
	 */
	protected static OnTextReturned onTextResult;

	protected BadLoginHelper loginHelper;
	AppEventsLogger logger;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loginHelper = new BadLoginHelper(this);

	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch or key press refreshes the shared timestamp in UpdateHandler.
		UpdateHandler.LAST_INTERACTION = System.currentTimeMillis();
	}

	/**
	 * Same as openTextEditor but also sets the VariableData extra to true.
	 */
	public void openVariableTextEditor(String prev_text, Integer inputType, final OnTextReturned onTextReturned,
			boolean countCharacters) {
		onTextResult = onTextReturned;
		Intent intent = new Intent(this, TextEditor.class);
		intent.putExtra("PreviousText", prev_text);
		intent.putExtra("VariableData", true);
		if (inputType != null)
			intent.putExtra("InputType", inputType);
		if (countCharacters)
			intent.putExtra("CountText", countCharacters);
		startActivityForResult(intent, TEXT_EDIT_REQUEST);
		ZoomToActivity(true);
	}

	public void openTextEditor(String prev_text, Integer inputType, final OnTextReturned onTextReturned,
			boolean countCharacters) {
		onTextResult = onTextReturned;
		Intent intent = new Intent(this, TextEditor.class);
		intent.putExtra("PreviousText", prev_text);
		if (inputType != null)
			intent.putExtra("InputType", inputType);
		if (countCharacters)
			intent.putExtra("CountText", countCharacters);
		startActivityForResult(intent, TEXT_EDIT_REQUEST);
		ZoomToActivity(true);

	}

	/**
	 * Unlike the other two, this one always passes AllowBlankText, true or false.
	 */
	public void openTextEditorForCatchAll(String prev_text, Integer inputType, boolean allowBlank,
			final OnTextReturned onTextReturned, boolean countCharacters) {
		onTextResult = onTextReturned;
		Intent intent = new Intent(this, TextEditor.class);
		intent.putExtra("PreviousText", prev_text);
		if (inputType != null)
			intent.putExtra("InputType", inputType);
		if (countCharacters)
			intent.putExtra("CountText", countCharacters);
		intent.putExtra("AllowBlankText", allowBlank);
		startActivityForResult(intent, TEXT_EDIT_REQUEST);
		ZoomToActivity(true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == TEXT_EDIT_REQUEST) {
			// The callback fires at most once and is then cleared; a cancelled result clears it
			// without calling it, while an OK result without text leaves it pending.
			if (resultCode == RESULT_OK) {
				String new_text = data.getStringExtra("NewEnteredText");
				if (onTextResult != null && new_text != null) {
					onTextResult.onTextReturned(new_text);
					onTextResult = null;
				}
			} else {
				onTextResult = null;
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
	}

	private LoginReceiver loginReceiver;
	private PasswordReceiver passReceiver;
	private IntentFilter loginFilter;
	private IntentFilter pwFilter;

	@Override
	public void onStart() {
		super.onStart();
		loginFilter = new IntentFilter("com.melvevo.telrara.bad_login");
		pwFilter = new IntentFilter("com.melvevo.telrara.action.password_updated");
		loginReceiver = new LoginReceiver();
		passReceiver = new PasswordReceiver();
		registerReceiver(loginReceiver, loginFilter);
		registerReceiver(passReceiver, pwFilter);

		// Flags set while this screen was stopped are replayed here through loginHelper, and
		// cleared so another screen does not show them again.
		if (SBTConstants.CUR_BAD_LOGIN) {
			Intent i = new Intent();
			if (SBTConstants.CUR_BAD_PASS) {
				i.putExtra("IncorrectPassword", true);
			}
			loginHelper.onReceive(i);
			SBTConstants.CUR_BAD_LOGIN = false;
			SBTConstants.CUR_BAD_PASS = false;
		}
		if (SBTConstants.PW_UPDATED) {
			// Cleared before the dialog opens, so a later onStart does not show it again.
			SBTConstants.PW_UPDATED = false;
			showPassUpdatedDialog();
		}

		UpdateHandler.LAST_INTERACTION = System.currentTimeMillis();
	}

	private void showPassUpdatedDialog() {
		String msg = "Your password has been changed to " + new DataStore(this).getString("WordPressUserKey")
				+ ". Please make a note of it (the app won't ask you for a password anymore, only the website).";
		new BizNote(SkeletonForm.this).ShowDialog(msg, "NOTICE!", null, new String[] { "OK" });
	}

	@Override
	public void onStop() {

		super.onStop();
		// Each receiver registered in onStart must be unregistered here; they are created anew on
		// every onStart.
		unregisterReceiver(loginReceiver);
		unregisterReceiver(passReceiver);
		loginFilter = null;
		pwFilter = null;
	}

	private class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			loginHelper.onReceive(i);
		}
	}

	private class PasswordReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			showPassUpdatedDialog();
		}
	}

}
