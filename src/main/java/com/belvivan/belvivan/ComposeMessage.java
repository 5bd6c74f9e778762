/*
 * Runs a three-page compose screen: writing a message blast and picking a recipient group, editing
 * saved message templates, and setting how fast messages are sent, plus a dialog that follows a
 * one-time send while it runs. $define sets the layout and builds a ViewPager, whose adaptor
 * inflates each page on demand and stores that page's widgets in the activity's fields. onResume
 * binds CoreService, and serviceBound then runs getCheckStates, which loads templates, the send
 * rate and recipient groups, and shows the blast dialog if a one-time send is active. The send
 * rate is curRate, an index into SBTConstants.SEND_RATES, and the label shows 3,600,000 divided by
 * the entry, so an entry of 60000 reads "60/hour". The static blastDialog is shared with the
 * static update helpers at the end, which rewrite its text as progress arrives.
 */
package com.belvivan.belvivan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.util.Counts;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.LimitHelper;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.ToBoxAutoCompleteAdaptor;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;

import java.util.ArrayList;

public class ComposeMessage extends BaseForm {
	/**
	 * Static so the static progress helpers can reach the dialog; it is replaced on each bind
	 * while a send is active and cleared in onDestroy.
	 */
	public static BlastDialog blastDialog;

	/**
	 * Page indicator views, one per pager page, highlighted by setViewSelected; filled in getUI.
	 */
	private View[] view = new View[] { null, null, null };

	private static final int PAGES = 3;

	/**
	 * Preference keys; each flag is stored as true once its one-time action has happened.
	 */
	private static final String DISP_WARN = "DisplayedSMSLimitWarning";
	private static final String DEF_TMP_ADDED = "DefaultTemplatesAdded";
	private static final String NOTES_SHOWN = "InfoNotesShown";

	public static final String SEND_TO = "GroupToSendTo";

	private boolean firstLoad = false;
	/**
	 * Index into SBTConstants.SEND_RATES, shared by the advanced-page slider and the blast
	 * dialog's slider; updateSendRateLabel resets it from the service's interval.
	 */
	private int curRate = 6;
	/**
	 * Loaded from preferences in $define, so the fast-rate warning is shown at most until the user
	 * accepts it once.
	 */
	private boolean displayedWarning = false;
	private boolean resuming = false;

	/**
	 * Text passed in by another app; it is put into the message box on the first bind without an
	 * active send, then cleared.
	 */
	private String sharedText;

	private String sendToGroup;

	private LinearLayout messageTabContainer;
	private LinearLayout resumeContainer;
	private LinearLayout templateContainer;
	private LinearLayout advancedTabContainer;
	private LinearLayout templateTabContainer;

	private HorizontalScrollView hsv;
	private SeekBar send_rate_seekbar;
	private Button tabAdvanced;
	private Button tabMessage;
	private Button tabTmplt;
	private Button addTemplate;
	private ImageView resumeCancelBlast;

	private EditText messageBox;
	private TextView resumeMsg;
	private TextView resumeTo;
	private TextView sendRate;
	private ScrollView scroll;
	private ViewPager pager;
	private AutoCompleteTextView toBox;
	private ArrayList<Group> groupList;

	private ComposePageAdaptor pageAdaptor;
	private Prefs prefs;
	private LimitHelper lHelper;

	private ArrayList<String> savedMessages;

	@Override
	public int MenuId() { return R.menu.send_messages_actions; }

	@Override
	protected void $define()
	{
		// Prefs must exist before getUI, because building the pager can inflate pages right away.
		setContentView(R.layout.compose_message);
		prefs = new Prefs(ComposeMessage.this);
		displayedWarning = prefs.GetBoolean(DISP_WARN);

		getUI();
		setSeekbar();

		Intent intent = getIntent();
		if(intent.hasExtra("OtherAppShareText"))
			sharedText = intent.getStringExtra("OtherAppShareText");

		if(intent.hasExtra(SEND_TO))
			sendToGroup = intent.getStringExtra(SEND_TO);
	}

