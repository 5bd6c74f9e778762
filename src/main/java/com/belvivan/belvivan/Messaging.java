/*
 * Lets the user compose a one-time text, pick a contact group (optionally narrowed by area code),
 * choose a send rate, and start a bulk send that the bound CoreService carries out. Progress
 * appears in a modal BlastDialog, which the receiver and the static helpers update. Send requests
 * can also arrive as JSON in the "Blast" intent extra. These are queued in gcmBlastlist and
 * started one at a time by loadAndCheckState, which runs once the service binds and posts itself
 * again after five seconds while requests wait. CustomerUpdate rebuilds the parallel lists
 * grouping and groupList, and selected indexes both. When a run finishes, its result and any
 * pending server acknowledgement are handled.
 */
package com.belvivan.belvivan;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvevo.api.GcmStatus;
import com.belvivan.R;
import com.belvivan.belvivan.adapters.LegacyTemplateAdapter;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.Template;
import com.belvivan.belvivan.data.TemplateUtil;
import com.belvivan.belvivan.handlers.GCMACKHandler;
import com.belvivan.belvivan.scrub.ScrubUtil;
import com.belvivan.belvivan.sms.SmsAppScanner;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.BlastData;
import com.belvivan.belvivan.util.Counts;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.LimitHelper;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.Convert;
import com.belvivan.framework.DropDown;
import com.belvivan.framework.ThreadTimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Messaging extends BaseForm {
	/**
	 * Intent extra holding a group name to preselect. It is read both at creation and in
	 * onNewIntent.
	 */
	public static final String SEND_TO = "GroupToSendTo";
	/**
	 * Preference keys for the draft message and group, written by saveOneTimeTempData and read
	 * back in the idle branch of loadAndCheckState.
	 */
	private static final String SAVED_MSG = "SavedOneTimeMessage";
	private static final String SAVED_GROUP = "SavedOneTimeGroup";
	 private DropDown groupSelector;	                     
	 private TextView sendRate;
	private EditText body;

	private LimitHelper lHelper;       
	private CheckBox checkBox;
	private FrameLayout dropContainer;
	/**
	 * While true, the next opening of the template tab rebuilds its adapter. It is set again
	 * whenever sendMsg or a queued request adds a new template.
	 */
	private boolean firstLoad = true;	
	/**
	 * Set by resumeBlastClicked so that sendMsg skips the clear-old-data prompt;
	 * showSendBlastResult resets it.
	 */
	private boolean resuming = false;
	/**
	 * Set by setSelector just before a programmatic setSelection, so that the dropdown listener
	 * skips groupSelected for that one event.
	 */
	private boolean manualSelect;
	/**
	 * Becomes true only when the user accepts the speed warning in showSendLimitWarning; after
	 * that checkCurrentRate no longer shows it.
	 */
	private boolean displayedWarning;
	private Prefs prefs;
	private TextView countLabel;
	private Button resumeBlast;
	 private Button add;
	/**
	 * Alternates in the idle branch of loadAndCheckState. When true, the call schedules a retry
	 * five seconds later and flips it to false. The next call then does the real work and sets it
	 * back to true.
	 */
	boolean forceWait = true;
	
	SharedPreferences sPrefs;
	private Button newTemplate;
	private Button send, save, clear;
	private Button tabAdvanced, tabMsg, tabTmplt;
	private ListView templateList;
	private Button helpButton;
	/**
	 * The queued request being started now. It is taken from the head of gcmBlastlist and cleared
	 * by startGCMBlast once the service has it.
	 */
	private BlastData bData = null;
	/**
	 * First-in, first-out queue of pending JSON requests, created lazily. Entries that
	 * BlastData.equal matches against an existing one are not added.
	 */
	private List<BlastData> gcmBlastlist = null;
	private IntentFilter onetimeFilter;
	private OneTimeReceiver onetimeUpdates;
	/**
	 * grouping and groupList have the same order and length, so one index into either refers to
	 * the same group.
	 */
	private ArrayList<Group> grouping;
	private String sendToGroup;
	private ArrayList<Template> savedMessages;
	private LegacyTemplateAdapter tAdapter;
	private LinearLayout msgTabContainer, advancedTabContainer, tmpltTabContainer;
	private EditText areaCodeBox;
	private View advScroll;
	private boolean byAreaCode;
	private String areaCode;
	/**
	 * Index into SBTConstants.SEND_RATES, whose entries are millisecond intervals between
	 * messages; the per-hour figure shown is 3600000 divided by the interval. Example: an interval
	 * of 1200 shows 3000/hour.
	 */
	private int curRate = 3;
	private String sharedText;
	private static final int ONE_HOUR = 1000 * 60 * 60;
	private static final String NOTES_SHOWN = "InfoNotesShown";
	private static final String APPS_SCANNED = "BlockingAppsScanned";
	private ImageButton areaCodeHelp;
	/**
	 * Index of the chosen group in grouping and groupList, or -1 when none is chosen, in which
	 * case getCheckedGroups returns an empty string.
	 */
	private int selected = -1;
	private ArrayList<String> groupList;
	/**
	 * Static so that the static update helpers can reach it. Several paths create a new instance
	 * when it is null or not showing.
	 */
	public static BlastDialog blastDialog;
	/**
	 * Status text accumulated from finished runs until the summary dialog shows it.
	 */
	private String result = "";
	/**
	 * totalAdded counts queued requests that were accepted, and totalFinished counts finished runs
	 * while requests are pending. The summary appears when the two are equal and the queue is
	 * empty.
	 */
	private int totalAdded = 0;
	private int totalFinished = 0;
	/**
	 * Acknowledgement id of the queued request now running. A value above zero makes the finish
	 * handler report COMPLETED to the server.
	 */
	long ackId = 0;

	/**
	 * Builds the screen, reads the intent extras and registers the progress receiver. Work that
	 * needs the service is left to serviceBound, apart from the delayed test-group update.
	 */
	@Override
	protected void $define() {
		setContentView(R.layout.messaging);
		prefs = new Prefs(this);
		getUI();
		setSeekbar();
		setTitle("Send Messages");
		// The runnable only closes the progress dialog if it is showing. When it runs is decided
		// by the base class.
		setOneTimeLimitEnd(new Runnable(){

			@Override
			public void run() {
				if(blastDialog != null && blastDialog.isShowing()){
					blastDialog.dismiss();
				}
			}
			
		});
		
		Intent intent = getIntent();
		if (intent.hasExtra("OtherAppShareText")) {
			sharedText = intent.getStringExtra("OtherAppShareText");
		}
		
		if(intent.hasExtra(SEND_TO)){
			HomeScreen.openScreen = false;
			sendToGroup = intent.getStringExtra(SEND_TO);
			// The full service update runs two seconds later on a separate thread, and the null
			// check skips it if the service has not bound by then.
			if (sendToGroup.contains("Test Group")) {
				ThreadTimer.runOneTimeThreadAfter(new Runnable() {
					public void run() {
						if(mService != null) {
							mService.ForceFullUpdateNoThread();
						}
					}
				}, 2000);
			}
		}

		if (intent.hasExtra("Blast")) {
			String beforeParse = intent.getStringExtra("Blast");
			// All four string keys are required: a missing one throws JSONException, and the
			// request is then not queued. ack_id is optional and defaults to 0, which means no
			// acknowledgement is sent.
			try {
				JSONObject json = new JSONObject(beforeParse);
				String blastMessage = json.getString("BlastMessage");
				String blastSpeedCode = json.getString("BlastSpeed");
				String blastGroup = json.getString("BlastGroup");
				String blastAreaCode = json.getString("BlastAreaCode");
				if(gcmBlastlist == null) {
					gcmBlastlist = new ArrayList<BlastData>();
				}
				
				// The duplicate check and the insert happen under the list's lock, so totalAdded
				// only counts requests that were actually queued. bData is still set even when the
				// request was a duplicate.
				synchronized (gcmBlastlist) {
					bData = new BlastData(blastMessage, blastGroup, blastAreaCode, blastSpeedCode, json.optLong("ack_id", 0));
					if(!this.isInBlastList(bData)) {
						gcmBlastlist.add(bData);
						totalAdded++;
					}
				}
				
				
			} catch (JSONException e) {
			}
		}
		onetimeFilter = new IntentFilter("com.melvevo.telrara.action.onetime_update");
		onetimeUpdates = new OneTimeReceiver();
		// From API 33 a runtime receiver has to declare whether it is exported. NOT_EXPORTED
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			this.registerReceiver(onetimeUpdates, onetimeFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(onetimeUpdates, onetimeFilter);
		}
	}
	
	/**
	 * Linear scan using BlastData.equal; returns false while the queue does not exist yet.
	 */
	private boolean isInBlastList(BlastData bd) {
		if(gcmBlastlist != null) {
			for(BlastData bData : gcmBlastlist) {
				if(bData.equal(bd)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The slider has one step per entry in SEND_RATES, and its starting position is curRate.
	 */
	private void setSeekbar() {
		send_rate_seekbar.setMax(SBTConstants.SEND_RATES.length - 1);
		send_rate_seekbar.setProgress(curRate);
	}

	/**
	 * Parses the same extras as $define, but calls loadAndCheckState at once so a newly arrived
	 * request is handled without waiting for a rebind. Unlike $define, it does not clear
	 * HomeScreen.openScreen or schedule the test-group update.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
			if (intent.hasExtra("OtherAppShareText")) {
				sharedText = intent.getStringExtra("OtherAppShareText");
			}
			if(intent.hasExtra(SEND_TO)){
				sendToGroup = intent.getStringExtra(SEND_TO);
			}
			if (intent.hasExtra("Blast")) {
				String beforeParse = intent.getStringExtra("Blast");
				try {
					JSONObject json = new JSONObject(beforeParse);
					String blastMessage = json.getString("BlastMessage");
					String blastSpeedCode = json.getString("BlastSpeed");
					String blastGroup = json.getString("BlastGroup");
					String blastAreaCode = json.getString("BlastAreaCode");
					bData = new BlastData(blastMessage, blastGroup, blastAreaCode,blastSpeedCode, json.optLong("ack_id", 0));
					if(gcmBlastlist == null) {
						gcmBlastlist = new ArrayList<BlastData>();
					}
					synchronized (gcmBlastlist) {
						if(!this.isInBlastList(bData)) {
							gcmBlastlist.add(bData);
							totalAdded++;
						}
					}
					
					loadAndCheckState();
				} catch (JSONException e) {
				}
			}
	}

	private void saveClicked(boolean alert) {
		//1 refresh groups
		if(grouping == null && mService != null){
			CustomerUpdate(mService.GetCounts());
		}
		saveOneTimeTempData(getCheckedGroups(), body.getText().toString().trim());
		if(alert){
			BizNote.ShowAlert(this, "One time send info saved.");
		}


	}

	/**
	 * Stores the group name (empty when none is selected) and the trimmed message.
	 */
	private void saveOneTimeTempData(String group, String msg){
		Prefs prefs = new Prefs(this);
		if(grouping == null && mService != null){
			CustomerUpdate(mService.GetCounts());
		}
		prefs.StoreString(SAVED_GROUP, group);
		prefs.StoreString(SAVED_MSG, msg.trim());
	}
	/**
	 * Remembers the group in sendToGroup so that loadAndCheckState can reselect it on return, then
	 * opens the group editor with its add-contacts dialog already open.
	 */
	private void addClicked() {
		//1 refresh groups
		if(grouping == null){
			CustomerUpdate(mService.GetCounts());
		}
		String group = getCheckedGroups();
		sendToGroup = group;
		//4 launch contact group editor
		Intent contactsEditor = new Intent(this, ContactGroupEditor.class);
		contactsEditor.putExtra("ContactGroupName", group);
		contactsEditor.putExtra("OpenAddContactsDialog", true);
		startActivity(contactsEditor);
	}

	@Override
	public void screenInitialized() {
	}

	/**
	 * The service is needed for all state loading, so this callback is where the screen first
	 * fills in after onResume binds.
	 */
	@Override
	public void serviceBound() {
		loadAndCheckState();
	}
	
	/**
	 * LimitHelper gets to handle every result first. Request code 2719 is the scrub result screen
	 * started from sendClicked; an OK result sends the current message.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(lHelper != null) {
			lHelper.onActivityResult(requestCode, resultCode, data);
		}
		if(requestCode == 2719 && resultCode == RESULT_OK) {
			sendMsg(body.getText().toString().trim());
		}
	}

	/**
	 * Puts the service's saved text and group back on screen, then sends through the usual checks.
	 * Setting resuming stops sendMsg from asking whether to clear the same data it is about to
	 * resume.
	 */
	private void resumeBlastClicked() {
		ViewUtil.hideView(resumeBlast);
		String msg = mService.OneTimeText();
		body.setText(msg);
		Counts couts = mService.GetCounts();
		CustomerUpdate(couts);
		selected = getGroupIndex(mService.getOneTimeGroups());
		groupSelector.setSelection(groupList.get(selected));
		resuming = true;
		sendClicked();
	}
	
	

	private void areaCodeHelpClicked() {
		new BizNote(this).ShowDialog(getString(R.string.areaCodeHelpText), "Narrow by Area Code",
				null, new String[]{"Okay"});
		
	}

	/**
	 * Opens a dialog for a new template. Text under three characters shows an alert and reopens
	 * the dialog with the trimmed text, posted so that it opens after the current one closes.
	 * Otherwise the template is saved to the database and put at the top of the list.
	 */
	private void newTemplateClicked(final String inputText) {

		//save it, get the id
		//add it to templates
		final BizDialog.Builder popup = new BizDialog.Builder(this);
		popup.setTitle("New Template Message");
		
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundResource(R.drawable.edittext_frame_background);
		final EditText nameEdit = new EditText(this);
		nameEdit.setTextColor(getResources().getColor(R.color.edit_text_colors));
		nameEdit.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
		FrameLayout.LayoutParams itemPr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		nameEdit.setSingleLine(false);
		nameEdit.setLayoutParams(itemPr);
		nameEdit.setHint("Enter your message.  Messages over 160 characters will be sent as multiple texts.");
		if(inputText != null){
			nameEdit.setText(inputText);
		}
		layout.addView(nameEdit);
		
		popup.setContentView(layout);
		popup.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String msg = nameEdit.getText().toString().trim();
				if(msg.length() < 3){
					BizNote.ShowAlert(Messaging.this, "Message must be at least 3 characters!!");
					post(new Runnable(){
						@Override
						public void run() {
							newTemplateClicked(msg);
						}
					});
				}else{
					Template tmp = TemplateUtil.getInstance().addAndGetNewTemplate(mService.getMainDb(), msg);
					savedMessages.add(0 ,tmp);
					tAdapter.notifyDataSetChanged();
				}
			}
		});

		popup.setNegativeButton("Cancel", null);
		popup.show();
	}
	
	/**
	 * Returns a warning prefix, or an empty string when none applies. Over 160 characters means
	 * multiple texts. Over 70 characters with a character that fails Util.isSingleBitCheck gives
	 * the second warning. Example: a 100-character message with such a character gets the second
	 * warning, while a plain 100-character one gets nothing.
	 */
	private String showMultipleTextWarning(String msg) {
		
		if(msg.length() > 160){
			//show warning
			return "This message is over 160 characters and will be sent as multiple texts.";
		}else if(msg.length() > 70 && !Util.isSingleBitCheck(msg)){
			//show warning about special characters
			return "This message contains a special character which decreases the max charater limit to 70. This message will get split into multiple texts.";
		}

		return "";
	}

	/**
	 * Resets the message and the dropdown to their first-use state. The dropdown stays unclickable
	 * until a tap on its container loads the groups, after which that one-shot listener removes
	 * itself, just as in getUI.
	 */
	private void clearClicked() {
		body.setText("");
		ArrayList<String> selectGroup = new ArrayList<String>();
		selectGroup.add("Press to select group");
		groupSelector.Elements(selectGroup);
		groupSelector.getView().setClickable(false);
		dropContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				checkService();
				Counts counts = mService.GetCounts();
				CustomerUpdate(counts);
				groupSelector.getView().setClickable(true);
				dropContainer.setOnClickListener(null);
				groupSelector.PerformClick();
			}
		});
		if(mService.hasOldOneTimeData()) {
			ViewUtil.showView(resumeBlast);
		}
		selected = -1;
	}

	/**
	 * Runs the checks before sending, in this order: texting is allowed, groups are loaded, the
	 * message is at least three characters, the test group exists, and the group's landline scrub
	 * is current. Whenever the scrub warning appears, the user either views the scrub results,
	 * which come back through onActivityResult, or sends anyway.
	 */
	@SuppressLint("SimpleDateFormat")
	private void sendClicked() {
		if(Util.canText(mService, new Prefs(this),this)) { 
			final String msg = body.getText().toString().trim();
			if (grouping != null) {
				if (msg.length() < 3) {
					BizNote.ShowAlert(this, "Please enter a message at least 3 characters long.");
				} else {
					final String checkedGroups = getCheckedGroups();
					
					// The test group is created in the database on demand and the service counts
					// are refreshed, so that getContactGroup can find it.
					if("Test Group".equals(checkedGroups)) {
						if (!DBUtil.getInstance().groupExists(mService.getMainDb(), checkedGroups)) {
							GroupUtil.addTestGroup(mService.getMainDb(), getResources());
							mService.ForceFullUpdateNoThread();
						}
					}
					
					ContactGroup g = GroupUtil.getInstance().getContactGroup(mService.getMainDb(), checkedGroups);
					
					// A group that has never been scrubbed always gets the warning, and this
					// method returns without sending.
					if (Util.isEmpty(g.getScrubInfo())) {
						final long[] groups = new long[1];
						groups[0] = g.getId();
						
						ScrubUtil.getInstance().showLandlineScrubWarning(mService, 
								this, groups, new Runnable() {
							@Override
							public void run() {
								//present scrub result screen
								Intent toScrubList = new Intent(Messaging.this, ScrubResultScreen.class);
								toScrubList.putExtra("ContactGroupID", groups[0]);
								startActivityForResult(toScrubList, 2719);
							}
						}, new Runnable() {
							@Override
							public void run() {
									sendMsg(msg);
							}
						});
						
						return;
					}
					
					// Scrub info has three colon-separated fields, the third being a yyyyMMdd
					// date. The age in whole days is the millisecond difference divided by
					// 86400000.
					String temp[] = g.getScrubInfo().split(":");
					
					if (temp.length == 3) {
						Date scrubDate;
						try {
							String scrubDateString = temp[2];
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
							scrubDate = sdf.parse(scrubDateString);
							
							Date cDate = new Date();
							
							long diff = (cDate.getTime() - scrubDate.getTime()) / (1000 * 60 * 60 * 24);
							
							// Warns when both of the first two fields are "false", or when the
							// scrub is more than 30 days old and the second field is "false".
							// Example: "true:false:" with a date 45 days back gives 45 > 30, so
							// the warning shows.
							if (("false".equalsIgnoreCase(temp[0]) && "false".equalsIgnoreCase(temp[1])) ||
									((diff > 30) && "false".equalsIgnoreCase(temp[1])) ) {
								long[] groups = new long[1];
								groups[0] = g.getId();
								
								ScrubUtil.getInstance().showLandlineScrubWarning(mService, 
										this, groups, new Runnable() {

									@Override
									public void run() {
										//present scrub result screen
										Intent toScrubList = new Intent(Messaging.this, ScrubResultScreen.class);
										toScrubList.putExtra("ContactGroupID", groups[0]);
										startActivityForResult(toScrubList, 2719);
									}
								}, new Runnable() {

									@Override
									public void run() {
											sendMsg(msg);
									}
								});
								
								return;
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					sendMsg(msg);
				}
			} else {
				// Duration 1 is Toast.LENGTH_LONG.
				Toast.makeText(this, "Please select a group.", 1).show();
			}
		} else {
			ViewUtil.showNoSMSDialog(mService, this);
		}
	}

	/**
	 * Saves the text as a template if it is new. If the service holds unfinished data and this is
	 * not a resume, it asks about that data instead and the new send does not start here.
	 * Otherwise it asks for confirmation, and "Yes" posts startBlast.
	 */
	private void sendMsg(final String msg) {
		if(!hasTemplate(msg)){
			Template tmp = TemplateUtil.getInstance().addAndGetNewTemplate(mService.getMainDb(), msg);
			savedMessages.add(tmp);
			firstLoad = true;
		}
		String multiLine = showMultipleTextWarning(msg);
		if(mService.hasOldOneTimeData() && !resuming){
			askToClearOneTimeData();
			return;
		}
		BizNote note = new BizNote(this);
		note.ShowDialog(multiLine + "Are you sure you want to start sending messages now?", "Are you sure?", new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String btnName) {
				if(btnName.equals("Yes")){
					post(new Runnable(){
						@Override
						public void run() {
							startBlast(msg);
						}
					});
					
				}
			}
		}, new String[]{"Yes", "No"});

	}

	/**
	 * Shows the progress dialog, records the start time that the elapsed-time display measures
	 * from, and saves the draft. Text, groups and area code are all handed to the service before
	 * SetOneTimeList and InitiateBlast are called.
	 */
	private void startBlast(String message) {
		blastDialog = new BlastDialog(this);
		blastDialog.show();
		SBTConstants.ONE_TIME_START_TIME = System.currentTimeMillis();
		String groups = getCheckedGroups();
		saveOneTimeTempData(groups, message);

		mService.OneTimeText(message);
		mService.resetCountDown();
		mService.setOneTimeGroups(groups);
		mService.setOneTimeAreaCode(areaCode);
		mService.SetOneTimeList();
		mService.InitiateBlast(this);
		mService.getOneTimeTotalCount();
		mService.updateNotificationText("One Time Blast running.");
	}
	
	/**
	 * Starts a queued request with the same service calls as startBlast, but with the request's
	 * values. A dialog is shown only if the screen is visible, and it replaces any earlier one.
	 * Clearing bData at the end lets the next loadAndCheckState take the next queued request.
	 */
	private void startGCMBlast() {
		if (this.isShowing()) {
			if (blastDialog != null && blastDialog.isShowing()) {
				blastDialog.dismiss();
			}
			blastDialog = new BlastDialog(this);
			blastDialog.show();
		} 
		
		SBTConstants.ONE_TIME_START_TIME = System.currentTimeMillis();
		String groups = this.bData.getGroupName();

		mService.OneTimeText(this.bData.getMessage());
		mService.resetCountDown();
		mService.setOneTimeGroups(groups);
		this.areaCode = this.bData.getAreaCode();
		mService.setOneTimeAreaCode(areaCode);
		mService.SetOneTimeList();
		mService.InitiateBlast(this);
		mService.getOneTimeTotalCount();
		mService.updateNotificationText("One Time Blast running.");
		bData = null;
	}

	/**
	 * "Continue" restarts with the text the service kept, or clears the old data and reports an
	 * error when that text is empty. "Clear Old" empties the list and then starts with the text in
	 * the message box.
	 */
	private void askToClearOneTimeData() {
		BizNote note = new BizNote(this);
		note.ShowDialog("There is data in the one time database waiting to be processed. "
				+ "Would you like to clear this old data now, or continue processing the last one time blast?", 
				"Clear One Time Data?", new BizNote.NoteButtonListener(){
			@Override
			public void buttonClicked(String btnName) {
				if(btnName.equals("Continue")){
					String msg = mService.OneTimeText();
					if(msg != null && msg.length() > 0){
						body.setText(msg);
						startBlast(msg);
					}else{
						mService.clearOneTimeList();
						new BizNote(Messaging.this).ShowDialog("There was a problem when the last blast was saved. Old data has been cleared.", 
								"One Time Error", null, new String[]{"OK"});
					}
				}else if(btnName.equals("Clear Old")){
					checkService();
					if(resumeBlast.getVisibility() == View.VISIBLE){
						ViewUtil.hideView(resumeBlast);
					}
					mService.clearOneTimeList();
					mService.OneTimeText(body.getText().toString());
					startBlast(mService.OneTimeText());
				}
			}

		}, new String[]{"Continue", "Clear Old"});

	}

	/**
	 * Returns the index of the first display entry containing the name, or 0 when none does. The
	 * match is on a substring: "Group" matches "Group A (3)" first if that entry comes earlier.
	 */
	private int getGroupIndex(String oneTimeGroups) {
		int ind = 0;
		int size = groupList.size();
		for(int i = 0; i < size; i++){
			if(groupList.get(i).contains(oneTimeGroups)){
				ind = i;
				break;
			}
		}
		return ind;
	}

	/**
	 * The "All Contacts" entry is passed on as "New Contacts". Every other entry passes its own
	 * name, and no selection gives an empty string.
	 */
	private String getCheckedGroups() {
		String grpName = "";
		if(selected != -1){
			if (grouping.get(selected).name.equals("All Contacts"))
				grpName = "New Contacts";
			else
				grpName = grouping.get(selected).name;
				
		}
		return grpName;
	}
	

	/**
	 * The template adapter is built only on the first opening, or after firstLoad has been set
	 * again.
	 */
	private void templateTabClicked() {
		if(firstLoad){
			fillTemplateArea();
			firstLoad = false;
		}
		ViewUtil.hideView(msgTabContainer);
		ViewUtil.hideView(advancedTabContainer);
		ViewUtil.showView(tmpltTabContainer);
		ViewUtil.hideView(advScroll);
		tabTmplt.setBackgroundResource(R.drawable.selectedtab);
		tabTmplt.setTextColor(Color.BLACK);
		tabMsg.setBackgroundResource(R.drawable.notselectedtab);
		tabMsg.setTextColor(Color.WHITE);
		tabAdvanced.setBackgroundResource(R.drawable.notselectedtab);
		tabAdvanced.setTextColor(Color.WHITE);
	}

	
	private void speedTabClicked() {
		
		ViewUtil.hideView(msgTabContainer);
		ViewUtil.hideView(tmpltTabContainer);
		ViewUtil.showView(advancedTabContainer);
		ViewUtil.showView(advScroll);
		tabAdvanced.setBackgroundResource(R.drawable.selectedtab);
		tabAdvanced.setTextColor(Color.BLACK);
		tabMsg.setBackgroundResource(R.drawable.notselectedtab);
		tabMsg.setTextColor(Color.WHITE);
		tabTmplt.setBackgroundResource(R.drawable.notselectedtab);
		tabTmplt.setTextColor(Color.WHITE);
	}

	/**
	 * Each time the message tab opens, the group list and its counts are rebuilt from the service.
	 */
	private void msgTabClicked() {
		CustomerUpdate(mService.GetCounts());
		ViewUtil.hideView(advancedTabContainer);
		ViewUtil.hideView(tmpltTabContainer);
		ViewUtil.showView(msgTabContainer);
		ViewUtil.hideView(advScroll);
		tabMsg.setBackgroundResource(R.drawable.selectedtab);
		tabMsg.setTextColor(Color.BLACK);
		tabAdvanced.setBackgroundResource(R.drawable.notselectedtab);
		tabAdvanced.setTextColor(Color.WHITE);
		tabTmplt.setBackgroundResource(R.drawable.notselectedtab);
		tabTmplt.setTextColor(Color.WHITE);
	}

	/**
	 * Non-cancelable progress dialog with a status message, pause/resume, cancel,
	 * run-in-background and a speed slider of its own. The view is built once in the constructor;
	 * the static helpers in the outer class set its text.
	 */
	public class BlastDialog {
		private BizDialog dialog;
		private boolean paused;
		private TextView message;
		private Button pauseResume;
		private SeekBar speed;
		private Button background;
		public BlastDialog(Context context) {
			buildDialog(context);
		}
		
		public void show() {
			dialog.show();
		}
		
		public void dismiss() {
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		public boolean isPaused() {
			return paused;
		}
		
		/**
		 * Pausing stops the service timer and changes the button labels. If the service is not
		 * bound it is rebound first, and the pause is applied once it is. The flag itself is
		 * updated straight away in both cases.
		 */
		public void setPaused(boolean paused) {
			if(paused) {
				checkService();
				if(mService != null) {
					setPausedFromDialogSlider();
				} else {
					rebindService(new Runnable() {

						@Override
						public void run() {
							setPausedFromDialogSlider();
						}
					});
				}
			} else {
				pauseResume.setText("Pause");
				background.setText("Run In Background");
			}
			this.paused = paused;
		}
		
		/**
		 * Returns an empty string when the view has not been built.
		 */
		public String getMessage() {
			if(dialog != null && message != null) {
				return message.getText().toString().trim();
			}
			
			return "";
		}
		
		public void setMessage(String msg) {
			if(dialog != null && message != null) {
				message.setText(msg);
			}
		}

		public void setSpeedPosition(int position) {
			if(speed != null){
				speed.setProgress(position);
			}
		}

		public boolean isShowing() {
			if(dialog != null) {
				return dialog.isShowing();
			}
			
			return false;
		}
		
		/**
		 * The Run In Background button only closes the dialog, so sending goes on. The cancel
		 * button stops the timer, clears the notification text and empties the service's list.
		 */
		private void buildDialog(final Context context) {
			BizDialog.Builder b = new BizDialog.Builder(context);
			b.setLayoutId(R.layout.blank_dialog);
			
			View v = inflateLayout(R.layout.blast_dialog);
			b.setProgress(true);
			message = (TextView) v.findViewById(R.id.message);
			message.setText("Waiting for one time update...");
			background = (Button) v.findViewById(R.id.runInBackground);
			background.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			b.setCancelable(false);
			Button cancel = (Button) v.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					mService.updateNotificationText("");
					mService.EnableOneTimeTimer(false);
					mService.clearOneTimeList();
					BizNote.ShowAlert(Messaging.this, "One time blast canceled.");
				}
			});
			
			pauseResume = (Button) v.findViewById(R.id.pause);
			// When not paused, this closes the dialog and stops the timer. When paused, it
			// restarts the timer and puts back the normal labels.
			pauseResume.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!paused) { //pause
						dialog.dismiss();
						mService.updateNotificationText("");
						mService.EnableOneTimeTimer(false);
						BizNote.ShowAlert(Messaging.this, "One time blast paused.");
					} else { //resume
						mService.EnableOneTimeTimer(true);
						paused = false;
						pauseResume.setText("Pause");
						background.setText("Run In Background");
					}
				}
			});
			
			final TextView tvBlast = (TextView) v.findViewById(R.id.sendSpeed);
			// The label is computed the same way as on the main screen: 3600000 divided by the
			// interval for the current index.
			tvBlast.setText(3600000/SBTConstants.SEND_RATES[curRate]+"/hour");
			
			speed = (SeekBar) v.findViewById(R.id.speed);
			speed.setMax(SBTConstants.SEND_RATES.length - 1);
			speed.setProgress(curRate);
			speed.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
			
			speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				// If the chosen rate per hour is above Util.getMaxPerHour, the send is paused, the
				// slider moves back to the fastest allowed index, and an upgrade prompt appears.
				// Example: an interval of 1000 gives 3600/hour, which is clamped if the maximum is
				// 1800. Otherwise the usual rate checks apply, and the counts are refreshed when
				// the send is not paused.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if((3600000/SBTConstants.SEND_RATES[curRate]) > Util.getMaxPerHour(mService)){
						blastDialog.setPaused(true);
						curRate = Util.getMaxPerHourIndex(Util.getMaxPerHour(mService));
						mService.oneTimeTimerInterval(SBTConstants.SEND_RATES[curRate]);
						speed.setProgress(curRate);
						new BizNote(context).ShowDialog(getString(R.string.warningSliderLimitedReach), getString(R.string.warningSliderLimitedReachTitle), new BizNote.NoteButtonListener() {
							
							@Override
							public void buttonClicked(String btnName) {
								
								if(btnName.equals("Upgrade")){
									Intent account = new Intent(context, LicenseScreen.class);
									account.putExtra("RequestUpgrade", true);
									context.startActivity(account);
									NotificationManager nm = (NotificationManager) 
						        			context.getSystemService(Context.NOTIFICATION_SERVICE);
				        				// Upgrade opens the license screen with an upgrade request
				        				// and cancels the notification with id 0.
				        				nm.cancel(0);
								}else if(btnName.equals("Nevermind")){
									updateSendRateLabel(true);
								}

							}
						}, new String[]{"Upgrade","Nevermind"});
					} else {
						checkCurrentRate(isFixed(), true, true);
						if(!paused) {
							oneTimeSliderUpdated();
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// curRate follows the slider while it is being dragged, so the limit check on
					// release sees the final position.
					curRate = progress;
					tvBlast.setText(3600000/SBTConstants.SEND_RATES[curRate]+"/hour");
				}
			});
			b.setContentView(v);
			dialog = b.create();
		}
		
		/**
		 * Stops the timer and changes the labels. If the dialog view was never built, it is built
		 * using the service as context. The status message changes 100 ms later.
		 */
		private void setPausedFromDialogSlider() {
			mService.EnableOneTimeTimer(false);
			if(pauseResume == null) {
				buildDialog(mService);
			}
			pauseResume.setText("Resume");
			background.setText("Close This Dialog");
			getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					message.setText("One time send has been paused. Press Resume to continue sending.");
				}
			}, 100);
		}
	}

	/**
	 * Looks up the selection's display string in groupList and stores the matching group name. The
	 * resume button hides because a new group replaces the old send.
	 */
	private void groupSelected() {
		if(resumeBlast.getVisibility() == View.VISIBLE){
			ViewUtil.hideView(resumeBlast);
		}
		selected = groupList.indexOf(groupSelector.getCurrentSelection());
		sendToGroup = grouping.get(selected).getName();
	}
	
	/**
	 * Finds and wires every widget. The dropdown starts with one prompt entry and loads real
	 * groups only on the first tap, because the counts come from the service.
	 */
	private void getUI() {
		groupSelector = new DropDown(this, R.id.msgGroupSelector);
		ArrayList<String> selectGroup = new ArrayList<String>();
		selectGroup.add("Press to select group");
		groupSelector.Elements(selectGroup);
		groupSelector.SelectorLayout(R.layout.dropdown_button,
				android.R.id.text1, R.layout.dropdown_layout);
		groupSelector.setDropDownListener(new DropDown.DropDownItemSelectedListener() {
			@Override
			public void itemSelected(Object selectedText, int position) {
				// Selections made by setSelector are skipped once, so that only real user choices
				// call groupSelected.
				if(!manualSelect){
					groupSelected();
				}else{
					manualSelect = false;
				}
			}

		});

		sendRate = (TextView) findViewById(R.id.msgSpeedLabel);
		body = (EditText) findViewById(R.id.msgMessageBox);
		// Tapping the message box opens the full text editor. The returned text is saved as a
		// draft without an alert.
		body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTextEditor(body.getText().toString(), null, new SkeletonForm.OnTextReturned() {
					@Override
					public void onTextReturned(String newText) {
						body.setText(newText);
						saveClicked(false);
					}
				}, true);
			}
		});
		
		countLabel = (TextView) findViewById(R.id.countLabel);
		body.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int len = s.length();
				countLabel.setText(String.valueOf(len));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		dropContainer = (FrameLayout) findViewById(R.id.msgDropContainer);
		dropContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				checkService();
				Counts counts = mService.GetCounts();
				CustomerUpdate(counts);
				
				groupSelector.getView().setClickable(true);
				dropContainer.setOnClickListener(null);
				groupSelector.PerformClick();
			}
		});
		
		areaCodeBox = (EditText) findViewById(R.id.msgAreaCodeBox);
		// Only the first three characters count, so "8015" becomes "801". Any text turns area-code
		// filtering on, and it takes effect at the next CustomerUpdate.
		areaCodeBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() > 3) {
					s = s.subSequence(0, 3);
				}
				
				if(s.length() > 0) {
					byAreaCode = true;
					areaCode = s.toString();
				} else {
					byAreaCode = false;
					areaCode = "";
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		
		sPrefs = getSharedPreferences("AB_Prefs", MODE_PRIVATE);
		
		checkBox = (CheckBox) findViewById(R.id.onetime_inbox_checkbox);
		// Below API 19 the inbox checkbox shows its saved state; on newer versions its titles are
		// hidden.
		if (android.os.Build.VERSION.SDK_INT < 19) {
			checkBox.setVisibility(View.VISIBLE);
			boolean post = getSharedPreferences("AB_Prefs", MODE_PRIVATE).getBoolean(getString(R.string.key_post_sms_onetime), false);
			checkBox.setChecked(post);
			checkBox.setEnabled(true);
		}
		else 
		{
			View subTitle = findViewById(R.id.sub_title_send_to_inbox);
			View title = findViewById(R.id.title_send_to_inbox);
			subTitle.setVisibility(View.INVISIBLE);
			subTitle.setVisibility(View.GONE);
			title.setVisibility(View.INVISIBLE);
			title.setVisibility(View.GONE);

		}
		
		// Every change is written to the "AB_Prefs" preferences right away.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(checkBox.isChecked()){
					checkBox.setChecked(true);
					sPrefs.edit().putBoolean(getString(R.string.key_post_sms_onetime), checkBox.isChecked()).commit();
				}else{
					checkBox.setChecked(false);
					sPrefs.edit().putBoolean(getString(R.string.key_post_sms_onetime), checkBox.isChecked()).commit();
				}
				
			}
		});
		helpButton = (Button) findViewById(R.id.help);
		helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpClicked();
			}
		});

		send = (Button) findViewById(R.id.msgSend);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendClicked();
			}
		});

		save = (Button) findViewById(R.id.msgSave);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveClicked(true);
			}
		});

		add = (Button) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addClicked();
			}
		});

		clear = (Button) findViewById(R.id.msgClear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearClicked();
			}
		});

		tabMsg = (Button) findViewById(R.id.msgTabMsg);
		tabMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msgTabClicked();
			}
		});

		tabAdvanced = (Button) findViewById(R.id.msgTabAdvanced);
		tabAdvanced.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speedTabClicked();
			}
		});

		tabTmplt = (Button) findViewById(R.id.msgTabTmplt);
		tabTmplt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				templateTabClicked();
			}
		});

		areaCodeHelp = (ImageButton) findViewById(R.id.msgAreaCodeHelp);
		areaCodeHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				areaCodeHelpClicked();
			}
		});

		msgTabContainer = (LinearLayout) findViewById(R.id.messageTabContainer);
		advancedTabContainer = (LinearLayout) findViewById(R.id.advancedContainer);
		tmpltTabContainer = (LinearLayout) findViewById(R.id.templateTabContainer);
		templateList = (ListView) tmpltTabContainer.findViewById(R.id.templateList);

		// The seek bar must be assigned before setListen attaches its listener.
		send_rate_seekbar = (SeekBar) findViewById(R.id.seekbar_one);
		
		setListen();

		newTemplate = (Button) findViewById(R.id.msgAddNew);
		newTemplate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newTemplateClicked(null);
			}
		});

		resumeBlast = (Button) findViewById(R.id.resumeBlast);
		resumeBlast.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resumeBlastClicked();
			}
		});
		
		advScroll = findViewById(R.id.advScroll);
	}

	/**
	 * Works like the dialog slider: rates above the per-hour maximum are clamped, with an upgrade
	 * prompt. It pauses nothing, and other rates go through checkCurrentRate.
	 */
	private void setListen() {
		send_rate_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(((3600000/SBTConstants.SEND_RATES[seekBar.getProgress()]) > Util.getMaxPerHour(mService))){
					curRate = Util.getMaxPerHourIndex(Util.getMaxPerHour(mService));
					mService.oneTimeTimerInterval(SBTConstants.SEND_RATES[curRate]);
					send_rate_seekbar.setProgress(curRate);
					new BizNote(Messaging.this).ShowDialog(getString(R.string.warningSliderLimitedReach), getString(R.string.warningSliderLimitedReachTitle), new BizNote.NoteButtonListener(){

						@Override
						public void buttonClicked(String btnName) {

							if(btnName.equals("Upgrade")){
								Intent account = new Intent(Messaging.this, LicenseScreen.class);
								account.putExtra("RequestUpgrade", true);
								Messaging.this.startActivity(account);
								NotificationManager nm = (NotificationManager) 
					        			getSystemService(Context.NOTIFICATION_SERVICE);
			        				nm.cancel(0);
							}else if(btnName.equals("Nevermind")){
								updateSendRateLabel(true);
							}

						}
					}, new String[]{"Upgrade","Nevermind"});
				} else {
					checkCurrentRate(isFixed(), false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				curRate = progress;
				sendRate.setText(3600000/SBTConstants.SEND_RATES[curRate] + "/hour");

			}
		});
	}
	

	/**
	 * Applies the interval at index curRate. If the rate is not fixed and the interval is shorter
	 * than LimitHelper's highest interval, the send pauses and the remove-limit dialog appears. If
	 * the rate is not fixed and the interval is under 36000 ms (faster than 100/hour) with no
	 * warning seen yet, the interval is applied only after the user accepts the warning. Example:
	 * an interval of 30000 ms is 120/hour, which triggers the warning.
	 */
	protected void checkCurrentRate(boolean fixed, boolean fromDialog, boolean batteryAware) {
		checkService();
		int interval = SBTConstants.SEND_RATES[curRate];
		if (!fixed) {
			if(lHelper == null){
				lHelper = new LimitHelper(this);
			}
			if(interval < lHelper.getHighestInterval()){
				if(blastDialog != null) {
					blastDialog.setPaused(true);
				}
				mService.oneTimeTimerInterval(interval);
				updateSendRateLabel(true);
				showLimitRemoveDialog(interval);
				return;
			}
		}
		if (!fixed && interval < 36000 && !displayedWarning) {
			showSendLimitWarning(interval, true);
			return;
		}

		mService.oneTimeTimerInterval(interval);
		updateSendRateLabel(true);
	}
	
	/**
	 * The interval reaches the service only once the user presses "I Understand". The
	 * acknowledgement is also saved to the preferences.
	 */
	public void showSendLimitWarning(final int interval, boolean setSpeed) {
		if(setSpeed && blastDialog != null) {
			blastDialog.setPaused(true);
		}
		BizDialog.Builder dialogBuilder = new BizDialog.Builder(Messaging.this);
		dialogBuilder.setTitle("WARNING!!")
		.setMessage(getString(R.string.speedWarningText))
		.setPositiveButton("I Understand", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				displayedWarning = true;
				prefs.StoreBoolean("DisplayedSMSLimitWarning", displayedWarning);
				mService.oneTimeTimerInterval(interval);
				updateSendRateLabel(true);
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Once LimitHelper's dialog is done, its runnable shows the speed warning without pausing a
	 * second time.
	 */
	private void showLimitRemoveDialog(final int interval) {
		lHelper.showLimitRemoveDialog(new Runnable(){

			@Override
			public void run() {
				showSendLimitWarning(interval, false);
				
			}}, prefs);
		
	}

	private SeekBar send_rate_seekbar;

	/**
	 * Takes the bound service when mService has not been set or has been cleared.
	 */
	private void checkService() {
		if(mService == null) {
			mService = (CoreService) boundService;
		}
	}

	/**
	 * Rebuilds grouping, filtered by area code when a code is entered, and then the display
	 * labels. "Responded Once/Twice" names get other labels. When a group was requested and the
	 * editor holds a partial selection, every other entry shows the selection size rather than its
	 * own count: with 4 selected contacts each reads "Name (4)".
	 */
	private void CustomerUpdate(Counts counts) {
		if (byAreaCode) {
			grouping = getTwinListByAreaCode();
		} else {
			grouping = getTwinList();
		}

		groupList = new ArrayList<String>();
		int size = grouping.size();
		for(int i = 0; i < size; i++){
			if(grouping.get(i).name.equals("Responded Once")){
				groupList.add("Second Response ("+grouping.get(i).count+")");
			}else if(grouping.get(i).name.equals("Responded Twice")){
				groupList.add("Third Response ("+grouping.get(i).count+")");
			}else{
				if (sendToGroup != null && !ContactGroupEditor.allSelected && ContactGroupEditor.selectedContacts.size() > 0) {
					groupList.add(grouping.get(i).name + " (" + ContactGroupEditor.selectedContacts.size() + ")");
				}
				else {
					groupList.add(grouping.get(i).name + " ("
							+ grouping.get(i).count + ")");
				}
			}
		}

		setSelector();
		updateSendRateLabel(true);
	}
	
	

	/**
	 * Shows the service's current rate. With setSlider, the slider moves to the matching index of
	 * SEND_RATES; if no index matches, curRate is kept. Example: 1200 ms shows 3000/hour.
	 */
	private void updateSendRateLabel(boolean setSlider) {
		checkService();
		int interval = mService.oneTimeTimerInterval();
		int rateLabel = 3600000/interval;
		sendRate.setText(rateLabel+"/hour");

		if(setSlider){
			int rate = mService.oneTimeTimerInterval();
			for(int i=0; i<SBTConstants.SEND_RATES.length; i++){
				if(rate == SBTConstants.SEND_RATES[i]){
					curRate = i;
					send_rate_seekbar.setProgress(curRate);
					break;
				}
			}

			send_rate_seekbar.setProgress(curRate);
		}
	}


	/**
	 * Keeps selected between 0 and the last index, so -1 becomes 0 and picks the first entry. That
	 * is safe because grouping always has at least four entries. manualSelect stops the listener
	 * from reacting to this selection.
	 */
	private void setSelector() {

		groupSelector.Elements(groupList);
		groupSelector.SelectorLayout(R.layout.dropdown_button,
				android.R.id.text1, R.layout.dropdown_layout);
		if(selected>=groupList.size()){
			selected = groupList.size()-1;
		}
		if(selected<0){
			selected = 0;
		}
		manualSelect = true;
		groupSelector.setSelection(groupList.get(selected));
		sendToGroup = grouping.get(selected).getName();
		
	}

	/**
	 * A group's name and contact count as shown in the dropdown.
	 */
	private class Group {
		public Group(long count, String name) {
			this.count = count;
			this.name = name;
		}

		private long count;
		private String name;

		@Override
		public String toString() {
			return this.name + " (" + this.count + ")";
		}

		public String getName() {
			return this.name;
		}
	}

	/**
	 * Order is All Contacts, Second Response, Third Response, then the custom and standard reply
	 * groups. If neither list has a "Test Group", one is inserted at position 3 with a fixed
	 * count.
	 */
	private ArrayList<Group> getTwinList() {
		ArrayList<Group> gList = new ArrayList<Group>();
		checkService();
		Counts counts = mService.GetCounts();

		gList.add(new Group(counts.getAllCustomers(), "All Contacts"));
		gList.add(new Group(counts.getRespOnce(), "Second Response"));
		gList.add(new Group(counts.getRespTwice(), "Third Response"));

		TwinList<String, Long> group = null;

		group = counts.getCustomResponseList();
		boolean tf = false;
		for (int i = 0; i < group.size(); i++) {
			if ("Test Group".equals(group.getFirst(i)))
				tf = true;
			gList.add(new Group(group.getSecond(i), group.getFirst(i)));
		}

		group = counts.getStandardList();
		for (int i = 0; i < group.size(); i++) {
			if ("Test Group".equals(group.getFirst(i)))
				tf = true;
			gList.add(new Group(group.getSecond(i), group.getFirst(i)));
		}
		if (!tf)
			gList.add(3, new Group(12, "Test Group"));
		return gList;
	}
	
	/**
	 * Same order and test-group rule as getTwinList, but each size is queried with the area code.
	 * The three fixed entries are looked up by id or by name.
	 */
	private ArrayList<Group> getTwinListByAreaCode() {
		ArrayList<Group> gList = new ArrayList<Group>();
		checkService();

		GroupUtil gu = GroupUtil.getInstance();
		
		gList.add(new Group(gu.getContactGroupSize(mService.getMainDb(), DBConst.ALL_CONTACTS_GROUP_ID, areaCode), "All Contacts"));
		gList.add(new Group(gu.getContactGroupSize(mService.getMainDb(), "Second Response", areaCode), "Second Response"));
		gList.add(new Group(gu.getContactGroupSize(mService.getMainDb(), "Third Response", areaCode), "Third Response"));

		ArrayList<AutoReply> replies2 = ReplyUtil.getInstance().getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM);
		ArrayList<AutoReply> replies1 = ReplyUtil.getInstance().getAutoReplies(mService.getMainDb(), AutoReply.STANDARD);
		

		boolean tf = false;
	
		for (int i = 0; i < replies2.size(); i++) {
			String name = replies2.get(i).getName();
			if ("Test Group".equals(name))
				tf = true;
			gList.add(new Group(gu.getContactGroupSize(mService.getMainDb(), replies2.get(i).getId(), areaCode), name));
		}
		
		for (int i = 0; i < replies1.size(); i++) {
			String name = replies1.get(i).getName();
			if ("Test Group".equals(name))
				tf = true;
			gList.add(new Group(gu.getContactGroupSize(mService.getMainDb(), replies1.get(i).getId(), areaCode), name));
		}

		//enable test group
		
		if (!tf)
			gList.add(3, new Group(12, "Test Group"));
		return gList;
	}

	/**
	 * Exact, case-sensitive match against the loaded templates.
	 */
	private boolean hasTemplate(String msg) {
		int size = savedMessages.size();
		for(int i = 0; i < size; i++){
			if(savedMessages.get(i).getMessage().equals(msg)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs after binding, on new intents, and from its own delayed retries. While a send is
	 * running, it keeps the dialog showing and retries every five seconds as long as requests
	 * wait. When idle, it restores the draft, group and shared text. On the second idle call it
	 * starts the next queued request, or otherwise prepares the screen for manual use.
	 */
	private void loadAndCheckState() {
		checkService();
		mService.getDebugStatus();
		if(!mService.getMainDb().isOpen()){
			mService.getMainDb().initialize();
		}
		savedMessages = TemplateUtil.getInstance().getTemplates(mService.getMainDb());
		updateSendRateLabel(true);
		if(mService.oneTimeTimerEngaged()){
			if(blastDialog != null) {
				if(!blastDialog.isShowing()){
					// A dialog tied to an earlier screen may fail to show, so a fresh one is made.
					try{
						blastDialog.show();
					}catch(Exception e){
						blastDialog = new BlastDialog(this);
						blastDialog.show();
					}
				}
			}else{
				blastDialog = new BlastDialog(this);
				blastDialog.show();
			}
			if(gcmBlastlist != null && gcmBlastlist.size() > 0) {
				try {
					getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							loadAndCheckState();
						}
						 
					}, 5000);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			checkCurrentMsg();
		} else {
			// Text shared from another app takes priority over the saved draft and is used only
			// once.
			if(sharedText != null) {
				body.setText(sharedText);
				sharedText = null;
			}else{
				Prefs prefs = new Prefs(this);
				String msg = prefs.GetString(SAVED_MSG);
				String group = prefs.GetString(SAVED_GROUP);
				body.setText(msg);
				if(!Util.isEmpty(group)){
					sendToGroup = group;
				}
			}
			if(sendToGroup != null && !sendToGroup.equals("")){
				Counts couts = mService.GetCounts();
				CustomerUpdate(couts);
				groupSelector.setSelection(getElement(sendToGroup, groupList));
				groupSelected();
			}
			if(mService.hasOldOneTimeData()) {
				ViewUtil.showView(resumeBlast);
			}
			showInfoDialogAndScan();
			try {
				//prevent from receiving a second time
				if(this.forceWait) {
					getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mService != null || boundService != null) {
								loadAndCheckState();
							}
						}
						 
					}, 5000);
					this.forceWait = false;
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.forceWait = true;
			if(blastDialog != null && blastDialog.isShowing()) {
				blastDialog.dismiss();
			}
			
			if( this.gcmBlastlist != null && this.gcmBlastlist.size() > 0) {
				this.bData = this.gcmBlastlist.remove(0);
			} 
			if(this.bData != null) {
				if(!hasTemplate(bData.getMessage())){
					Template tmp = TemplateUtil.getInstance().addAndGetNewTemplate(mService.getMainDb(), bData.getMessage());
					savedMessages.add(tmp);
					firstLoad = true;
				}
				// The speed is an interval string; text that is not a number gives -1, which is
				// then not applied. A rate above the per-hour maximum is capped: speed "1000"
				// (3600/hour) with a maximum of 1800 becomes 2000.
				int interval = Convert.toInt(this.bData.getSpeed(), -1);
				if(((3600000/interval) > Util.getMaxPerHour(mService))){
					interval = 3600000/Util.getMaxPerHour(mService);
				}
				if(interval != -1) {
					mService.oneTimeTimerInterval(interval);
				}
				// Kept so that the finish broadcast can report this request as completed.
				this.ackId = this.bData.getAckId();
				startGCMBlast();
				return;
			} else {
				if(sharedText != null) {
					body.setText(sharedText);
					sharedText = null;
				}
				if(sendToGroup != null && !sendToGroup.equals("")){
					Counts counts = mService.GetCounts();
					CustomerUpdate(counts);
					groupSelector.setSelection(getElement(sendToGroup, groupList));
					groupSelected();
				}
				if(mService.hasOldOneTimeData()) {
					ViewUtil.showView(resumeBlast);
				}
				showInfoDialogAndScan();
			}
		}

		if(tmpltTabContainer != null && tmpltTabContainer != null){

			if(tmpltTabContainer.getVisibility() == View.VISIBLE){
				fillTemplateArea();
			}
		}
		// On API 14 and up, a fresh LimitHelper is created. When "sms_limit_checked" is set, the
		// interval becomes its highest interval.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			lHelper = new LimitHelper(this);
			if(prefs.GetBoolean("sms_limit_checked", false)){
				mService.oneTimeTimerInterval(lHelper.getHighestInterval());
				updateSendRateLabel(true);
				prefs.StoreBoolean("sms_limit_checked", true);
			}
		}
	}
	
	/**
	 * Scanning is skipped on API 19 and up, or after a scan has finished.
	 */
	private boolean appScanned(){
		return android.os.Build.VERSION.SDK_INT >= 19 || prefs.GetBoolean(APPS_SCANNED, false);
	}

	/**
	 * On the first visit it shows the info dialog, then scans for other SMS apps. Later visits
	 * only scan if no scan has finished yet.
	 */
	protected void showInfoDialogAndScan() {
		if(!prefs.GetBoolean(NOTES_SHOWN)){
			prefs.StoreBoolean(NOTES_SHOWN, true);
			new BizNote(this).ShowDialog(getString(R.string.messagingInitialInfoText), "Three quick points!", new BizNote.NoteButtonListener () {

				@Override
				public void buttonClicked(String btnName) {
					if(!appScanned()){
						SmsAppScanner scan = new SmsAppScanner(Messaging.this);
						scan.scanForSMSApps(new Runnable(){
							@Override
							public void run() {
								prefs.StoreBoolean(APPS_SCANNED, true);
							}
						});
					}
				}
				
			}, new String[]{"Okay"});
		} else if(!appScanned()){
			SmsAppScanner scan = new SmsAppScanner(Messaging.this);
			scan.scanForSMSApps(new Runnable(){
				@Override
				public void run() {
					prefs.StoreBoolean(APPS_SCANNED, true);
				}
			});
		}
		
	}

	/**
	 * Saves the edited text to the template's database row and reloads the list. The adapter is
	 * refreshed after a short delay.
	 */
	public void templateTextClicked(String message, final long id, final SkeletonForm.OnTextReturned callback) {
		
		openTextEditor(message, null, new SkeletonForm.OnTextReturned() {
			
			@Override
			public void onTextReturned(String text) {
				Template template = TemplateUtil.getInstance().getTemplate(mService.getMainDb(), id);
				template.setMessage(text);
				template.update(mService.getMainDb());
				savedMessages = TemplateUtil.getInstance().getTemplates(mService.getMainDb());
				getHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						tAdapter.notifyDataSetChanged();
					}
					
				}, 150);
			}
		}, true);
	}

	/**
	 * Deletes the template only on "Yes", then reloads the list and rebuilds the adapter.
	 */
	public void confirmDelete(final long id) {
		BizNote note = new BizNote(this);
		final Template temp = TemplateUtil.getInstance().getTemplate(mService.getMainDb(), id);
		note.ShowDialog("Are you sure you'd like to delete this template? \n\nMessage:\n" + temp.getMessage(), "Confirm Delete", new BizNote.NoteButtonListener(){

			@Override
			public void buttonClicked(String btnName) {
				if(btnName.equals("Yes")){
					temp.delete(mService.getMainDb());
					savedMessages = TemplateUtil.getInstance().getTemplates(mService.getMainDb());
					post(new Runnable(){

						@Override
						public void run() {
							fillTemplateArea();
						}
						
					});
				}
			}
			
		}, new String[]{"Yes", "No"});
	}

	private void fillTemplateArea() {
		tAdapter = new LegacyTemplateAdapter(this, mService, savedMessages);
		templateList.setAdapter(tAdapter);
	}

	/**
	 * Copies the running send's text into the message box when it is not empty.
	 */
	private void checkCurrentMsg() {
		checkService();
		if(mService.OneTimeText() != null && !mService.OneTimeText().equals("")){
			body.setText(mService.OneTimeText());
		}
	}

	@Override
	public void serviceUnBound() {

	}

	@Override
	public void onSyncFromWebFinished() {
	}

	/**
	 * Returns the first element containing elem, or the first element when none does. The list
	 * must not be empty.
	 */
	private static String getElement(String elem, ArrayList<String> elements){

		int size = elements.size();
		String returning = elements.get(0);

		for (int i=0;i<size;i++){
			if (elements.get(i).contains(elem)){
				returning = elements.get(i);

				break;
			}
		}
		return returning;
	}

	/**
	 * Switches to the message tab, which also refreshes the groups, and fills in the template
	 * text.
	 */
	public void reUseTemplate(String msg) {
		msgTabClicked();
		body.setText(msg);
	}

	@Override
	public void receivedMsgFromBTService(String msg) {

	}

	@Override
	public void onAlarm(int alarmId, String msg) {

	}

	/**
	 * Passes every onetime_update broadcast on to oneTimeUpdateReceived.
	 */
	private class OneTimeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			oneTimeUpdateReceived(intent);
		}
	}
	
	/**
	 * Closes the dialog and counts the run when queued requests exist, then appends its status.
	 * Example: with two queued, the first finish only stores its text and the second shows both
	 * lines. With nothing queued the summary appears at once. The last character, a newline, is
	 * dropped before display.
	 */
	private void showSendBlastResult(Intent intent) {
		if(blastDialog != null && blastDialog.isShowing()) {
			resuming = false;
			blastDialog.dismiss();
		}

		if(this.totalAdded != 0) {
			this.totalFinished++;
		}

		result += intent.getStringExtra("Please wait while the one time list is loaded. \n\nStatus: ") + "\n";

		if (totalFinished == totalAdded  && (gcmBlastlist == null || gcmBlastlist.size() == 0)) { 
			BizDialog.Builder b = new BizDialog.Builder(this);
			b.setTitle("One Time Campaign");
			b.setMessage(result.substring(0, result.length() - 1));
			b.setPositiveButton("OK", null);
			b.show();
			result = "";
			totalAdded = 0;
			totalFinished = 0;
		}
	}

	/**
	 * Handles four kinds of broadcast: a finished run, replacement dialog text, a request to open
	 * the dialog, and otherwise a progress count, which needs the service.
	 */
	private void oneTimeUpdateReceived(final Intent intent) {
		if(intent != null){
			if(intent.hasExtra("OneTimeFinished")) {

				// ackId is reset at once, so a repeated finish broadcast does not report twice.
				// The result is shown only after the server update's callback posts it back.
				if(this.ackId > 0) {
					GCMACKHandler gcmAckHandler = GCMACKHandler.getInstance(this.mService);
					gcmAckHandler.UpdateServerStatus(this.ackId, GcmStatus.COMPLETED, new Runnable() {

						@Override
						public void run() {
							post(new Runnable() {

								@Override
								public void run() {
									showSendBlastResult(intent);
									
								}
							});
						}
					});
					
					this.ackId = 0;
				} else {
					showSendBlastResult(intent);
				}
			} else if(intent.hasExtra("updateonetimedialogtext")){
				// Remaining messages are the list size minus the count from the service, and they
				// feed the time estimate.
				int count = mService.OneTimeSize() - mService.OneTimeCount();
				if(blastDialog == null) {
					blastDialog = new BlastDialog(this);
					blastDialog.show();
				}
				String message = intent.getStringExtra("updateonetimedialogtext");
				updateOneTimeDialogMessage(message, mService.oneTimeTimerInterval(), count);

			} else if(intent.hasExtra("open_one_time_dialog")) {
				blastDialog = new BlastDialog(this);
				if(!blastDialog.isShowing()) {
					blastDialog.show();
				}
				checkCurrentMsg();
			} else if (mService != null) {
				int total = intent.getIntExtra("onetimeTotalTextsToBlast", 0);
				int pos = intent.getIntExtra("onetimeSentThisBlast", 0);
				String num = intent.getStringExtra("currentOneTimeNumberSendTo");
				updateOneTimeDialogCounts(total, pos, num, mService.oneTimeTimerInterval());
			}
		}

	}
	
	/**
	 * Rebuilds the progress text after a speed change. The phone number is read back out of the
	 * dialog's current text.
	 */
	private void oneTimeSliderUpdated() {
		String message = blastDialog.getMessage();
		String number = Util.getPhoneNumber(message);
		int count = mService.getOneTimeTotalCount();
		int pos = mService.getOneTimeSendCount();
		updateOneTimeDialogCounts(count, pos, number, mService.oneTimeTimerInterval());
	}

	/**
	 * Shows at most the two largest units, and the text ends with a space. Example: 90061000 ms (1
	 * day 1 h 1 min 1 s) gives "1 day 1 hr ", and 125000 ms gives "2 mins 5 s ".
	 */
	private static String getTimeString(long time) {
		StringBuilder builder = new StringBuilder();
		long days = TimeUnit.MILLISECONDS.toDays(time);
		long hours = TimeUnit.MILLISECONDS.toHours(time - TimeUnit.DAYS.toMillis(days));
		long minutes = TimeUnit.MILLISECONDS.toMinutes(time - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));
		long seconds = TimeUnit.MILLISECONDS.toSeconds(time - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
		if(days > 0) {
			builder.append(days).append(" day");
			if(days > 1) {
				builder.append("s");
			}
			builder.append(" ");
			if(hours > 0) {
				builder.append(hours).append(" hr");
				if(hours > 1) {
					builder.append("s");
				}
				builder.append(" ");
			} else if(minutes > 0) {
				builder.append(minutes).append(" min");
				if(minutes > 1) {
					builder.append("s");
				}
				builder.append(" ");
			} else {
				builder.append(seconds).append(" s ");
			}
		} else if(hours > 0) {
			builder.append(hours).append(" hr");
			if(hours > 1) {
				builder.append("s");
			}
			builder.append(" ");
			if(minutes > 0) {
				builder.append(minutes).append(" min");
				if(minutes > 1) {
					builder.append("s");
				}
				builder.append(" ");
			} else {
				builder.append(seconds).append(" s ");
			}
		} else if(minutes > 0) {
			builder.append(minutes).append(" min");
			if(minutes > 1) {
				builder.append("s");
			}
			builder.append(" ").append(seconds).append(" s ");
			
		} else {
			builder.append(seconds).append(" s ");
		}
		return builder.toString();
	}
	
	/**
	 * Adds elapsed and remaining time to the text already in the dialog. Remaining is interval
	 * times count: 1200 ms × 50 gives 60000 ms, shown as "1 min 0 s ".
	 */
	private static void updateOneTimeTimes(long interval, int count) {
		if(blastDialog != null){
			StringBuilder builder = new StringBuilder();
		
			long elapsed = System.currentTimeMillis() - SBTConstants.ONE_TIME_START_TIME;
			builder.append("Elapsed: ").append(getTimeString(elapsed));
			
			long remaining = interval * count;
			builder.append("\nRemaining: ").append(getTimeString(remaining));
			String msg = blastDialog.getMessage() + "\n\n" + builder.toString();
			
			blastDialog.setMessage(msg);
		}
	}
	
	/**
	 * Writes the counts first, then updateOneTimeTimes adds the times to that text.
	 */
	private static void updateOneTimeDialogCounts(int total, int pos, String number, int interval) {
		if(blastDialog != null){
			StringBuilder builder = new StringBuilder();
			builder.append("Sending to: ").append(number).append("\n\n");
			builder.append("Total messages: ").append(total);
			builder.append("\n");
			builder.append("Sent so far: ").append(pos);
			blastDialog.setMessage(builder.toString());
		}
		int remaining = total - pos;
		updateOneTimeTimes(interval, remaining);
	}
	
	private static void updateOneTimeDialogMessage(String message, int interval, int count) {
		if(blastDialog != null){
			blastDialog.setMessage(message);
		}
		updateOneTimeTimes(interval, count);
	}

	/**
	 * Binding here leads to serviceBound, and from there to loadAndCheckState, on every return to
	 * the screen.
	 */
	@Override
	public void onResume(){
		super.onResume();

		this.BindToService(CoreService.class);
	}

	@Override 
	public void onStart() {
		super.onStart();
	}

	/**
	 * Closes the dialog and unbinds. The exception thrown when unbinding while not bound is
	 * ignored.
	 */
	@Override
	public void onStop(){
		super.onStop();
		if(blastDialog != null && blastDialog.isShowing()) {
			try{
				blastDialog.dismiss();
			}catch(Exception e){
				
			}
		}
		
		try{
	    		UnBindService();
	    	}catch (java.lang.IllegalArgumentException e) {
	    		
	    	}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_clearOneTime) {
        	mService.clearOneTimeList();
        	if(resumeBlast.getVisibility() == View.VISIBLE) {
        		ViewUtil.hideView(resumeBlast);
        	}
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Removes the receiver registered in $define and drops the service references.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(onetimeUpdates);
		onetimeFilter = null;
		mService = null;
		this.boundService = null;
	}
	
	/**
	 * Binds again, then checks after 50 ms and every 25 ms after that until boundService is set.
	 * Only then does it take the service and run the callback.
	 */
	private void rebindService(final Runnable onBound){
    	BindToService(CoreService.class);
    	
		getHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(boundService != null) {
					mService = (CoreService) boundService;
					if(onBound != null) {
						onBound.run();
					}
				} else {
					getHandler().postDelayed(this, 25);
				}
			}
		}, 50);
		
    }
	
	@Override
	public int MenuId() {
		// Advanced mode gets a different action menu.
		if(SBTConstants.ADVANCED_MODE) {
			return R.menu.messaging_actions_advanced;
		}
		return R.menu.messaging_actions;
	}
	
	private void helpClicked() {
		BizNote.ShowMessageDialog(this, "When you send a one time campaign using the app, you can choose if you want "
				+ "the messages to show up in your regular text message inbox", "Show In Inbox");
	}



	
}
