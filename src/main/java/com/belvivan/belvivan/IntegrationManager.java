/*
 * Settings screen for Zendesk integration that keeps a URL, username, password, a trigger-all
 * checkbox and a create-or-reopen choice in Prefs. $define loads the layout, and getUI copies the
 * stored values into the views. The public View-taking handlers then edit them: the three text
 * settings go through editTextDialog, which on Ok writes the trimmed entry to both the view and
 * Prefs, while the checkbox and radio handlers store their state at once. Both radio buttons drive
 * the single key_zendesk_create_ticket boolean: true to create a ticket, false to reopen. onResume
 * binds to CoreService each time the screen returns.
 */
package com.belvivan.belvivan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.util.Prefs;

public class IntegrationManager extends BaseForm {
	
	@Override
	public int MenuId() {
		return 0;
	}
	
	@Override
	public void preUILoad(){
		// Android requires requestWindowFeature before setContentView, which $define calls.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	
	@Override
	protected void $define() {
		setContentView(R.layout.settings_advanced_integration);
		getUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BindToService(CoreService.class);
	}

	private void setTextView(final int id, String key, String ifNull) {
		Prefs p = new Prefs(IntegrationManager.this);
		String val = p.GetString(key, ifNull);
		((TextView)findViewById(id)).setText(val);
	}
	
	private void getUI(){
		Prefs p = new Prefs(IntegrationManager.this);  
		// A text view is overwritten only when a non-empty value is stored, so an unset key keeps
		// whatever the layout shows.
		if (!p.GetString(getString(R.string.key_zendesk_url), "").equals(""))
			setTextView(R.id.edit_zendesk_url, getString(R.string.key_zendesk_url), "");
		 
		if (!p.GetString(getString(R.string.key_zendesk_un), "").equals(""))
			setTextView(R.id.edit_zendesk_un, getString(R.string.key_zendesk_un), "");
		
		if (!p.GetString(getString(R.string.key_zendesk_pass), "").equals(""))
			setTextView(R.id.edit_zendesk_pass, getString(R.string.key_zendesk_pass), "");
		
		if (p.GetBoolean(getString(R.string.key_zendesk_trigger_all),false)) 
			((CheckBox)findViewById(R.id.zendesk_trigger_checkbox)).setChecked(true);
		else
			((CheckBox)findViewById(R.id.zendesk_trigger_checkbox)).setChecked(false);
		
		// With no stored value the default true checks the create-ticket button; the two buttons
		// are always set to opposite states.
		if (p.GetBoolean(getString(R.string.key_zendesk_create_ticket),true)) {
			((RadioButton)findViewById(R.id.radioButtonZendeskCreateTicket)).setChecked(true);
			((RadioButton)findViewById(R.id.radioButtonZendeskReopen)).setChecked(false);
		}
		else {
			((RadioButton)findViewById(R.id.radioButtonZendeskCreateTicket)).setChecked(false);
			((RadioButton)findViewById(R.id.radioButtonZendeskReopen)).setChecked(true);
		}
	}
	
	//generic dialog builder to avoid duplicate work
	private void  editTextDialog(int textViewId,
			final String prefKey, boolean isPassword, String... title) {
		
		 final TextView v = (TextView)this.findViewById(textViewId);
		  final EditText ed = new EditText(this);	
		 // title[0] is the dialog title and an optional title[1] becomes the hint; a call with no
		 // title strings throws at title[0].
		 if (title.length > 1 )
			 ed.setHint(title[1]);
		 
		 if (isPassword)
			 ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		 
		 // Fills the editor with the view's current text, so reopening the dialog shows the last
		 // accepted value.
		 ed.setText(v.getText());
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(title[0])
				.setView(ed)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface  dialog, int whichButton) {
				                // The entry is trimmed once for the view and again for Prefs, so
				                // both hold the same text; Cancel changes neither.
				                v.setText(ed.getText().toString().trim());
				                Prefs p = new Prefs(IntegrationManager.this);
				                p.StoreString(prefKey, ed.getText().toString().trim());
				           }
				 })
				 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					 	public void onClick(DialogInterface dialog, int whichButton) {
						  // Canceled.
					 	}
				 }).show();
	}

	/*** These onclicks set up the AlertDialog variables and listeners
	 ***/
	public void setZendeskURL(View v) {  
		// Passes a hint as well as a title; the username and password dialogs pass only a title,
		// so they get no hint.
		editTextDialog(R.id.edit_zendesk_url,getString(R.string.key_zendesk_url),
			false,"Your Zendesk URL","https://[subdomain].zendesk.com");
	}
	
	public void setZendeskUsername(View v) {
		editTextDialog(R.id.edit_zendesk_un, getString(R.string.key_zendesk_un),false, "Your Zendesk Username");
	}
	
	public void setZendeskPassword(View v) {
		editTextDialog(R.id.edit_zendesk_pass, getString(R.string.key_zendesk_pass),true, "Your Zendesk Password");
	}
	
	/*** Store the checkbox and radio button states
	 ***/
	public void triggerAllInboundCheckbox(View v) {
		CheckBox cb = (CheckBox)findViewById(R.id.zendesk_trigger_checkbox);
		Prefs p = new Prefs(IntegrationManager.this);
		 
		// Stores the checkbox state as it stands after the click.
		if (cb.isChecked())
			p.StoreBoolean(getString(R.string.key_zendesk_trigger_all),true);
		else
			p.StoreBoolean(getString(R.string.key_zendesk_trigger_all),false);
	}
	
	public void changeZendeskCreateOrAdd(View v) {
		RadioButton rb = (RadioButton) findViewById(R.id.radioButtonZendeskCreateTicket);
		Prefs p = new Prefs(IntegrationManager.this);
		
		if (rb.isChecked())
			p.StoreBoolean(getString(R.string.key_zendesk_create_ticket),true);
		else
			p.StoreBoolean(getString(R.string.key_zendesk_create_ticket), false);
	}
	
	/**
	 * Mirror of changeZendeskCreateOrAdd: a checked reopen button stores false under the same key,
	 * and an unchecked one stores true.
	 */
	public void changeZendeskAdd(View v){
		RadioButton rb = (RadioButton)findViewById(R.id.radioButtonZendeskReopen);
		Prefs p = new Prefs(IntegrationManager.this);
		
		if (rb.isChecked()) 
			p.StoreBoolean(getString(R.string.key_zendesk_create_ticket), false);
		else 	
			p.StoreBoolean(getString(R.string.key_zendesk_create_ticket), true);
	}

	@Override
	public void receivedMsgFromBTService(String msg) {}
	@Override
	public void onSyncFromWebFinished() {}
	@Override
	public void screenInitialized() {}
	@Override
	public void serviceBound() {}
	@Override
	public void serviceUnBound() {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onAlarm(int id, String call) {
		
	}
}