	/**
	 * Does nothing until the advanced page has been inflated, because the seekbar field is set
	 * only in loadAdvancedViews.
	 */
	private void setSeekbar() {
		if(send_rate_seekbar == null)
			return;
		// The maximum is the last index, so every slider position maps to one SEND_RATES entry.
		send_rate_seekbar.setMax(SBTConstants.SEND_RATES.length -1);
		send_rate_seekbar.setProgress(curRate);
	}

	/**
	 * Called by the pager adaptor when it creates page 0; these fields stay null until then.
	 */
	private void loadComposeViews(View layout) {
		messageBox = (EditText) layout.findViewById(R.id.messageEditText);
		toBox = (AutoCompleteTextView) layout.findViewById(R.id.toEditText);

		resumeContainer = (LinearLayout) layout.findViewById(R.id.resumeBlast);
		resumeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { resuming = true; }
		});
		resumeCancelBlast = (ImageView) layout.findViewById(R.id.cancelOldBlast);
		resumeTo = (TextView) layout .findViewById(R.id.resumeTo);
		resumeMsg = (TextView) layout.findViewById(R.id.resumeMsg);
	}

	private void loadTemplateViews(View layout) {
		addTemplate = (Button) layout.findViewById(R.id.msgAddNew);
		addTemplate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { addNewTemplateClicked(); }
		});

		scroll = (ScrollView)layout.findViewById(R.id.scrollView1);
	}

	/**
	 * Called when the pager creates page 2; it calls setSeekbar again because the earlier call in
	 * $define may have run before this seekbar existed.
	 */
	private void loadAdvancedViews(View layout) {
		sendRate = (TextView) layout.findViewById(R.id.msgSpeedLabel);

		send_rate_seekbar = (SeekBar) layout.findViewById(R.id.seekbar_one);
		send_rate_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The rate is applied only when the drag ends, so a drag through many positions
				// triggers a single check.
				checkCurrentRate(isFixed(), false, false);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only updates the index and label while dragging; the service interval is
				// unchanged until onStopTrackingTouch.
				curRate = progress;
				// Uses long arithmetic so 3,600,000 ms cannot overflow, for example an entry of
				// 30000 gives "120/hour".
				sendRate.setText( (1000L*60*60) /SBTConstants.SEND_RATES[curRate] + "/hour");
			}
		});
		setSeekbar();
	}

	/**
	 * Highlights the indicator at the given index in light gray and clears the others, then
	 * scrolls the strip.
	 */
	private void setViewSelected(int selected) {
		for(int i = 0; i < view.length; i++) {
			if(i == selected)
				view[i].setBackgroundColor(Color.LTGRAY);
			else
				view[i].setBackgroundColor(0);
		}

		switch(selected) {
			case 0:
				hsv.scrollTo(0, 0);
				break;
			case 1:
				// Scrolls to the right edge of the first indicator less 60 pixels; page 2 scrolls
				// past the first two widths in the same way.
				hsv.scrollTo(view[0].getWidth() - 60, 0);
				break;
			case 2:
				hsv.scrollTo(view[0].getWidth() + view[1].getWidth() - 60, 0);
				break;
			case 3:
				hsv.scrollTo( hsv.getWidth() - view[3].getWidth(),0);
		}
	}

	private void getUI() {
		hsv = (HorizontalScrollView) findViewById(R.id.msgScroll);

		view[0] = (View) findViewById(R.id.view1);
		view[1] = (View) findViewById(R.id.view2);
		view[2] = (View) findViewById(R.id.view3);

		// The pager is created in code and added to the backmes container instead of coming from
		// the layout.
		pager = new ViewPager(this);
		pageAdaptor = new ComposePageAdaptor();
		pager.setAdapter(pageAdaptor);
		pager.setCurrentItem(0);

		((LinearLayout) findViewById(R.id.backmes)).addView(pager);
	}

	private void advancedTabClicked() {
		tabAdvanced.setTextColor(Color.BLACK);
		ViewUtil.setDrawable(this, tabAdvanced, R.drawable.selectedtab);

		tabMessage.setTextColor(Color.WHITE);
		ViewUtil.setDrawable(this, tabMessage, R.drawable.notselectedtab);

		tabTmplt.setTextColor(Color.WHITE);
		ViewUtil.setDrawable(this, tabTmplt, R.drawable.notselectedtab);
	}

	private void templateTabClicked() {
		tabTmplt.setTextColor(Color.BLACK);
		ViewUtil.setDrawable(this, tabTmplt, R.drawable.selectedtab);

		tabMessage.setTextColor(Color.WHITE);
		ViewUtil.setDrawable(this, tabMessage, R.drawable.notselectedtab);

		tabAdvanced.setTextColor(Color.WHITE);
		ViewUtil.setDrawable(this, tabAdvanced, R.drawable.notselectedtab);

		// The template rows are rebuilt here only while firstLoad is true, and the flag is cleared
		// after one rebuild.
		if(firstLoad) {
			fillTemplateArea();
			scroll.scrollTo(0, 0);
			firstLoad = false;
		}

		ViewUtil.hideView(messageTabContainer);
		ViewUtil.hideView(advancedTabContainer);
		ViewUtil.showView(templateTabContainer);
	}

	/**
	 * Rebuilds every template row from savedMessages, giving each row's listeners the row's
	 * current position.
	 */
	private void fillTemplateArea() {
		int size = savedMessages.size();

		templateContainer.removeAllViews();
		for(int i =0; i < size; i++) {
			View row = inflateLayout(R.layout.template_row);
			EditText msgText = (EditText)row.findViewById(R.id.text);
			msgText.setTextColor(getResources().getColorStateList(R.color.edit_text_colors));
			msgText.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
			msgText.setText(savedMessages.get(i));
			// The watcher and the delete listener keep the position i, so the rows must be rebuilt
			// whenever the list is reordered or shortened.
			msgText.addTextChangedListener(new TemplateTextWatcher(i));

			Button delete = (Button)row.findViewById(R.id.delete);
			delete.setOnClickListener(new DeleteListener(i));

			Button reUsebtn = (Button)row.findViewById(R.id.reuse);
			reUsebtn.setOnClickListener(new ReUseListener(msgText));

			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// An 8 dp top margin converted to pixels with the screen density.
			lParams.topMargin = (int) (8.0 * density);
			row.setLayoutParams(lParams);

			templateContainer.addView(row);
		}
	}

	/**
	 * Builds the autocomplete choices: three fixed groups first, then one entry for each named
	 * group, taking the name from the first column of the twin list and the count from the second.
	 */
	private ArrayList<Group> getGroupList() {
		ArrayList<Group> groupList = new ArrayList<Group>();
		Counts counts = mService.GetCounts();
		groupList.add(new Group(counts.getAllCustomers(), "All Contacts"));
		groupList.add(new Group(counts.getRespOnce(), "Second Response"));
		groupList.add(new Group(counts.getRespTwice(), "Third Response"));

		TwinList<String, Long> groups = counts.getGroupsCountList();
		int size = groups.size();

		for(int i =0; i < size; i++)
			groupList.add(new Group(groups.getSecond(i), groups.getFirst(i)));

		return groupList;
	}

	/**
	 * A recipient group as offered in the To box: its member count and its display name.
	 */
	public class Group{
		private long count;
		private String name;

		public Group(long count, String name) {
			this.count = count;
			this.name = name;
		}
		public long getCount() { return count;}
		public void setCount(long count) { this.count = count; }
		public String getName() { return name; }
		public void setName(String name) {this.name = name;}
	}

	private void messageTabClicked() {
		if(tabMessage == null || tabTmplt == null || tabAdvanced == null)
			return;
		tabMessage.setTextColor(Color.BLACK);
		ViewUtil.setDrawable(this, tabMessage, R.drawable.selectedtab);

		tabTmplt.setTextColor(Color.WHITE);
		ViewUtil.setDrawable(this, tabTmplt, R.drawable.notselectedtab);

		tabAdvanced.setTextColor(Color.WHITE);
		ViewUtil.setDrawable(this, tabAdvanced, R.drawable.notselectedtab);
	}

	@Override
	public void receivedMsgFromBTService(String msg) {}

	@Override
	public void onSyncFromWebFinished() {}

	@Override
	public void screenInitialized() {}

	/**
	 * Service-backed setup waits for binding because getCheckStates reads mService throughout.
	 */
	@Override
	public void serviceBound() { getCheckStates(); }

	@Override
	public void onResume() {
		super.onResume();
		BindToService(CoreService.class);
	}

	private void getCheckStates() {
		mService.getDebugStatus();

		// setTemplateMsg may replace this list with a new one when it is empty.
		savedMessages = mService.getSvdMsgs();
		setTemplateMsg();
		updateSendRateLabel(true);
		updateToBoxAutoComplete();

		// Inserts the default templates once, at positions 0..n-1, so they keep their resource
		// order ahead of the existing templates, then sets the flag and saves the list.
		if(!prefs.GetBoolean(DEF_TMP_ADDED)) {
			String[] templates = getResources().getStringArray(R.array.defaultTemplates);
			for(int i = 0; i < templates.length; i++)
				savedMessages.add(i, Util.stripAmps(templates[i]));

			prefs.StoreBoolean(DEF_TMP_ADDED, true);
			mService.setSvdMsgs(savedMessages);
		}
		if(mService.oneTimeTimerEngaged()) {
			// Any previous static dialog is dismissed before being replaced, so an older instance
			// is not left on screen.
			if(blastDialog != null)
				blastDialog.dismiss();
			blastDialog = new BlastDialog(this);
			if(!blastDialog.isShowing())
				blastDialog.show();

			// Copies the active send's text into the message box.
			checkCurrentMsg();
		} else {
			if(blastDialog !=  null && blastDialog.isShowing())
				blastDialog.dismiss();

			if(sharedText != null) {
				messageBox.setText(sharedText);
				sharedText = null;
			}

			// Unlike sharedText this is not cleared, so the group name is written into the To box
			// on every bind.
			if(sendToGroup !=  null) {
				toBox.setText(sendToGroup);
			}

			if(mService.hasOldOneTimeData())
				showResumeBlast();

			if(!prefs.GetBoolean(NOTES_SHOWN)) {
				prefs.StoreBoolean(NOTES_SHOWN, true);
				showInfoDialog();
			}
		}

		// Refreshes the template rows if that page is currently visible, because the list may have
		// changed above.
		if(templateTabContainer != null && templateTabContainer.getVisibility() == View.VISIBLE)
			fillTemplateArea();

		if(Build.VERSION.SDK_INT >= 14) {
			lHelper = new LimitHelper(this);
			if(prefs.GetBoolean("sms_limit_checked", false)) {
				mService.oneTimeTimerInterval(lHelper.getHighestInterval());
				updateSendRateLabel(true);
				prefs.StoreBoolean("sms_limit_checked", true);
			}
		}
	}

	private void showResumeBlast() {
		ViewUtil.showView(resumeContainer);
		resumeMsg.setText(mService.OneTimeText());
		resumeTo.setText(mService.getOneTimeGroups());
	}

	/**
	 * The group list is built from service counts only once; later calls reuse it unless it is
	 * null or empty.
	 */
	private void updateToBoxAutoComplete() {
		if(groupList == null || groupList.isEmpty())
			groupList = getGroupList();

		ToBoxAutoCompleteAdaptor adaptor = new ToBoxAutoCompleteAdaptor(this, R.layout.autocomplete_item, groupList);
		toBox.setAdapter(adaptor);
	}

	protected void showInfoDialog() {
		new BizNote(this).ShowDialog(getString(R.string.messagingInitialInfoText), "Three quick points!", null, new String[] { "Okay" });
	}

	private void checkCurrentMsg() {
		checkService();

		// Leaves the message box unchanged when the service has no text or an empty one.
		if(mService.OneTimeText() != null && !mService.OneTimeText().equals(""))
			messageBox.setText(mService.OneTimeText());
	}

	/**
	 * Applies the slider's interval to the service. If the user has not paid and the interval is
	 * shorter than the limit helper's highest interval, it pauses any blast dialog, applies the
	 * rate, and opens the limit-removal dialog. If not, and the interval is under 36000 and the
	 * warning has not yet been accepted, the rate waits until the warning is confirmed. In every
	 * other case it is applied at once.
	 */
	protected void checkCurrentRate(boolean isPaid, boolean inDialog,  boolean forDlg) {
		checkService();

		int forcedValue = SBTConstants.SEND_RATES[curRate];

		if(!isPaid) {
			if( forcedValue < lHelper.getHighestInterval()) {
				if(blastDialog != null)
					blastDialog.setPaused(true);

				mService.oneTimeTimerInterval(forcedValue);
				updateSendRateLabel(true);
				showLimitRemoveDialog(forcedValue);
				return;
			}

			if(forcedValue < 36000 && !displayedWarning) {
				showSendLimitWarning(forcedValue);
				return;
			}
		}

		// Reached by paid users or by intervals that pass both checks.
		mService.oneTimeTimerInterval(forcedValue);
		updateSendRateLabel(true);
	}

	public void showSendLimitWarning(final int forcedValue) {
		BizDialog.Builder builder = new BizDialog.Builder(ComposeMessage.this);

		builder.setTitle("WARNING!!")
		.setMessage(getString(R.string.speedWarningText))
		.setPositiveButton("I Understand", new DialogInterface.OnClickListener() {
			// Accepting stores the flag, so later fast rates skip the warning, and applies the
			// rate that was held back.
			public void onClick(DialogInterface dialog, int id) {
				displayedWarning = true;
				prefs.StoreBoolean(DISP_WARN, displayedWarning);
				mService.oneTimeTimerInterval(forcedValue);
				updateSendRateLabel(true);
			}
		});

		builder.show();
	}

	private void showLimitRemoveDialog(final int forcedValue) {
		// If the helper runs the callback, the speed warning follows the limit-removal dialog.
		lHelper.showLimitRemoveDialog(new Runnable() {
			@Override
			public void run() {
				showSendLimitWarning(forcedValue);
			}
		}, prefs);
	}

	/**
	 * Shows the per-hour rate for the service's current interval; when asked, it also moves
	 * curRate and the slider to the matching SEND_RATES entry.
	 */
	private void updateSendRateLabel(boolean updateSlider) {
		checkService();

		int perHour = (1000 * 60 * 60) / mService.oneTimeTimerInterval();
		sendRate.setText(perHour + "/hour");

		if(updateSlider) {
			int curInterval = mService.oneTimeTimerInterval();
			// If no entry equals the interval, curRate keeps its old value and the slider is set
			// back to it.
			for(int i = 0; i < SBTConstants.SEND_RATES.length; i++) {
				if(curInterval == SBTConstants.SEND_RATES[i]) {
					curRate = i;
					send_rate_seekbar.setProgress(curRate);
					break;
				}
			}
			send_rate_seekbar.setProgress(curRate);
		}
	}

	private void setTemplateMsg() {
		// A null or empty list is replaced by one default template, which is saved through
		// DataStore.
		if (savedMessages == null || savedMessages.size() < 1) {
			savedMessages = new ArrayList<String>();
			savedMessages.add("Check out this Business Texter app. It is perfect for generating repeat customers." +
					"\n\n" + getResources().getString(R.string.app_market_link) );
			new DataStore(this).setSvdMsgs(savedMessages);
		}
		// Replace stored keys with their values from the data store
		if (savedMessages.contains("New")) {
			DataStore dataStore = new DataStore(this);
			ArrayList<String> old_savedMessages = new ArrayList<String>(savedMessages);
			savedMessages.clear();
			for (String key : old_savedMessages) {
				savedMessages.add(dataStore.getString(key));
			}
			dataStore.setSvdMsgs(savedMessages);
		}
	}

	private void addNewTemplateClicked() {
	}

	private void confirmDelete(final int index) {
		// Shows the template text in the prompt; the list changes only when the answer is "Yes".
		new BizNote(ComposeMessage.this).  ShowDialog("Are you sure you'd like to delete this template? \n\nMessage:\n" + savedMessages.get(index),
				"Confirm Delete",
				new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String button) {
				if(button.equals("Yes")) {
					savedMessages.remove(index);
					mService.setSvdMsgs(savedMessages);
					
					// Rows are rebuilt after the callback returns, so each row's listeners get
					// fresh positions once the deleted entry is gone.
					post(new Runnable() {
						public void run() {
							fillTemplateArea();
						}
					});
				}
			}
		}, new String[] { "Yes", "No"});
	}

	/**
	 * Takes the service from the base class's bound reference when mService has not been set yet.
	 */
	private void checkService() {
		if(mService == null)
			mService = (CoreService)boundService;
	}

	/**
	 * Supplies three pages, inflating each one on demand and storing its widgets in the activity's
	 * fields.
	 */
	private class ComposePageAdaptor extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);		
		}
		@Override
		public void finishUpdate(ViewGroup container) {
			// Runs after each pager update, so the indicator strip follows the current page.
			setViewSelected(pager.getCurrentItem());
		}
		@Override
		public int getCount() {
			return PAGES;
		}
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Pages are matched by identity because instantiateItem returns the inflated view
			// itself as the key.
			return view == obj;
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) { }
		/**
		 * No pager state is saved, and restoreState does nothing.
		 */
		@Override
		public Parcelable saveState() { return null; }
		@Override
		public void startUpdate(ViewGroup container) { getItemPosition(container); }
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout = null;
			switch(position) {
				case 0:
					layout = inflateLayout(R.layout.compose_page);
					loadComposeViews(layout);
					break;
				case 1:
					layout = inflateLayout(R.layout.template_page);
					loadTemplateViews(layout);
					break;
				case 2:
					layout = inflateLayout(R.layout.advanced_page);
					loadAdvancedViews(layout);
					break;
			}

			container.addView(layout);
			return layout;
		}
	}

	@Override
	public void onDestroy() {
		// The dialog is static, so it is dismissed and cleared here, before the activity goes
		// away.
		if(blastDialog != null) {
			blastDialog.dismiss();
			blastDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void serviceUnBound() {
		
	}

	@Override
	public void onAlarm(int alarmID, String alarmText) {
	}

	/**
	 * Asks for confirmation before deleting the template at the position the row was built with.
	 */
	private class DeleteListener implements android.view.View.OnClickListener {
		private final int index;
		public DeleteListener(int index) {
			super();
			this.index = index;
		}
		@Override
		public void onClick(View v) {
			confirmDelete(index);
		}
	}

	private class ReUseListener implements android.view.View.OnClickListener {
		private final EditText text;
		public ReUseListener(EditText text) {
			this.text = text;
		}
		@Override
		public void onClick(View v) {
			messageTabClicked();
			messageBox.setText(text.getText().toString().trim());
			scroll.scrollTo(0, 0);
		}
	}

	private class TemplateTextWatcher implements TextWatcher {
		private final int index;

		public TemplateTextWatcher(int index) {
			super();
			this.index = index;
		}
		@Override
		public void afterTextChanged(Editable s) {	}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every keystroke replaces the entry at this row's position and saves the whole list
			// to the service.
			savedMessages.remove(index);
			savedMessages.add(index, s.toString());
			mService.setSvdMsgs(savedMessages);
		}
	};

	/**
	 * Wraps a non-cancelable BizDialog that shows a one-time send's progress, with buttons to run
	 * it in the background, cancel it or pause it, and its own speed slider.
	 */
	public class BlastDialog {
		private BizDialog dialog;

		private TextView message;
		private Button pauseResume;
		private SeekBar speed;

		private boolean paused;

		public BlastDialog(Context context) {
			buildDialog(context);
		}

		public void show() {
			dialog.show();
		}

		public void dismiss() {
			if(dialog !=null && dialog.isShowing())
				dialog.dismiss();
		}

		public boolean isPaused() {
			return paused;
		}

		/**
		 * Pausing turns off the service's one-time timer and sets the button to "Resume";
		 * unpausing only relabels the button, and the timer is restarted from the button's click
		 * handler.
		 */
		public void setPaused(boolean paused) {
			if(paused) {
				mService.EnableOneTimeTimer(false);
				pauseResume.setText("Resume");

				getHandler().postDelayed(new Runnable() {
					public void run() {
						message.setText("One time send has been paused. Press Resume to continue sending.");
					}
				}, 100);
			} else {
				pauseResume.setText("Pause");
			}

			this.paused = paused;
		}

		/**
		 * Returns an empty string before the dialog is built, so callers that append to it still
		 * work.
		 */
		public String getMessage() {
			if(dialog == null || message == null)
				return "";

			return message.getText().toString().trim();
		}

		public void setMessage(String msg) {
			if(dialog == null || message == null)
				return;

			message.setText(msg);
		}

		public void setSpeedPosition(int postion) {
			if(speed != null)
				speed.setProgress(postion);
		}

		public boolean isShowing() { 
			return dialog != null ? dialog.isShowing() : false; 
		}

		private void buildDialog(Context context) {
			BizDialog.Builder builder = new BizDialog.Builder(context);

			builder.setLayoutId(R.layout.blank_dialog);
			View layout = inflateLayout(R.layout.blast_dialog);
			builder.setProgress(true);

			message = (TextView) layout.findViewById(R.id.message);
			message.setText("Waiting for one time update...");


			Button runInBackground = (Button)layout.findViewById(R.id.runInBackground);
			runInBackground.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			builder.setCancelable(false);

			Button cancel = (Button)layout.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling stops the timer, clears the notification text and empties the
					// service's one-time list, so the send cannot be resumed.
					dialog.dismiss();
					mService.updateNotificationText("");
					mService.EnableOneTimeTimer(false);
					mService.clearOneTimeList();
					BizNote.ShowAlert(ComposeMessage.this, "One time blast canceled.");
				}
			});

			pauseResume = (Button)layout.findViewById(R.id.pause);
			pauseResume.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When not paused this dismisses the dialog and stops the timer but leaves
					// paused false; when paused, the timer is turned back on.
					if(!paused) {
						dialog.dismiss();
						mService.updateNotificationText("");
						mService.EnableOneTimeTimer(false);
						BizNote.ShowAlert(ComposeMessage.this, "One time blast paused.");
					} else {
						mService.EnableOneTimeTimer(true);
						paused = false;
						pauseResume.setText("Pause");
					}
				}
			});

			final TextView tvBlast = (TextView) layout.findViewById(R.id.sendSpeed);
			tvBlast.setText((1000L*60*60)/SBTConstants.SEND_RATES[curRate] + "/hour");

			speed = (SeekBar) layout.findViewById(R.id.speed);
			speed.setMax(SBTConstants.SEND_RATES.length -1);
			speed.setProgress(curRate);
			speed.setProgressDrawable(getResources().getDrawable( R.drawable.seekbar_progress));
			speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { 
					// Applies the new rate, then recalculates the counts and time estimates shown
					// in the dialog.
					checkCurrentRate(isFixed(), true, true);
					oneTimeSliderUpdated();
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Writes the shared curRate, so the advanced page's slider and this one use
					// the same index.
					curRate = progress;
					tvBlast.setText((1000L*60*60)/SBTConstants.SEND_RATES[curRate] + "/hour");
				}
			});

			builder.setContentView(layout);
			dialog = builder.create();
		}
	}

	/**
	 * Handles three kinds of progress intents: a finished flag closes the dialog, a text update
	 * replaces the message, and any other intent carries counts and the current recipient.
	 */
	private void oneTimeUpdateReceived(Intent intent) {
		if(intent.hasExtra("OneTimeFinished")) {
			if(ComposeMessage.blastDialog != null && ComposeMessage.blastDialog.isShowing()) {
				resuming = false;
				ComposeMessage.blastDialog.dismiss();
			}
		} else if(intent.hasExtra("updateonetimedialogtext")) {
			// Messages still to send, taken as the service's list size minus its sent count.
			int remaining = mService.OneTimeSize() - mService.OneTimeCount();
			updateOneTimeDialogMessage(intent.getStringExtra("updateonetimedialogtext"), mService.oneTimeTimerInterval(), remaining);
		} else {
			int totalCount = intent.getIntExtra("onetimeTotalTextsToBlast", 0);
			int thisBlastCount = intent.getIntExtra("onetimeSentThisBlast", 0);
			String sendingTo = intent.getStringExtra("currentOneTimeNumberSendTo");

			updateOneTimeDialogCounts(totalCount, thisBlastCount, sendingTo, mService.oneTimeTimerInterval());
		}
	}

	private void oneTimeSliderUpdated() {
		// Gets the current recipient back from the dialog's own text, since the service call here
		// does not provide it.
		String sendingTo = Util.getPhoneNumber(blastDialog.getMessage());
		updateOneTimeDialogCounts(mService.getOneTimeTotalCount(), mService.getOneTimeSendCount(), sendingTo, mService.oneTimeTimerInterval());
	}

	/**
	 * Appends elapsed and remaining time to the dialog's current text, so it must run after the
	 * caller has set the message. Elapsed time is measured from SBTConstants.ONE_TIME_START_TIME,
	 * and remaining time is interval times count. For example, 3,725,000 ms elapsed gives "1 hrs 2
	 * min 5s", and 30000 ms times 10 messages gives "5 min 0s" because zero hours are left out.
	 */
	private static void updateOneTimeTimes(long blastInterval, int count) {
		String message = blastDialog.getMessage() + "\n\n"; 
		long curTime = System.currentTimeMillis();
		long elapsedTime = curTime - SBTConstants.ONE_TIME_START_TIME;

		long remaining = blastInterval * count;

		message += "Elapsed: ";


		int secs = getSeconds(elapsedTime);
		int mins = getMinutes(elapsedTime);
		int hrs = getHours(elapsedTime);

		if(hrs > 0)
			message += hrs + " hrs ";

		message += mins + " min ";
		message += secs + "s\n";

		message += "Remaining: ";

		secs = getSeconds(remaining);
		mins = getMinutes(remaining);
		hrs = getHours(remaining);

		if(hrs > 0)
			message += hrs + " hrs ";

		message += mins + " min ";
		message += secs + "s";

		blastDialog.setMessage(message);
	}

	/**
	 * The whole seconds within the current minute, for example 3,725,000 ms gives 5.
	 */
	private static int getSeconds(long timeInMillis ) {
		return (int) (timeInMillis / 1000) % 60 ;
	}

	private static int getMinutes(long timeInMillis) {
		return (int) ((timeInMillis / (1000*60)) % 60);
	}

	private static int getHours(long timeInMillis) {
		// Total whole hours, not wrapped, so long sends can show more than 24.
		return (int) (timeInMillis / (1000*60*60));
	}

	/**
	 * sendCount is the total for the blast and countSoFar the number already sent; their
	 * difference is passed on as the number of messages left.
	 */
	private static void updateOneTimeDialogCounts( int sendCount, int countSoFar, String sendingTo, int blastInterval) {
		if(blastDialog != null)
			blastDialog.setMessage("Sending to: " + sendingTo + "\n\nTotal messages: " + sendCount + "\nSent so far: " + countSoFar);	
		updateOneTimeTimes(blastInterval, sendCount - countSoFar);
	}

	private static void updateOneTimeDialogMessage(String message, int interval, int remaining) {
		if(blastDialog != null)
			blastDialog.setMessage(message);				
		updateOneTimeTimes(interval, remaining);
	}
}
