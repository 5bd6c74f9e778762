/*
 * Shows the timed followups stored in the service's main database and lets the user turn each one
 * on or off, edit it, delete it, add a new one, and set how fast followups are sent. getFups loads
 * the array through TimedUtil once a CoreService is known, taken from the host ScheduleMessages
 * activity, and buildViews turns it into one row per followup plus the speed slider. The editor is
 * started for a result, and an OK result reloads the list. Speed changes are checked against
 * Util.getMaxPerHour and LimitHelper before being written to the service with
 * setTimedFollowUpInterval. updateSendRateLabel then syncs the label and slider from the service.
 */
package com.belvivan.belvivan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.util.LimitHelper;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTFragment;
import com.helper.PermissionHelperMethods;

public class TimedFollowupsFragment extends BTFragment
{
	/**
	 * One request code covers both adding and editing, so formResult reloads after either one
	 * returns OK.
	 */
	private static final int REQ_FUP_EDIT = 879;
	private LimitHelper lHelper;

	/**
	 * dataLoaded stays false until the runnable posted from onResume runs, and checkbox changes
	 * before that are not saved. displayedWarning is read from prefs and saved once the user
	 * accepts the speed warning.
	 */
	private boolean dataLoaded, displayedWarning;
	private CoreService mService;
	private SeekBar send_rate_seekbar;


	private TextView sendRateLabel; // Show user how many sms/hour they are sending
	
	/**
	 * Stays null until a service is available; buildViews then shows no rows but still sets up the
	 * slider.
	 */
	private TimedFollowup[] followups = null;
	
	private TimedUtil util = TimedUtil.getInstance();

	@Override
	public void $define(){
		setContentView(R.layout.timedfollowups);

		getFups();
		buildViews();

		lHelper = new LimitHelper(getFragActivity());
		displayedWarning = new Prefs(getFragActivity()).GetBoolean("DisplayedSMSLimitWarning", false);

	}

	/**
	 * Falls back to the activity captured in onAttach when getActivity returns null, so dialogs
	 * and Prefs still get a context.
	 */
	private Activity getFragActivity() {
		return getActivity()==null? mActivity: getActivity();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		formResult(requestCode, resultCode);
	}
	
	private void formResult(int requestCode, int resultCode) {
		// The list is rebuilt only when the editor returned OK and a service is already known.
		if (requestCode == REQ_FUP_EDIT && resultCode == Activity.RESULT_OK && mService != null) {
			getFups();
			buildViews();
		}
	}
	
	private boolean hasSMS() {
		return ((ScheduleMessages)getFragActivity()).hasSMS();
	}

	/**
	 * If no service is known yet, it asks the host activity; if that also has none, followups
	 * keeps its previous value.
	 */
	private void getFups(){
		if(mService!=null)
			followups = util.getTimedFollowups( mService.getMainDb() );
		else {
			mService = ((ScheduleMessages)getActivity()).getService();
			if(mService!=null)
				followups = util.getTimedFollowups(mService.getMainDb());
		}
	}

	Activity mActivity = null;
	
