/*
 * Builds a login form inside a BizDialog with three single-line fields: username, email with an
 * email keyboard, and a masked password. The constructor only prepares a builder. Buttons are
 * added to that builder through setOKListener and setCancelListener, and show creates the dialog
 * from it on the first call and reuses it afterward. All getters trim their text.
 */
package com.belvivan.belvivan.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

public class ExistingMemberDialog {
	
	// *** DATA MEMBERS ***
	private BizDialog dialog; // Dialog box
	/**
	 * The builder is kept so that buttons can be added and the dialog created later in show.
	 */
	private BizDialog.Builder dialogBuilder; // Dialog box
	
	private EditText email; // Edit text boxe for email
	private EditText username; // Edit text boxe for username
	private EditText pass; // Edit text for password
	
	public ExistingMemberDialog(Context context, String defaultEmail, String defaultUsername)
	{
		// This local builder shadows the dialog field; the field stays null until show.
		BizDialog.Builder dialog = new BizDialog.Builder(context);
		dialog.setTitle("Existing Member Login");
		dialog.setMessage("Please enter your registered username, email and password.");
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams contentParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams contentParams3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		this.username = new EditText(context);
		this.username.setLayoutParams(contentParams3);
		this.username.setText(defaultUsername);
		this.username.setSingleLine();;
		
		this.email = new EditText(context);
		this.email.setLayoutParams(contentParams);
		this.email.setText(defaultEmail);
		this.email.setSingleLine();
		this.email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		this.pass = new EditText(context);
		this.pass.setLayoutParams(contentParams2);
		this.pass.setSingleLine(true);
		// The password field closes the keyboard with Done because it is the last field.
		this.pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Masks the typed characters; the real text is still what getPassword returns.
		this.pass.setTransformationMethod(new PasswordTransformationMethod());
		
		layout.addView(this.username);
		layout.addView(this.email);
		layout.addView(this.pass);
		
		dialog.setContentView(layout);
		this.dialogBuilder = dialog;
	}
	
	/**
	 * The dialog field is only set by show, so call show before dismiss.
	 */
	public void dismiss()
	{
		this.dialog.dismiss();
	}
	
	public void show()
	{
		if (this.dialog == null)
		{
			// Creates the dialog only once, so reopening keeps the typed values.
			this.dialog = this.dialogBuilder.create();
		}
		this.dialog.show();
	}
	
	public String getEmail()
	{
		return this.email.getText().toString().trim();
	}
	
	public void setEmail(String email)
	{
		this.email.setText(email);
	}
	
	public void clearPassword()
	{
		this.pass.setText("");
	}
	
	public String getUsername()
	{
		return this.username.getText().toString().trim();
	}
	
	public void setUsername(String username)
	{
		this.username.setText(username);
	}
	
	public String getPassword()
	{
		// Trimming means leading or trailing spaces in a password are never returned.
		return this.pass.getText().toString().trim();
	}
	
	/**
	 * Sets the builder's positive button, which show uses when it first creates the dialog.
	 */
	public void setOKListener(DialogInterface.OnClickListener listener) {
		this.dialogBuilder.setPositiveButton("OK", listener);
	}
	
	public void setCancelListener(DialogInterface.OnClickListener listener) {
		this.dialogBuilder.setNegativeButton("Cancel", listener);
	}
}
