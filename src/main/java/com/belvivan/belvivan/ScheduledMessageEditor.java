/*
 * Lets the user create or edit one follow-up text message of one of three kinds, timed, scheduled
 * or daily, chosen by the FUP_TYPE intent extra, and store it in the app's main database. $define
 * builds the form and reads the intent. onResume binds CoreService, and serviceBound then loads
 * the group list and the record once into shared fields: fupId, the recipient fields (groupId,
 * groupName, contact, contactName) and the mDate/mTime pair. Edits set dataChanged. Saving runs
 * through a permission check into saveClicked, which calls the kind-specific save method, syncs to
 * the web through mService and finishes. The activate checkbox saves the record at once and
 * validates it before turning it on, with its listener detached whenever the code sets the box
 * itself.
 */
package com.belvivan.belvivan;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.handlers.ScheduledFollowUpHandler;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.ViewUtil;
import com.belvivan.framework.AlarmScheduler;
import com.belvivan.framework.DropDown;
import com.belvivan.framework.ListPicker;
import com.belvivan.framework.PhoneNumberPicker;
import com.belvivan.framework.TimeSelector;
import com.helper.PermissionHelperMethods;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScheduledMessageEditor extends SkeletonForm {

	/**
	 * Values of the FUP_TYPE extra. They pick the load, save and activation branch and which
	 * layout areas are shown. A missing extra means TIMED.
	 */
	public final static int TIMED = 0;
	public final static int SCHEDULED = 1;
	public final static int DAILY = 2;
	
	/**
	 * Intent extra keys. In this class processIntent reads only FUP_TYPE, TYPE_INDEX and F_NEW.
	 */
	public final static String FUP_TYPE = "FollowupType";
	public final static String TYPE_INDEX = "FupTypeIndex";
	/**
	 * Stored as contactName for a hand-typed number. setGroupText checks for it to show "Manual
	 * Number: " plus the number instead of a name.
	 */
	public final static String MANUAL = "Manual";
	
	public final static String F_MSG = "FollowupMessage";
	public final static String F_DATE = "FollowupDate";
	public final static String F_TIME = "FollowupTime";
	
	public final static String F_INDEX = "FollowupIndex";
	public final static String F_TITLE = "FollowupTitle";

	public final static String F_GROUP = "FollowupGroupInt";
	public final static String F_GROUP_NAME = "FollowupGroupName";
	public final static String F_CONTACT= "FollowupContact";
	public final static String F_CONTACT_NAME = "FollowupContactName";
	
	public final static String F_NEW = "NewFollowup";
	
    /**
     * The order matters: dropDownSelected maps index 0 to the group picker, 1 to the phone picker
     * and 2 to the manual entry box.
     */
    private final static String[] ADDRESS_CHOICES = new String[] {
        "Select Group",
        "Select Phone Contact",
        "Manual"
    };    
		
	/**
	 * One shared instance, so the code can detach it with null and reattach it around its own
	 * setChecked calls.
	 */
	private ScheduledMessageEditor.ActivateListener checkListener = new ActivateListener();
	
	/**
	 * -1 means no stored record. Save and load methods treat a value above 0 as an existing row to
	 * update, and the save methods replace it with the id returned by insert.
	 */
	private long fupId = -1;
	/**
	 * -2 marks a single recipient (a picked contact or a manual number) rather than a group.
	 */
	private long groupId = -1;
	
	private String groupName = "";
	private String contact = "";
	private String contactName = "";
	
	private String fTitle;
	private int type = TIMED;
	
	/**
	 * Stops checkToLoad from reloading, which would otherwise overwrite unsaved edits each time
	 * the service binds again on resume.
	 */
	private boolean dataLoaded;
	/**
	 * Drives the save prompt in cancelClicked and the early return in saveScheduledFollowup. Load
	 * and save methods reset it to false.
	 */
	private boolean dataChanged;	
	/**
	 * Set when "Yes" is chosen in the exit prompt. saveClicked then warns about a short message
	 * but still saves instead of stopping.
	 */
	private boolean exiting = false;
	/**
	 * From F_NEW. A new scheduled campaign is set active on save and has its row deleted if the
	 * user leaves with "No".
	 */
	private boolean newFup = false;
	/**
	 * Worked out in $define. While false, the checkbox listener refuses every change and unchecks
	 * the box.
	 */
	private boolean hasSMS = true;
	/**
	 * Keeps the daily-specials timer restart in dailyCheckChanged to one per editor instance.
	 */
	private boolean reEnabled;
	
	private LinearLayout titleEditCont;
	private TextView titleEdit;
	private TextView count;
	private TextView group;
	private TextView message;
	private CheckBox activate;
	private EditText setDate;
	private TimeSelector setTime;
	private ListPicker setGroup;
	private PhoneNumberPicker setContact;
	private ArrayList<String> groupNames;
	private DropDown addressMsgDropDown;
	private LinearLayout manualBox;
	private EditText manualText;
	private Button manualDone;

	private Button save;
	private Button cancel;
	
	/**
	 * Assigned only by loadTimedFollowup, so they stay null for other kinds. saveTimedFollowup
	 * checks for null and uses 0.
	 */
	private TextView tfDays;
	private TextView tfHours;
	private TextView tfMins;
	
	private static long checkTime;
	
	/*
	 * (non-Javadoc)
	 * @see com.belvivan.belvivan.SkeletonForm#$define()
	 */
	@Override
	protected void $define() {

		// Builds the screen and wires every listener. The record itself is loaded later, from
		// serviceBound, once mService is available.
		setContentView(R.layout.followupform);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_actionbar_text);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		Prefs p = new Prefs(this);
		hasSMS = Util.canText(mService, p, this);

		// Seeds schedule_* with today so timeSet can check a picked time before any date has been
		// chosen.
		setCurrentDateOnView();

		titleEdit = findViewById(R.id.fEditTitleEditBox);
		count = findViewById(R.id.fEditCountLabel);
		group = findViewById(R.id.fEditCurGroupLabel);
		message = findViewById(R.id.fEditMessageBox);
		// The title editor callback turns null into an empty string and passes other text through
		// Util.stripName. Any return marks the form changed, even if the text is the same.
		titleEdit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				openTextEditor(titleEdit.getText().toString(),
						InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 
						new OnTextReturned() {
							public void onTextReturned(String text) {
								if (text == null) {
									text = "";
								} else {
									text = Util.stripName(text);
								}
								titleEdit.setText(text);
								dataChanged = true;
							}
					}, false);
			}
		});

		titleEditCont = findViewById(R.id.titleEditContainer);

		setDate = findViewById(R.id.fEditSetDate);
		setDate.setOnClickListener(mClickListener);
		setTime = findViewById(R.id.fEditSetTime);
		setTime.setTimeListener(new TimeSelector.TimeSetListener() {
			@Override
			public void timeSet(int hourOfDay, int minute) {
				ScheduledMessageEditor.this.timeSet(hourOfDay,minute);
			}
		});
		// Picking a group clears any single contact (see groupPicked). Picking a phone contact
		// does the reverse.
		setGroup = new ListPicker(this, R.id.fEditGroup);
		setGroup.setPickingListener(new ListPicker.PickingListener() {
			
			@Override
			public void itemPicked() {
				groupPicked();
			}
			
			@Override
			public void beforeItemPicking() {
			}
		});
		setContact = findViewById(R.id.fEditContact);
		setContact.setPickingListener(new PhoneNumberPicker.PickingListener() {
			
			@Override
			public void afterPhonePicked() {
				contactPicked();
			}
			
			@Override
			public void beforePicking() {
			}
		});
		save = findViewById(R.id.fEditSave);
		// Save goes through the permission check, not straight to saveClicked.
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				isPermissionEnableBeforeSave();
			}
		});

		cancel = findViewById(R.id.fEditCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelClicked();
			}
		});
		
		this.addressMsgDropDown = new DropDown(this, R.id.fEditAddressDropDown);
        addressMsgDropDown.Elements(ADDRESS_CHOICES);
		addressMsgDropDown.SelectorLayout(R.layout.dropdown_button, 
				android.R.id.text1, 
				R.layout.dropdown_layout);
        this.addressMsgDropDown.setDropDownListener(new DropDown.DropDownItemSelectedListener() {

			@Override
			public void itemSelected(Object selected, int index) {
				dropDownSelected(index);
			}
        });		

        manualBox = findViewById(R.id.manualBox);
		manualDone = findViewById(R.id.fEditManualDone);
        // The Done button and the keyboard's Done action both call manualNumberEntered.
        manualDone.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		manualNumberEntered();
        	}
        });
        
        manualText = findViewById(R.id.fEditManualText);
        
        this.activate = findViewById(R.id.activate);
        activate.setOnCheckedChangeListener(checkListener);
 
		// Sets type, fupId and newFup from the launching intent. Nothing is read from the database
		// here.
		processIntent(getIntent());
		
		// Timed messages open the editor with variable support, the other kinds open the plain
		// one. Both callbacks show the character count and mark the form changed.
		message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type == TIMED) {
					openVariableTextEditor(message.getText().toString(),null, 
							new OnTextReturned() {
								@Override
								public void onTextReturned(String text) {
									message.setText(text);
									count.setText(String.valueOf(text.length()));
									dataChanged = true;
								}
						}, true);
				} else {
					openTextEditor(message.getText().toString(),null, 
							new OnTextReturned() {
								@Override
								public void onTextReturned(String text) {
									message.setText(text);
									count.setText(String.valueOf(text.length()));
									dataChanged = true;
								}
						}, true);
				}
			}
		});
		
		// Returning false leaves the action unconsumed, so the keyboard's default Done handling
		// still runs after the number is taken.
		manualText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					manualNumberEntered();
				}
				return false;
			}
		});
	}

	private int year;
	private int month;
	private int day;
	private String Dates;
	Calendar currntDate;
	/**
	 * schedule_* hold the chosen day with a 0-based month, as Calendar uses. mDate and mTime are
	 * the millisecond values stored into a scheduled campaign.
	 */
	private int schedule_day;
	private int schedule_month;
	private int schedule_year;
	private long mDate;
	private long mTime;

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			DateDialog();
		}
	};

	/**
	 * The minimum date is one second before now, so today stays selectable. The field reads
	 * dd/MM/yyyy with the month plus one, because picker months are 0-based: day 5, month 2 gives
	 * "05/03/…". The picked day also updates mDate and the schedule_* fields.
	 */
	private void DateDialog() {

		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int Year, int Month, int Day) {
				DecimalFormat decimalFormat = new DecimalFormat("00");
				decimalFormat.format((double) Year);
				decimalFormat.setRoundingMode(RoundingMode.DOWN);
				Dates = decimalFormat.format((double) Day) + "/" + decimalFormat.format((double) Month + 1) + "/" + decimalFormat.format((double) Year);
				setDate.setText(Dates);
				schedule_day = Day;
				schedule_month = Month;
				schedule_year = Year;
				mDate = Util.getDateInMillis(Day, Month, Year);
				dataChanged = true;
			}
		};
		DatePickerDialog datepickerdialog = new DatePickerDialog(this, R.style.DialogTheme, listener, year, month, day);
		datepickerdialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
		datepickerdialog.show();
	}

	public void setCurrentDateOnView() {
		currntDate = Calendar.getInstance();
		int Year = currntDate.get(Calendar.YEAR);
		int Month = currntDate.get(Calendar.MONTH);
		int Day = currntDate.get(Calendar.DAY_OF_MONTH);
		currntDate.set(Month + 1, Day, Year);

		// Calendar.MONTH is 0-based, the same as the month DatePickerDialog reports, so timeSet
		// can use schedule_month directly.
		schedule_day = Day;
		schedule_month = Month;
		schedule_year = Year;
	}

	private boolean isInTextingHours() {
		// Only the hour and minute of mTime are checked against the texting window, not its date.
		// Outside the window, unless the service is in debug mode, the user is warned. The dialogs
		// are asynchronous, so the method returns false at once and the caller stops whatever
		// button is pressed.
		DataStore ds = new DataStore(mService);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mTime);
		boolean within = Util.getInstance().withinTextingHours(ds,
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
		if (!within && !mService.isInDebug()) {
			BizDialog.Builder builder;
			builder = new BizDialog.Builder(this);
			builder.setTitle("WARNING! Sleep Timer Is Activated");
			// The message shows times[1] as the start of the pause and times[0] as its end.
			String[] times = Util.getSleepTime(ds);
            builder.setMessage(
                    "Your campaign is set to pause between " + times[1] + " and " + times[0] + ". If you wish to send during sleep time you must adjust the timer in the settings menu, otherwise your campaign will not be sent.");

            // "Change Timer" opens a second caution dialog. Only its positive button starts
            // Settings, with request code 77.
            builder.setNeutralButton("Change Timer", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//Show warning
					BizDialog.Builder builder = new BizDialog.Builder(ScheduledMessageEditor.this);
					builder.setTitle("WARNING! Caution Required!");
					builder.setMessage("If you send mass texts at night you may possibly be at risk of getting in trouble with the Federal Trade Commission, especially if they are customers/prospects rather than people you actually know.\n\nSeek legal counsel to determine whether your specific use of Belvivan at night carries possible legal consequences.\n\nIf you send at night keep in mind that your contacts may get angry. If they respond angrily they may trigger the opt out mechanism in the app.");
					builder.setPositiveButton("Understood & Continue", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent sett = new Intent(ScheduledMessageEditor.this, Settings.class);
							startActivityForResult(sett, 77);
						}
					});
					builder.show();
					//If 'okay' then going to sleep timer section in settings
				}
			});


			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){

				}
			});

			builder.show();
			return false;

		}
		return true;
	}


	/*
	 * (non-Javadoc)
	 * @see com.belvivan.belvivan.SkeletonForm#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar Up arrow goes through onBackPressed, so it gets the same save prompt as the
		// Back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Only the trimmed length is checked: any text of 10 or more characters is accepted as the
	 * number. It becomes the single recipient with groupId -2 and an empty groupName.
	 */
	private void manualNumberEntered() {
		String number = manualText.getText().toString().trim();
		if (number.length() < 10) {
			BizNote.ShowAlert(this, "Please enter a number at least 10 digits long." );
		} else {
			this.contact = number;
			this.contactName = ScheduledMessageEditor.MANUAL;
			group.setText(ScheduledMessageEditor.MANUAL + " Number: " + number);
			this.groupName = "";
			this.groupId = -2;
			dataChanged = true;
			ViewUtil.hideKeyboard(this, manualText);
		}
	}
	
	/**
	 * The group and phone choices hide the manual box and open their picker, and the pickers'
	 * callbacks do the assignment. The Manual choice only shows the box, and nothing is stored
	 * until manualNumberEntered accepts a number.
	 */
	private void dropDownSelected(int index) {
		switch (index) {
		case 0:
			ViewUtil.hide(manualBox);
			setGroup.Open();
			break;
		case 1:
			ViewUtil.hide(manualBox);
			setContact.Open();
			break;
		case 2:
			ViewUtil.show(manualBox);
			break;
		}
	}
	
	/**
	 * Switches to a single recipient: groupId -2 and an empty groupName, the same as for a manual
	 * number.
	 */
	private void contactPicked() {
		contact = setContact.PhoneNumber();
		contactName = setContact.ContactName();
		this.group.setText(contactName);
		groupName = "";
		groupId = -2;
		dataChanged = true;
	}
	
	/**
	 * "New Contacts" and "All Contacts" both map to ALL_CONTACTS_GROUP_ID. Any other name is
	 * looked up in the main database by name.
	 */
	private void groupPicked() {
		groupName = setGroup.Selection();
		this.contact = "";
		this.contactName = "";
		group.setText(groupName);
		if (groupName.equals("New Contacts") || groupName.equals("All Contacts")) {
			groupId = DBConst.ALL_CONTACTS_GROUP_ID;
		} else {
			groupId = GroupUtil.getInstance().getContactGroupId(mService.getMainDb(), groupName);
		}
		dataChanged = true;
	}
	
	/**
	 * Fills the group picker from the main database, so it needs the bound service and is called
	 * only from checkToLoad.
	 */
	private void loadGroupList() {
		groupNames = GroupUtil.getInstance().getAllContactGroupNames(this, mService.getMainDb());
		setGroup.Elements(groupNames);
	}
	
	/**
	 * A rejected time leaves mTime and the field text as they were. The check combines the picked
	 * hour and minute with the schedule_* day.
	 */
	private void timeSet(int hour, int min) {

		// time carries only the hour and minute. The calendar combines them with the schedule_*
		// day to decide validity. For example, at 14:00 with today chosen, 13:30 is rejected, but
		// after picking tomorrow the same 13:30 is accepted.
		long time = Util.getTimeInMillis(hour, min);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.YEAR, schedule_year);
		calendar.set(Calendar.MONTH, schedule_month);
		calendar.set(Calendar.DAY_OF_MONTH, schedule_day);

		Date thetime = calendar.getTime();
		String timeDate = new SimpleDateFormat("dd-MMM-yyyy").format(thetime);
		if (thetime.before(new Date())) {
			Toast.makeText(this, "You have selected invalid time, please choose another time", Toast.LENGTH_LONG).show();
		} else {
			mTime = time;
			java.text.DateFormat format = DateFormat.getTimeFormat(this);
			setTime.setText(format.format(mTime));
			dataChanged = true;
		}
	}

	/**
	 * mon is 1-based here: schedule_month and getDateInMillis receive mon - 1, so 3 is stored as
	 * 2.
	 */
	private void dateSet(int year, int mon, int day) {

		schedule_day = day;
		schedule_month = mon -1;
		schedule_year = year;

        mDate = Util.getDateInMillis(day, mon - 1, year);
		Calendar calendar1 = Calendar.getInstance();
		calendar1.set(mon - 1, day, year);
		if (calendar1.before(currntDate)) {

			Toast.makeText(this, "You have selected invalid date, please choose another date", Toast.LENGTH_LONG).show();


		} else {
			java.text.DateFormat format = DateFormat.getDateFormat(this);
			Log.e("dateSet", format.format(mDate));
			setDate.setText(format.format(mDate)); //set the text view characters and the time entered to the text view
			dataChanged = true;
		}
	}

	
	/**
	 * Loads the stored row when fupId is above 0, otherwise starts a new one. The method does not
	 * check dataChanged, so it writes every time it is called.
	 */
	private TimedFollowup saveTimedFollowup() {
		TimedFollowup fup;
		if (this.fupId > 0) {
			fup = TimedUtil.getInstance().getTimedFollowup(mService.getMainDb(), this.fupId);
		} else {
			fup = new TimedFollowup();
		}
		String msg = message.getText().toString();
		if (msg == null) {
			msg = "";
		}
		// Days, hours and minutes are each parsed from their field. A null field, blank text or a
		// non-integer gives 0, so "1", "" and "x" produce 1 day, 0 hours and 0 minutes, and the
		// name comes from TimedUtil.getTimedName(1, 0, 0).
		int hour = 0;
		if (tfHours == null || tfHours.getText() == null || tfHours.getText().toString().trim().length() <= 0) {
			hour = 0;
		} else {
			try {
				hour=Integer.parseInt(tfHours.getText().toString().trim());
			} catch (Exception e) {
				e.printStackTrace();
				hour = 0;
			}
		}

		int min = 0;
		if (tfMins == null || tfMins.getText() == null || tfMins.getText().toString().trim().length() <= 0) {
			min = 0;
		} else {
			try {
				min=Integer.parseInt(tfMins.getText().toString().trim());
			} catch (Exception e) {
				e.printStackTrace();
				min = 0;
			}
		}
		int days = 0;
		if (tfDays == null || tfDays.getText() == null || tfDays.getText().toString().trim().length() <= 0) {
			days = 0;
		} else {
			try {
				days=Integer.parseInt(tfDays.getText().toString().trim());
			} catch (Exception e) {
				e.printStackTrace();
				days = 0;
			}
		}

		fup.setName(TimedUtil.getTimedName(days, hour, min));
		fup.setMessage(msg.trim());
			fup.setDate(days);
			fup.setHour(hour);
			fup.setMin(min);
		// groupName comes from the respGroupSelector listener or from the loaded group. It is
		// turned back into an id here, and the contact fields are not used for timed follow-ups.
		if (groupName.equals("New Contacts") || groupName.equals("All Contacts")) {
			groupId = DBConst.ALL_CONTACTS_GROUP_ID;
		} else {
			groupId = GroupUtil.getInstance().getContactGroupId(mService.getMainDb(), groupName);
		}

		fup.setActive(activate.isChecked());
		fup.setGroupId(groupId);
		
		if (this.fupId > 0) {
			fup.update(mService.getMainDb());
		} else {
			// Storing the new id makes later saves, for example from the checkbox, update this row
			// instead of inserting another.
			this.fupId = fup.insert(mService.getMainDb());
		}
		this.dataChanged = false;
		return fup;
	}

	/**
	 * Default campaign name: abbreviated month, day and 12-hour time with AM/PM, formatted in
	 * SBTConstants.CURRENT_LOCALE.
	 */
	private String getNewName(long time) {
		SimpleDateFormat format = new SimpleDateFormat("MMM dd, hh:mm a",SBTConstants.CURRENT_LOCALE);
		String st = format.format(new Date(time));
		return st;
	}
	
	private ScheduledCampaign saveScheduledFollowup() {
		ScheduledCampaign sch;
		if (this.fupId > 0) {
			sch = SchedUtil.getInstance().getScheduledCampaign(mService.getMainDb(), this.fupId);
		} else {
			sch = new ScheduledCampaign();
		}
		// With no changes, the loaded or new object is returned without any write.
		if (!this.dataChanged) {
			return sch;
		}

		sch.setMessage(message.getText().toString().trim());

		// The date and time fields are redrawn from mDate and mTime before both are copied into
		// the campaign.
		setDate.setText(DateFormat.getDateFormat(this).format(mDate));
		setTime.setText(DateFormat.getTimeFormat(this).format(mTime));
		sch.setDate(mDate);
		sch.setTime(mTime);
		
		// An empty title falls back to a name built from the campaign's send time.
		if (!titleEdit.getText().toString().equals("")) {
			sch.setName(titleEdit.getText().toString());
		} else {
			sch.setName(this.getNewName(sch.getSendTime()));
		}

		sch.setSendGroupId(groupId);
		sch.setContactNumber(contact);
		sch.setContactName(contactName);
		
		// Only a new campaign is forced active. An existing one keeps its stored active flag.
		if (this.newFup) {
			sch.setActive(true);
		} 
		
		if (this.fupId > 0) {
			sch.update(mService.getMainDb());
		} else {
			this.fupId = sch.insert(mService.getMainDb());
		}
		this.dataChanged = false;
		return sch;
	}
	
	/**
	 * Turning on is refused when the message is under 3 characters. The result is stored, and the
	 * box is set to match with the listener detached so the change does not re-enter
	 * ActivateListener and save again.
	 */
	private void timedCheckChanged(TimedFollowup t,boolean check) {
		boolean isChecked = check;
		isChecked = checkLength(isChecked, t.getMessage());
		t.setActive(isChecked);
		t.update(mService.getMainDb());
		activate.setOnCheckedChangeListener(null);
		activate.setChecked(t.isActive());
		activate.setOnCheckedChangeListener(checkListener);
		t.isActive();
	}
	
	/**
	 * Turning off is always allowed. Turning on with a message under 3 characters, such as "Hi",
	 * shows an alert and returns false.
	 */
	private boolean checkLength(boolean isChecked, String msg) {
		boolean isCheck = isChecked;
		if (isCheck && msg.length() < 3) {
			new BizNote(this).ShowAlert("Message is too short! Please type a longer message before activating.");
			isCheck = false;
		}
		return isCheck; 
	}

	private void dailyCheckChanged(DailySpecial d, boolean check) {
		boolean isChecked = check;
		if (isChecked) {
			isChecked = checkLength(isChecked, d.getMessage());
			if (!isChecked) {
				d.setActive(false);
			} else {
				d.setActive(true);
				// Turning the timer off and then on restarts it while daily specials are enabled.
				// reEnabled keeps this to the first activation in this editor.
				if (mService.isDailySpecialsEnabled() && !reEnabled) {
					reEnabled = true;
					mService.EnableDailySpecialsTimer(false);
					mService.EnableDailySpecialsTimer(true);
				}
			}
		} else {
			d.setActive(isChecked);
		}
		d.update(mService.getMainDb());
		
		// The box is only reset when it differs from the stored state, which avoids a needless
		// listener swap.
		if (activate.isChecked() != d.isActive()) {
			activate.setOnCheckedChangeListener(null);
			activate.setChecked(d.isActive());
			activate.setOnCheckedChangeListener(checkListener);
		}
		d.isActive();
	}
		
	/**
	 * Turning on passes through ordered checks: validation, an unfinished earlier run, a completed
	 * run, a send time in the past, and otherwise the completed flag is cleared. The pending and
	 * completed branches store the campaign as off first and reactivate it only from their dialog
	 * buttons.
	 */
	private void scheduledCheckChanged(final ScheduledCampaign t, boolean check) {
		boolean chec = check;
		if (chec) {
			if (!validateFollowUp(t)) {
				activate.setOnCheckedChangeListener(null);
				chec = false;
				activate.setChecked(chec);
				activate.setOnCheckedChangeListener(checkListener);
			} else if (mService.isScheduledMessagePending(t)){
				chec = false;
				// Both buttons set reloadFollowup. "Continue" also sets continueMessage so sending
				// resumes. "Reload" clears the follow-up database first so it starts over.
				new BizNote(this).ShowDialog(
						"It looks like this scheduled message was stopped, and hasn't completed. Would you like to continue where it left off?", 
						"Continue Message?",
						new BizNote.NoteButtonListener() {
							@Override
							public void buttonClicked(String btn) {
								if (btn.equals("Continue")) {
									ScheduledFollowUpHandler.continueMessage = true;
									ScheduledFollowUpHandler.reloadFollowup = true;
									t.setActive(true);
									t.update(mService.getMainDb());
									activate.setOnCheckedChangeListener(null);
									activate.setChecked(true);
									activate.setOnCheckedChangeListener(checkListener);
								} else {
									ScheduledFollowUpHandler.continueMessage = false;
									ScheduledFollowUpHandler.reloadFollowup = true;
									mService.clearFollowupDB();
									t.setActive(true);
									t.update(mService.getMainDb());
									activate.setOnCheckedChangeListener(null);
									activate.setChecked(true);
									activate.setOnCheckedChangeListener(checkListener);
								}
							}
				}, new String[] {"Continue", "Reload" });	
			} else if (t.isCompleted()) {
				chec = false;
				new BizNote(this).ShowDialog(
						"This message has already completed. Would you like to send it out again?", 
						"Message complete",
						new BizNote.NoteButtonListener() {
							@Override
							public void buttonClicked(String btn) {
								// "Resend" clears the completed flag before activating so the
								// campaign can run again. Any other button leaves it off.
								if (btn.equals("Resend")) {
									t.setCompleted(false);
									t.setActive(true);
									t.update(mService.getMainDb());
									ScheduledFollowUpHandler.setCurrentFollowupActive(mService, t, true);
									activate.setOnCheckedChangeListener(null);
									activate.setChecked(true);
									activate.setOnCheckedChangeListener(checkListener);
								} else {
									t.setActive(false);
									t.update(mService.getMainDb());
									activate.setOnCheckedChangeListener(null);
									activate.setChecked(false);
									activate.setOnCheckedChangeListener(checkListener);
								}
							}
				}, new String[] {"Resend", "Cancel" });				
			} else if (inPast(t.getTime(),t.getDate())) {
				chec = false;
				BizNote.ShowAlert(this, "Scheduled message is scheduled in the past. Please set a new time/date in the future." );
			} else {
				t.setCompleted(false);
			}
		}
		// validateFollowUp registers the alarm as a side effect, so any refusal after it, or a
		// plain uncheck, cancels the alarm named after the campaign and turns off the
		// scheduled-message timer.
		if (!chec) {
			AlarmScheduler scheduler = new AlarmScheduler(this);
			scheduler.cancelAlarm(t.getName());
			mService.EnableScheduledMessageTimer(false);
		}
		t.setActive(chec);
		ScheduledFollowUpHandler.setCurrentFollowupActive(mService, t, chec);
		t.update(mService.getMainDb());
	}
	
	/**
	 * Combines the hour and minute of time with the day of date, keeping date's seconds. For
	 * example, a date on day D with a time of 09:15 gives D 09:15, which counts as past if that
	 * instant is earlier than now.
	 */
	private static boolean inPast(long time, long date) {
		long now = System.currentTimeMillis();
		Calendar cTime = Calendar.getInstance();
		Calendar cDate = Calendar.getInstance();
		cTime.setTimeInMillis(time);
		cDate.setTimeInMillis(date);
		cDate.set(Calendar.HOUR_OF_DAY, cTime.get(Calendar.HOUR_OF_DAY));
		cDate.set(Calendar.MINUTE, cTime.get(Calendar.MINUTE));
		return cDate.getTimeInMillis() < now;
	}
	
	/**
	 * Fails with an alert on a message under 2 characters, a date of 0 or a time of 0, checked in
	 * that order. On success it makes sure an alarm named after the campaign is set for
	 * getSendTime and targets CoreService.
	 */
	private boolean validateFollowUp(final ScheduledCampaign t) {
		if (t.getMessage().length() < 2) {
			new BizNote(this).ShowAlert(
					"Scheduled message is too short. Followup will NOT be activated until corrected.");
			return false;
		} else if (t.getDate() == 0) {
			new BizNote(this).ShowAlert(
					"Scheduled message needs a date set before it can be activated.");
			return false;
		} else if (t.getTime() == 0) {
			new BizNote(this).ShowAlert(
					"Scheduled message needs a time set before it can be activated.");
			return false;
		} else {
			AlarmScheduler scheduler = new AlarmScheduler(this);
			if (!scheduler.isAlarmRegistered(t.getName())) {
				scheduler.addAlarm(t.getName(), t.getSendTime(), CoreService.class, true);
			}
			return true;
		}
	}
	
	/**
	 * Only informs the user: a 161-character message triggers the alert, but the save goes on.
	 */
	private void showMultipleTextWarning(String msg) {
		if (msg.length() > 160) {
			saveIsMultipleTexts();
		}
	}
	
	private void saveIsMultipleTexts() {
		BizNote.ShowAlert(this, "Any message over 160 characters will be split into multiple text messages." );
	}
	
	/**
	 * Scheduled campaign names must be unique. Availability means SchedUtil finds no campaign with
	 * that name.
	 */
	private boolean isNameAvailable(String name) {
		return !SchedUtil.getInstance().campaignExists(mService.getMainDb(), name);
	}
	
	/**
	 * Always loads an existing row by fupId; daily specials are never created here. Only the
	 * message and recipient fields change, while the name and active flag stay as stored.
	 */
	private DailySpecial saveDailySpecial() {
		DailySpecial special = DailyUtil.getInstance().getDailySpecial(mService.getMainDb(), this.fupId);
		special.setMessage(message.getText().toString().trim());
		special.setSendGroupId(groupId);
		special.setContactNumber(contact);
		special.setContactName(contactName);		
		special.update(mService.getMainDb());
		dataChanged = false;
		return special;
	}

	/*
	Prevents the save button from acting until the permission is granted
	 */
	private PermissionHelperMethods permissionHelperMethods = PermissionHelperMethods.getInstance();

	/**
	 * If the permission is granted, saving happens now. Otherwise it is requested, and saveClicked
	 * runs from the callback only if the user grants it. A denial does nothing.
	 */
	public void isPermissionEnableBeforeSave() {

		if ( permissionHelperMethods.checkPermission(this,permissionHelperMethods.PERMISSIONS[1])) {

			saveClicked();
		} else {

			permissionHelperMethods.requestPermission(this,permissionHelperMethods.PERMISSIONS[1], 9000);
		}
	}



	private void saveClicked() {
		// The checks run in order: the title length (2 or more, scheduled only), the 160-character
		// notice, then the message length. An early return keeps the editor open with the edits.
		String msg = message.getText().toString().trim();
		if (titleEdit.getText().toString().trim().length() < 2 &&
			this.type == SCHEDULED) {
			BizNote.ShowAlert(this, "Please enter a title at least 2 characters long before saving." );
			return;
		}
		
		showMultipleTextWarning(msg);
		// A message under 2 characters blocks the save, unless the user is exiting through "Yes".
		// Then the alert is shown and the save continues.
		if (msg.length() < 2) {
			if (!exiting) {
				BizNote.ShowAlert(this, "Please enter a message at least 2 characters long before saving." );
				return;
			} else {
				BizNote.ShowAlert(this, "Please enter a message at least 3 characters long before activating." );			
			}
		}
		TimedFollowup fup;
		ScheduledCampaign sfup;
		DailySpecial d;
		switch (type) {
		case DAILY:
			d = saveDailySpecial();
			mService.sendWebFollowupSync(d);
			break;
		case SCHEDULED:
			// The texting-hours check runs before the name check. Refusal leaves the editor open
			// and nothing is written.
			if (!isInTextingHours()) {
				return;
			}
			String newFTitle = titleEdit.getText().toString().trim();
			// A changed, non-empty title must be free. On a clash the title is cleared and the
			// save stops, otherwise the window title is updated.
			if (!newFTitle.equals("") && !newFTitle.equals(fTitle)) {
				if (!this.isNameAvailable(newFTitle)) {
					BizNote.ShowAlert(this, "That name is already being used. Please try another." );
					titleEdit.setText("");
					return;
				} else {
					titleEdit.setText(newFTitle);
					this.fTitle = newFTitle;
					this.setFTitle();
				}
			}			
			sfup = saveScheduledFollowup();
			mService.sendWebFollowupSync(sfup);
			break;
		case TIMED:
			fup = saveTimedFollowup();
			mService.sendWebFollowupSync(fup);
			break;
		}
		// Each kind syncs its saved record to the web before the editor closes with RESULT_OK.
		dataChanged = false;
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back never closes the editor directly. It always goes through the unsaved-changes
		// prompt.
		this.cancelClicked();
	}
	
	@Override
	public void screenInitialized() {
	}
	
	@Override
	public void serviceBound() {
		// mService is only usable from here, so the database load starts now.
		checkToLoad();		
	}
	
	@Override
	public void receivedMsgFromBTService(String message) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Binds on every resume. dataLoaded keeps serviceBound from loading the data again.
		this.BindToService(CoreService.class);
	}
	
	private void checkToLoad() {
		if (!dataLoaded) {
			this.loadGroupList();
			this.loadData();
			dataLoaded = true;
		}
	}

	private void loadData() {
		// setGroupText and setFTitle run after the kind-specific load so they use the loaded
		// recipient and name.
		switch (type) {
		case DAILY:
			loadDailySpecial();
			break;
		case SCHEDULED:
			loadScheduledFollowup();
			break;
		case TIMED:
			loadTimedFollowup();
		}
		setGroupText();
		setFTitle();
	}

	/**
	 * "No" deletes the scheduled campaign row with fupId only for a new scheduled follow-up. "Cancel" matches
	 * neither branch, so the editor stays open. "Yes" saves through the permission gate with
	 * exiting set.
	 */
	private void cancelClicked() {
		if (dataChanged) {
			new BizNote(this).ShowDialog(
					"Would you like to save before exiting?", 
					"Save changes?",
		   new BizNote.NoteButtonListener() {
				@Override
				public void buttonClicked(String text) {
					if (text.equals("Yes")) {
						exiting = true;
						isPermissionEnableBeforeSave();
					} else if (text.equals("No")) {
						if (type == SCHEDULED && newFup) {
							SchedUtil.getInstance().deleteScheduledCampaign(mService.getMainDb(), fupId);
						}
						setResult(RESULT_CANCELED);
						finish();
					}
				}			
			}, new String[] {"Yes", "Cancel", "No" });
		} else {
			// With nothing changed, the editor closes with RESULT_OK even though nothing was
			// written.
			setResult(RESULT_OK);
			finish();
		}
	}

	
	private void processIntent(Intent intent) {
		// Defaults when extras are missing: TIMED, no stored record, not new.
		type = intent.getIntExtra(FUP_TYPE, TIMED);
		fupId = intent.getLongExtra(TYPE_INDEX, -1);	
		newFup = intent.getBooleanExtra(F_NEW, false);
	}
	
	private void loadDailySpecial() {
		// Expects a stored daily special for fupId. The phone-number picker view is hidden for
		// this kind while the contact area is shown.
		DailySpecial daily = DailyUtil.getInstance().getDailySpecial(mService.getMainDb(), this.fupId);
		fTitle = daily.getName();
		message.setText(daily.getMessage());
		count.setText(String.valueOf(message.getText().length()));
		this.groupId = daily.getSendGroupId();
		this.groupName = GroupUtil.getInstance().getContactGroupName(mService.getMainDb(), groupId);
		contact = daily.getContactNumber();
		contactName = daily.getContactName();
		activate.setOnCheckedChangeListener(null);
		activate.setChecked(daily.isActive());
		activate.setOnCheckedChangeListener(checkListener);
		ViewUtil.show(findViewById(R.id.contactArea));
		ViewUtil.hide(this.setContact);
		setGroupText();
		dataChanged = false;
	}
	
	private void setFTitle() {
		// The local variable shadows the field, and the switch reads this.type. A scheduled
		// follow-up named "Promo" shows "Scheduled Followup: Promo".
		String type = "";
		switch (this.type) {
		case TIMED:
			type = "Timed Followup: ";
			break;
		case SCHEDULED:
			type = "Scheduled Followup: ";
			break;
		case DAILY:
			type = "Daily Special: ";
			break;
		}
		this.setTitle(type + fTitle);
	}
	
	private void loadScheduledFollowup() {
		ScheduledCampaign sch;
		// Without a stored row, a blank campaign is built in memory only, with a date and time of
		// 0.
		if (this.fupId < 1) {
			sch = new ScheduledCampaign();
			sch.setName("");
			sch.setMessage("");
			sch.setDate(0);
			sch.setTime(0);
		} else {
			sch = SchedUtil.getInstance().getScheduledCampaign(mService.getMainDb(), fupId);
		}
		// now is five minutes ahead. A date or time of 0 is replaced by it.
		long now = System.currentTimeMillis() + 60*5*1000;

		fTitle = sch.getName();

		activate.setOnCheckedChangeListener(null);
		activate.setChecked(sch.isActive());
		activate.setOnCheckedChangeListener(checkListener);
		
		message.setText(sch.getMessage());
		count.setText(String.valueOf(sch.getMessage().length()));
		
		titleEdit.setText(sch.getName());
		
		mDate = sch.getDate();
		if (mDate == 0) {
			mDate = now;
		}

		mTime = sch.getTime();
		if (mTime == 0) {
			mTime = now;
		}

		groupId = sch.getSendGroupId();
		groupName = GroupUtil.getInstance().getContactGroupName(mService.getMainDb(), groupId);
		contact = sch.getContactNumber();
		contactName = sch.getContactName();
		titleEditCont.setVisibility(View.VISIBLE);
		ViewUtil.show(findViewById(R.id.scheduledArea));
		ViewUtil.show(findViewById(R.id.contactArea));

		setGroupText();
		//Check to see if times have expired
		checkTime = ScheduledCampaignFragment.getCheckTime(mTime,mDate);
		if (checkTime <  now){
			mTime =  now;
			mDate = now;
		}

		setDate.setText(DateFormat.getDateFormat(this).format(mDate));
		setTime.setText(DateFormat.getTimeFormat(this).format(mTime));

        dataChanged = false;
	}
	
	
	private void loadTimedFollowup() {    
        TimedFollowup timed = null;
		// A new timed follow-up starts at zero days, hours and minutes, with group 0 and no name
		// or message.
		if (this.fupId <= 0) {
			timed = new TimedFollowup();
			timed.setHour(0);
			timed.setGroupId(0);
			timed.setMin(0);
			timed.setDate(0);
			timed.setName("");
			timed.setMessage("");

		} else {
			timed = TimedUtil.getInstance().getTimedFollowup(mService.getMainDb(), fupId);
		}
        this.fTitle = timed.getName();
        this.message.setText(timed.getMessage());
		count.setText(String.valueOf(timed.getMessage().length()));
        activate.setOnCheckedChangeListener(null);
        activate.setChecked(timed.isActive());
        activate.setOnCheckedChangeListener(checkListener);
        dataChanged = false;
		ViewUtil.show(findViewById(R.id.daysHoursArea));
		ViewUtil.show(findViewById(R.id.groupsContainer));
        DropDown respGroupSelector = new DropDown(this, R.id.respGroupSelector);
    	groupNames = GroupUtil.getInstance().getAllContactGroupNames(this, mService.getMainDb());
		respGroupSelector.Elements(groupNames);
		respGroupSelector.SelectorLayout(R.layout.dropdown_button, 
				android.R.id.text1, 
				R.layout.dropdown_layout);
        // A group id of 0 or less selects "New Contacts", and so does an id with no stored group.
        // In that second case groupName is also set.
        if (timed.getGroupId() <= 0) {
            respGroupSelector.setSelection("New Contacts");
        } else {
			ContactGroup group = GroupUtil.getInstance().getContactGroup(mService.getMainDb(), timed.getGroupId());
            if(group != null){
                groupName = group.getName();
                respGroupSelector.setSelection(group.getName());
            }else{
                groupName = "New Contacts";
                respGroupSelector.setSelection(groupName);
            }
        }

        // Choosing in this selector only updates groupName. saveTimedFollowup turns it into an id
        // at save time.
        respGroupSelector.setDropDownListener(new DropDown.DropDownItemSelectedListener() {

			@Override
			public void itemSelected(Object selected, int index) {
				groupName = selected.toString();
			}
        });

       // The three number fields are filled from the stored values, so saveTimedFollowup reads
       // them back from here.
       tfDays = (EditText) findViewById(R.id.noDays);
	   tfDays.setText( ""+timed.getDate() );

	   tfHours = (EditText) findViewById(R.id.noHours);
       tfHours.setText( ""+timed.getHour() );

		tfMins = (EditText) findViewById(R.id.noMins);
       tfMins.setText( ""+timed.getMin() );

       respGroupSelector.onInitialize();
       respGroupSelector.UnsetManual();
       return;
	}
	
	/**
	 * A contact name wins over a group. An empty contact shows the group, and an empty group
	 * becomes "All Contacts" (written into groupName too). MANUAL shows the typed number.
	 */
	private void setGroupText() {
		if (this.contactName == null || this.contactName.equals("")) {
			if (this.groupName == null || this.groupName.equals("")) {
				groupName = "All Contacts";
			} 
			group.setText(this.groupName);
		} else if (this.contactName.equals(ScheduledMessageEditor.MANUAL)) {
			group.setText(ScheduledMessageEditor.MANUAL + " Number: " + this.contact);
		} else {
			group.setText(contactName);
		}
		
	}
	
	/**
	 * Each toggle is stored at once: the record is saved first, then the check state is applied to
	 * it and synced. Timed and scheduled records are only touched when already stored (fupId above
	 * 0). Daily specials are always saved.
	 */
	private class ActivateListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			if (!hasSMS) {
				com.belvivan.belvivan.util.ViewUtil.showNoSMSDialog(mService, ScheduledMessageEditor.this);
				buttonView.setChecked(false);
				return;
			}
			String newFTitle;
			ScheduledCampaign sfup;
			DailySpecial d;
			TimedFollowup fup;
			switch (type) {
			case TIMED:
				if (fupId > 0) {
					fup = saveTimedFollowup();
					timedCheckChanged(fup, isChecked);
					mService.sendWebFollowupSync(fup);
				}
				break;
			case SCHEDULED:
				newFTitle = titleEdit.getText().toString().trim();
				// The texting-hours and name checks apply to scheduled campaigns. Texting hours
				// are checked only when turning on, so turning off is never blocked by them.
				if (isChecked && !isInTextingHours()) {
					if (isChecked) {
						buttonView.setChecked(false);
					}
					return;
				}
				if (!newFTitle.equals("") && !newFTitle.equals(fTitle)) {
					if (!isNameAvailable(newFTitle)) {
						BizNote.ShowAlert(ScheduledMessageEditor.this, "That name is already being used. Please try another." );
						titleEdit.setText("");
						if (isChecked) {
							buttonView.setChecked(false);
						}
						return;
					} else {
						titleEdit.setText(newFTitle);
						fTitle = newFTitle;
						setFTitle();
					}
				}							
				if (fupId > 0) {
					sfup = saveScheduledFollowup();					
					scheduledCheckChanged(sfup, isChecked);
					
					mService.sendWebFollowupSync(sfup);
				}
				break;
			case DAILY:
				d = saveDailySpecial();
				dailyCheckChanged(d, isChecked);
				mService.sendWebFollowupSync(d);
				break;
			}
		}
	}
	
	/*
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// Only request code 9000 with at least one result is handled, and only the first entry is
		// read. A grant runs the save the button asked for.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if  (requestCode == 9000 && grantResults.length > 0) {
			boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

			if (permissionGranted) {

				saveClicked();
			}
		}
	}

	@Override
	public void serviceUnBound() {
	}
}
