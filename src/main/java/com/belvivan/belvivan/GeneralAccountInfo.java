/*
 * Collects a user's first name, last name, phone number and, for business use, industry and hours,
 * then saves them to DataStore and finishes with RESULT_OK. $define binds the views and fills the
 * names and phone from storage. It also wires the listeners: the radio group toggles the business
 * section, each drop-down reveals a free-text box when "Other..." is picked, and the referral
 * checkbox starts the referral-code prompt. OK runs checkValidData, which shows an error button
 * beside each empty required field, and saveAndClose runs only when none is missing. Cancel and
 * Back both go through a Yes/No dialog that finishes with RESULT_CANCELED.
 */
package com.belvivan.belvivan;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.belvivan.R;
import com.belvivan.belvivan.affiliate.AffiliateUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.ViewUtil;
import com.belvivan.framework.DropDown;

public class GeneralAccountInfo extends SkeletonForm {
	public static final String EMAIL = "EmailReg";
	
	private CheckBox referral;
	private EditText firstName, lastName, phone, busIndustry, busHours;
	private RadioGroup busUse;
	/**
	 * Validation reveals these five error buttons; only the first-name, last-name and phone
	 * buttons also open a dialog explaining the missing field when tapped.
	 */
	private Button ok, cancel, fNameError, lNameError, phoneError, busIndError, busIndHoursError;
	private LinearLayout businessContainer, indTextContainer, indHoursTextContainer, 
		phoneContainer;
	private DataStore storage;
	/**
	 * Drop-downs whose chosen text is saved directly unless it is "Other...", in which case the
	 * matching EditText supplies the value.
	 */
	private DropDown industry, hours;
	