	public void buildViews(){
		LinearLayout area = (LinearLayout)findViewById(R.id.DivFollowUpArea);
		// Clearing first keeps rebuilds after an edit or delete from duplicating rows.
		area.removeAllViews();

		if( followups != null )
		{
			for( int i = 0; i < followups.length; i++)
			{
				View v = inflateLayout( R.layout.timed_followup_layout );
				CheckBox act = (CheckBox)v.findViewById( R.id.activate );
				// The saved state is applied before the listener is attached, so filling in the
				// row does not trigger a save.
				act.setChecked(followups[i].isActive());
				act.setOnCheckedChangeListener( new ActivatedListener(i) );
				TextView title = (TextView)v.findViewById(R.id.title);
				title.setText( followups[i].getName() );
				
				//edit/delete images
				((ImageView)v.findViewById( R.id.edit )).setOnClickListener( new EditListener(followups[i].getId()));
				((ImageView)v.findViewById( R.id.delete )).setOnClickListener( new DeleteListener(followups[i].getId()));
				area.addView( v );
			}
		}

		// The slider is set up again on every rebuild, and its position is restored from curIndex.
		addingSeekBar();

		// Dual role for this label: show followup speed text here and update speed text later on as well
		sendRateLabel = (TextView)findViewById(R.id.lbltFollowSpeed);

       FloatingActionButton fab_Msg = (FloatingActionButton)findViewById(R.id.followAddMsg);

        //set addbuttons
        fab_Msg.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i2 = new Intent(getFragActivity(), ScheduledMessageEditor.class);
                i2.putExtra("FollowupType", 0);
                // -1 asks the editor for a new entry instead of an existing id.
                i2.putExtra("FupTypeIndex", -1);//new entry
                startActivityForResult(i2, REQ_FUP_EDIT);
            }
        });
	}

	public void setService(CoreService service) {
		mService = service;
	}

	/**
	 * Mirrors the slider's position as an index into SEND_RATES; onProgressChanged and
	 * updateSendRateLabel keep it current.
	 */
	private int curIndex = 3; // start at index 3
	private void addingSeekBar()
	{
		send_rate_seekbar = (SeekBar)findViewById(R.id.seekbar_one);

		setSeekbar();

		setListen();
	}

	private void setSeekbar(){
		// Max is length - 1, so each progress value maps straight to a SEND_RATES index.
		send_rate_seekbar.setMax(SBTConstants.SEND_RATES.length - 1);

		send_rate_seekbar.setProgress(curIndex);
	}

	private void setListen(){
		send_rate_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The rate is only checked when the finger lifts, so dragging just updates the
				// label.
				checkCurrentRate( isFixed() );
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				curIndex = progress;

				// Per-hour figure is 3600000 divided by the interval; for example, an interval of
				// 36000 shows 100/hour.
				long sendRate = 3600000 / SBTConstants.SEND_RATES[curIndex];
				sendRateLabel.setText("Current Speed:"+ sendRate +"/hour");
			}
		});
	}

	// Verify if the user use integrated or third party
	protected boolean isFixed()  {
		// Meaning third-party app
		Prefs prefs = new Prefs( getFragActivity() );
		return  prefs.GetBoolean( "sms_limit_fixed", false ) || prefs.GetBoolean("UseExtensionApps", false);
	}

	/**
	 * Show warning about entering speed to high
     * @param sendRate interval to apply once the user confirms
     */
	public void showSendLimitWarning( final int sendRate ){
		Activity mContext = getFragActivity();
		BizDialog.Builder builder = new BizDialog.Builder( mContext );
		builder.setTitle( "WARNING!!" )
				.setMessage( getString( R.string.speedWarningText ) )
				.setPositiveButton("I Understand", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Track if user showed them this msg
						displayedWarning = true;
						Prefs p = new Prefs( getFragActivity());
						p.StoreBoolean( "DisplayedSMSLimitWarning", displayedWarning );

						// The new interval reaches the service only after the user confirms, so
						// closing the dialog keeps the old speed.
						mService.setTimedFollowUpInterval( sendRate );
						updateSendRateLabel(true);
					}
				});
		builder.show();
	}
	
	private void showLimitRemoveDialog(final int interval) {
		lHelper.showLimitRemoveDialog(new Runnable() {
			public void run() {
				// isAdded stops the warning from opening once the fragment is no longer attached.
				if (isAdded())
					showSendLimitWarning(interval);
			}
		}, 
				new Prefs(getFragActivity()));
	}
	

	// Verify the rates allowed before changing speed
	private void checkCurrentRate( boolean isFixed ) {
		// Above the plan's hourly maximum, the slider snaps to the index for that maximum, the
		// service gets that interval, and an Upgrade/Nevermind dialog appears.
		final long maxSendRate = 3600000 / SBTConstants.SEND_RATES[send_rate_seekbar.getProgress()];
		final int currMax = Util.getMaxPerHour(mService);
		if (maxSendRate > currMax) {
			int index = Util.getMaxPerHourIndex(Util.getMaxPerHour(mService));
			mService.setTimedFollowUpInterval(SBTConstants.SEND_RATES[index]);
			send_rate_seekbar.setProgress(index);
			new BizNote(getActivity()).ShowDialog(getActivity().getString( R.string.warningSliderLimitedReach ), getString( R.string.warningSliderLimitedReachTitle ) , new BizNote.NoteButtonListener() {
				@Override
				public void buttonClicked(String buttonTitle) {
					if (buttonTitle.equals("Upgrade")) {
						Intent i = new Intent(getActivity(), LicenseScreen.class);
						i.putExtra("RequestUpgrade", true);
						startActivity(i);
						// Cancels notification id 0 after opening the upgrade screen.
						NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancel(0);
					} else if (buttonTitle.equals("Nevermind")) {
						// restore the label and slider to the current interval
						updateSendRateLabel(true);
					}
				}
			}, new String[]{"Upgrade", "Nevermind"});
		} else {
			Prefs p = new Prefs(getActivity());
			boolean hasLowTwilio = p.GetBoolean( getString( R.string.key_phone_opts_twilio ), false );

			// curIndex equals the slider progress here, because onProgressChanged set it while
			// dragging.
			final int interval = SBTConstants.SEND_RATES[curIndex];

			// Not fixed, no twilio and faster than the highest allowed interval
			if( !isFixed && !hasLowTwilio && interval < lHelper.getHighestInterval() ) {
				mService.setTimedFollowUpInterval( interval );
				updateSendRateLabel(true);
				showLimitRemoveDialog(interval);
			}
			// Not fixed, no twilio, fast speed and warning not yet shown
			else if (!isFixed && !hasLowTwilio && interval < 36000  && !displayedWarning) {
				showSendLimitWarning( interval );
			} else { // Setting speed here with all cases
				mService.setTimedFollowUpInterval(interval);
				updateSendRateLabel(true);
			}
		}
	}

	private void updateSendRateLabel(boolean updateSlider) {
		// The label always reflects the service's interval, but the slider moves only if that
		// interval exactly matches a SEND_RATES entry.
		long sendRate = 3600000 / mService.getTimedFollowUpInterval();
		sendRateLabel.setText("Current Speed: "+ sendRate +"/hour");

		if (updateSlider) {
			int x = mService.getTimedFollowUpInterval();

			// Get new location
			for( int index = 0; index < SBTConstants.SEND_RATES.length; index++ )
				if( x == SBTConstants.SEND_RATES [ index ] )
				{
					curIndex = index;
					send_rate_seekbar.setProgress(curIndex);
					break;
				}
		}
	}
	
	/**
	 * Returns false and shows an alert when activating a followup whose message is under 3
	 * characters; turning one off always passes through.
	 */
	private boolean checkLength( boolean active, String name, String msg )
	{
		if( active && msg.length() < 3 )
		{
			new BizNote(getFragActivity())
					.ShowAlert(name + "'s message is too short! Please type a longer message before activating.");
			return false;
		}
		return active;
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		
		mService = ((ScheduleMessages)getActivity()).getService();
		checkboxes();
	}
	
	// mark the data as loaded and refresh the speed label
	private void checkboxes()
	{
		// Posting defers the flag and label refresh until after the current resume pass has
		// finished.
		new Handler().post( new Runnable(){
			public void run()
			{
				dataLoaded = true;
				if (mService != null)
					updateSendRateLabel(true);
			}});
	}
	
	// Update the follow up
	private void save( int index )
	{
		// Each save writes the followup to the main database and then sends it to the web sync.
		if( followups != null )
		{
			followups[index].update( mService.getMainDb() );
			mService.sendWebFollowupSync(followups[index] ); //send to web
		}
	}
	
	private class EditListener implements View.OnClickListener
	{
		private final long index;
		public EditListener(long index_)
		{
			index = index_;
		}
		
		public void onClick( View v )
		{
			Intent i2 = new Intent(getFragActivity(), ScheduledMessageEditor.class);
			i2.putExtra("FollowupType", 0);
			i2.putExtra("FupTypeIndex", index);
			startActivityForResult(i2, REQ_FUP_EDIT);

		}
	}
	
	private class DeleteListener implements View.OnClickListener
	{
		private final long index;
		public DeleteListener(long index_)
		{
			index = index_;
		}
		
		public void onClick( View v)
		{
			BizDialog.Builder builder = new BizDialog.Builder(getFragActivity());
			// The followup is looked up by id only to show its name in the prompt.
			TimedFollowup tf = util.getTimedFollowup( mService.getMainDb(), index );
			builder.setTitle("Confirm Delete");
			builder.setMessage("Are you sure you want to delete the Timed Followup '" + tf.getName() + "'?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After deleting, the array is reloaded and the rows rebuilt, so positions
					// held by ActivatedListener stay aligned.
					TimedUtil.getInstance().deleteTimedFollowup(mService.getMainDb(), index);
					getFups();
					buildViews();
				}
			});
			builder.setNegativeButton("No", null);
			builder.create().show();
		}
	}

	// Give the user option to activate or deactivate
	private class ActivatedListener implements CompoundButton.OnCheckedChangeListener
	{
		private final int index;
		
		public ActivatedListener( int index_)
		{
			index = index_;
		}

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Without PERMISSIONS[1] the box is unchecked and the permission requested; nothing is
			// saved.
			if( permissionHelperMethods.checkPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1]) )
			{
				// Without SMS, turning a followup on shows a dialog and reverts it; turning one
				// off returns without saving.
				if (!hasSMS()) {
					if (isChecked) {
						ViewUtil.showNoSMSDialog(mService, getFragActivity());
						buttonView.setChecked(false);
					}
					return;
				}

				if (dataLoaded && followups != null)
				{
					boolean active = checkLength(isChecked, followups[index].getName(), followups[index].getMessage());
					// Reverting re-enters this listener. For example, if the user checks a
					// followup with a 2-character message, checkLength returns false and the box
					// is set to false. The second call then gets isChecked false, active matches
					// it, and the followup is saved as inactive.
					if (active != isChecked) {
						buttonView.setChecked(active);
						return;
					}
					followups[index].setActive(active);
					save(index);
				}
			}
			else {

				buttonView.setChecked(false);

				permissionHelperMethods.requestPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1], 0);

			}
		}
	}

	private PermissionHelperMethods permissionHelperMethods = PermissionHelperMethods.getInstance();

	@Override
	public void screenInitialized() {
		
	}
}