	@Override
	protected void $define() {
		setContentView(R.layout.gen_account_info);
		storage = new DataStore(this);
		
		firstName = (EditText)findViewById(R.id.regFirstNameBox);
		// Uses keys that saveAndClose also writes, so editing an existing account starts with its
		// saved names.
		firstName.setText(storage.getString("FirstName"));
		fNameError = (Button)findViewById(R.id.regFirstNameError);
		fNameError.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showErrorMessage("First Name");
			}
		});
		lastName = (EditText)findViewById(R.id.regLastNameBox);
		lastName.setText(storage.getString("LastName"));
		lNameError = (Button)findViewById(R.id.regLastNameError);
		lNameError.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showErrorMessage("Last Name"); 
			}
		});
		// The phone box is not filled here; getPhone, at the end of $define, fills it once storage
		// and the telephony service have been checked.
		phone = (EditText)findViewById(R.id.regPhoneBox);
		phoneError = (Button)findViewById(R.id.regPhoneError);
		phoneError.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showErrorMessage("Phone Number"); 
			}
		});
		phoneContainer = (LinearLayout)findViewById(R.id.phoneContainer);
		indTextContainer = (LinearLayout)findViewById(R.id.indTextContainer);
		indHoursTextContainer = (LinearLayout)findViewById(R.id.indTextHoursContainer);
		
		busUse = (RadioGroup)findViewById(R.id.regUseRadioGroup);
		// Picking the business radio button shows the industry and hours section; any other choice
		// hides it.
		busUse.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				useSelected(checkedId);
			}
		});
		ok = (Button)findViewById(R.id.regOK);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				okClicked();
			}
		});
		cancel = (Button)findViewById(R.id.regCancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showConfirmExitDialog();
			}
		});
		
		businessContainer = (LinearLayout)findViewById(R.id.businessContainer);
		busIndustry = (EditText)findViewById(R.id.regBusinessIndustryBox);
		busIndustry.setHint("Enter Industry Here");
		busIndError = (Button)findViewById(R.id.regBusIndError);
		busHours = (EditText)findViewById(R.id.regBusinessIndustryHoursBox);
		busHours.setHint("Enter Hours Here");
		busIndHoursError = (Button)findViewById(R.id.regBusIndHourError);
		
		industry = new DropDown(this, R.id.regIndustry);
		industry.Elements(getResources().getStringArray(R.array.industryChoices));
		industry.SelectorLayout(R.layout.dropdown_button, android.R.id.text1, R.layout.dropdown_layout);
		// Starts on the first entry of the array; if that entry is empty or "Other...", checkData
		// will require typed industry text.
		industry.setSelection(getResources().getStringArray(R.array.industryChoices)[0]);	
		industry.UnsetManual();
		industry.setDropDownListener(new DropDown.DropDownItemSelectedListener() {
			@Override
			public void itemSelected(final Object item, int position) {
				industrySelected(item.toString());
			}
		});

		hours = new DropDown(this, R.id.regHours);
		hours.Elements(getResources().getStringArray(R.array.hoursOfOperation));
		hours.SelectorLayout(R.layout.dropdown_button, android.R.id.text1, R.layout.dropdown_layout);
		hours.setSelection(getResources().getStringArray(R.array.hoursOfOperation)[0]);
		hours.UnsetManual();
		hours.setDropDownListener(new DropDown.DropDownItemSelectedListener() {
			@Override
			public void itemSelected(final Object item, int position) {
				industryHoursSelected(item.toString());
			}
		});
		
		//referral id stuff
		referral = (CheckBox)findViewById(R.id.referralCheck);
		referral.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checking the box acts; unchecking leaves the static
				// SBTConstants.VALID_REF_ID flag as it was, and that flag outlives this activity.
				if(isChecked)
					AffiliateUtil.getInstance().askForReferralCodeForNewAccount(GeneralAccountInfo.this,
							storage, new Runnable(){
						@Override
						public void run() {
							SBTConstants.VALID_REF_ID = true;
						}  	
					});
			}
		});
		// Must run after phone and phoneContainer are looked up above, since getPhone writes to
		// both.
		getPhone();
	}

	/**
	 * For "Phone Number" this shows "Your Phone Number is required to create a new account."
	 * titled "Phone Number Needed", with one Okay button and no listener.
	 */
	private void showErrorMessage(String message) {
		new BizNote(this).ShowDialog("\n"+"Your "+message+" is required to create a new account."+"\n",
				message+" Needed", null, new String[]{ "Okay"});
	}
	
	private void industrySelected(String text) {
		if(text.equals("Other...")){
			ViewUtil.show(indTextContainer);
		} else {
			ViewUtil.hide(indTextContainer);
		}
	}
	
	private void industryHoursSelected(String text) {
		if(text.equals("Other...")){
			ViewUtil.show(indHoursTextContainer);
		} else {
			ViewUtil.hide(indHoursTextContainer);
		}
	}
	
	private void useSelected(int id) {
		if (id == R.id.regBusinessUse)
				ViewUtil.show(businessContainer);
		else {
			ViewUtil.hide(businessContainer);
		}
	}
	
	/**
	 * Reads the radio group's current state rather than tracking listener events, so it is right
	 * even if no change was ever fired.
	 */
	private boolean businessUse() {
		return busUse.getCheckedRadioButtonId() == R.id.regBusinessUse;
	}
	
	private void okClicked() {
		boolean isBusiness = businessUse();
		// checkValidData returns true when at least one field is missing, so the data is saved
		// only on a false result.
		if (!checkValidData(isBusiness)) 
			saveAndClose(isBusiness);
	}
	
	private void getPhone() {
		// Sources in order: the saved cell number, then the line number from TelephonyManager; if
		// both are empty the phone section is shown so the user can type it.
		String sCell = storage.getString(this.getString(R.string.key_cell_phone));
		if (Util.isEmpty(sCell)) {
			TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			sCell = mgr.getLine1Number();
			if(!Util.isEmpty(sCell)){
				phone.setText(sCell);
			} else {
				ViewUtil.show(phoneContainer);
			}
		} else {
			phone.setText(sCell);
		}
	}
	
	private void saveAndClose(boolean isBusiness) {
		String sNum = phone.getText().toString().trim();
		// The trimmed number goes through Util.stripNumber and then Util.stripOne before storing;
		// the text in the box is not changed.
		storage.StoreString(this.getString(R.string.key_cell_phone), 
				Util.stripOne(Util.stripNumber(sNum)));
		
		storage.StoreString("FirstName", firstName.getText().toString().trim());
		storage.StoreString("LastName", lastName.getText().toString().trim());
		
		// Industry and hours are written only for business users; a personal save leaves any
		// earlier industry and hours values in storage untouched.
		if(isBusiness){
			String ind = industry.getCurrentSelection();
			// For example, "Other..." with "Bakery " typed stores "Bakery"; any other selection is
			// stored exactly as shown.
			if(!ind.equals("Other...")){
				storage.StoreString(this.getString(R.string.key_ind_indstry), ind);
			} else {
				storage.StoreString(this.getString(R.string.key_ind_indstry), 
						busIndustry.getText().toString().trim());
			}
			
			String hrs = hours.getCurrentSelection();
			if(!hrs.equals("Other...")){
				storage.StoreString(this.getString(R.string.key_ind_hours), hrs);
			} else {
				storage.StoreString(this.getString(R.string.key_ind_hours), 
						busHours.getText().toString().trim());
			}
		} 
		// Stored even when false, so a switch to personal use overwrites an earlier true.
		storage.StoreBoolean("IsBusinessUser", isBusiness);
		setResult(Activity.RESULT_OK);
		
		finish();
	}

	@Override
	public void receivedMsgFromBTService(String msg) {
	}

	@Override
	public void serviceBound() {
	}

	@Override
	public void serviceUnBound() {
	}

	@Override
	public void screenInitialized() { 
	}

	@Override
	public void onBackPressed() {
		showConfirmExitDialog();
	}
	
	private void showConfirmExitDialog() {
		// Only the "Yes" label closes the form; "No" leaves it open with its edits.
		new BizNote(this).ShowDialog("Are you sure you'd like to cancel editing your "+
				"general account info?", "Are you sure?", new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String label) {
				if (label.equals("Yes")){
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		}, new String[]{"Yes","No"});
	}

	/**
	 * Runs every check without stopping at the first failure, so each missing field gets its error
	 * shown at once; returns true if any check failed.
	 */
	private boolean checkValidData(boolean isBusiness) {
		boolean ret = false;
		
		if (checkData(firstName, fNameError)) 
			ret = true;
		if (checkData(lastName, lNameError))
			ret = true;
		if (checkPhoneData())
			ret = true;
		
		if(isBusiness){
			if(checkData(industry, busIndustry,
					busIndError))
				ret = true;
			if(checkData(hours, busHours,
					busIndHoursError))
				ret = true;
		}

		return ret;
	}
	
	/**
	 * A drop-down choice satisfies the field unless it is empty or "Other..."; then the typed text
	 * must be non-blank. E.g. "Other..." with "  " typed shows the error and returns true.
	 */
	private static boolean checkData(DropDown dd, EditText bus, Button error) {
		String sel = dd.getCurrentSelection();
		if(sel.equals("") || sel.equals("Other...")){
			String b = bus.getText().toString().trim( );
			if (b == null || b.equals("")){
				ViewUtil.show(error);
				return true;
			}
		}
		return false;
	}
	
	private boolean checkPhoneData() {
		// The phone section is shown as well as the error, since getPhone reveals it only when it
		// finds no number.
		if (Util.isEmpty(phone.getText().toString().trim())) {
			ViewUtil.show(phoneContainer);
			ViewUtil.show(phoneError);
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the error and returns true when the trimmed text is empty, so whitespace-only input
	 * counts as missing.
	 */
	private static boolean checkData(EditText ed, Button error) {
		String text = ed.getText().toString().trim();
		 if (text == null || text.equals("")){
			 ViewUtil.show(error);
			 return true;
		 }
		 return false;
	}
}
