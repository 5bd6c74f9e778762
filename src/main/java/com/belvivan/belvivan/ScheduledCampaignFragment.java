/*
 * A screen that lists the scheduled campaigns stored in the service's main database and lets the
 * user add, edit, switch on or off and delete them, and set the send rate. Campaigns are loaded
 * with SchedUtil into the shared followups list, and generateFollowUps builds one row per entry
 * with listeners for the checkbox, edit and delete. Editing happens in ScheduledMessageEditor,
 * started for result with REQ_FUP_EDIT, and an OK result reloads everything through
 * getServiceInstance. The seekbar position is an index into SBTConstants.SEND_RATES, and releasing
 * it runs checkCurrentRate, which caps the rate and may warn before it sets the service interval.
 * A static refresh listener on ScheduleMessages is registered in $define and removed in onDestroy
 * only while it is still this fragment's listener.
 */
package com.belvivan.belvivan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.handlers.ScheduledFollowUpHandler;
import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.util.LimitHelper;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.AlarmScheduler;
import com.belvivan.framework.BTFragment;
import com.helper.PermissionHelperMethods;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment hosted by a ScheduleMessages activity, which several methods cast getActivity() or
 * getFragActivity() to.
 */
public class ScheduledCampaignFragment extends BTFragment {

    private LinearLayout followContainer;
    private ImageButton add;
    private ArrayList<String> groupList;
    private TextView sendRateLabel;
    private SeekBar send_rate_seekbar;
    /**
     * One hour in milliseconds. Dividing it by a send interval in milliseconds gives messages per
     * hour, e.g. 3600000 / 60000 = 60.
     */
    private static final int ONE_HOUR = 3600000;
    /**
     * Preference key stored as true once the user ticks the "don't show" box in the warning shown
     * before adding a campaign.
     */
    private final String KEYWORD_WARNING_SCHED = "warning_sched";
    private SchedUtil util = SchedUtil.getInstance();
    /**
     * Seekbar position and index into SEND_RATES. It starts at 3 until syncSeekbar finds the
     * service's interval in the table, and onProgressChanged keeps it equal to the seekbar
     * progress.
     */
    private int curIndex = 3;
    /**
     * Request code for ScheduledMessageEditor. formResult reacts to no other code.
     */
    private static final int REQ_FUP_EDIT = 715;
    /**
     * Can be null until setService, onResume or a lazy lookup through the host activity supplies
     * it.
     */
    private CoreService mService;
    private LimitHelper lHelper;
    /**
     * Row i in followContainer matches followups.get(i), because ActivatedListener looks entries
     * up by position, so the list and the rows must be rebuilt together.
     */
    private ArrayList<ScheduledCampaign> followups;
    /**
     * Kept so onDestroy can check whether the static listener is still the one this instance
     * registered.
     */
    private ScheduleMessages.RefreshListener refreshListener;
    private PermissionHelperMethods permissionHelperMethods = PermissionHelperMethods.getInstance();

    public void setService(CoreService service) {
        mService = service;
    }

    public ScheduledCampaignFragment() {
    }

    /**
     * Inflates the layout, drops any old rows and cached campaigns, wires the views, then
     * registers the refresh callback that reloads campaigns from the database and rebuilds the
     * rows.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public void $define() {
        setContentView(R.layout.scheduledfollowups);
        if (followContainer != null) {
            followContainer.removeAllViews();
        }
        if (followups != null) {
            followups.clear();
        }
        if (followups != null) {
            followups.clear();
        }
        note = new BizNote(getFragActivity());
        defineComponents();
        groupList = new ArrayList<String>();
        // The listener is a static slot, so a newer fragment overwrites it. Inside it, a null
        // mService is fetched from the host ScheduleMessages before the database is read.
        ScheduleMessages.rListener = new ScheduleMessages.RefreshListener() {
            @Override
            public void onRefresh() {
                if (mService != null) {
                    followups = util.getScheduledCampaigns(mService.getMainDb());
                } else {
                    mService = ((ScheduleMessages) getActivity()).getService();
                    followups = util.getScheduledCampaigns(mService.getMainDb());
                }
                generateFollowUps();
            }
        };
        refreshListener = ScheduleMessages.rListener;
        lHelper = new LimitHelper(getFragActivity());
    }

    @Override
    public void onDestroy() {
        // Identity check, so a listener registered later by another instance is left in place.
        if (ScheduleMessages.rListener == refreshListener) {
            ScheduleMessages.rListener = null;
        }
        refreshListener = null;
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        formResult(requestCode, resultCode, data);
    }

    /**
     * Falls back to the activity captured in onAttach when getActivity() returns null, so
     * callbacks that run while the fragment is detached still get a Context.
     */
    private Activity getFragActivity() {
        return getActivity() == null ? mActivity : getActivity();
    }

    Activity mActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void screenInitialized() {
    }

    private boolean hasSMS() {
        return ((ScheduleMessages) getFragActivity()).hasSMS();
    }

    private BizNote note;

    /**
     * Only an OK result from the editor reloads groups, campaigns and rows. A cancelled edit
     * leaves the list as it is.
     */
    private void formResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_FUP_EDIT:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                getServiceInstance();
                break;

        }
    }

    /**
     * Shows the service's current rate in the label. When the flag is true it also moves the
     * seekbar to the SEND_RATES index equal to the service interval; if no entry matches, curIndex
     * and the seekbar stay where they are. Example: an interval of 120000 ms shows "30/hour".
     */
    private void syncSeekbar(boolean supressNotice) {

        if (mService == null) {
            mService = ((ScheduleMessages) getFragActivity()).getService();
        }
        // With no service yet the label and seekbar are left untouched.
        if (mService == null)
            return;

        // Integer division truncates, and it needs a nonzero interval from the service.
        int rate = ONE_HOUR / mService.getScheduledFollowUpInterval();
        sendRateLabel.setText("Current Speed: " + rate
                + "/hour");
        // setProgress also fires onProgressChanged, which sets curIndex and rewrites the label
        // with the same rate.
        if (supressNotice) { // move the seekbar to the service's current interval
            int curRate = mService.getScheduledFollowUpInterval();

            for (int i = 0; i < SBTConstants.SEND_RATES.length; i++) {
                if (curRate == SBTConstants.SEND_RATES[i]) {
                    curIndex = i;
                    send_rate_seekbar.setProgress(curIndex);
                    break;
                }
            }
        }
    }

    /**
     * Trims the entered name and reopens the text dialog for names holding a single quote or
     * shorter than 2 characters. The dialog's callback calls this method again, so it loops until
     * a valid name arrives. A valid name creates a campaign, adds its row, inserts it into the
     * database and opens the editor on it.
     */
    private void noteTextReturn(String txt) {

        String returned = txt.trim();
        if (returned.contains("'")) {
            note.ShowTextDialog(
                    "Please enter a name at least 2 characters long. Name cannot contain single quotation marks.",
                    "Invalid name", new BizNote.NoteTextListener() {
                        @Override
                        public void TextReturned(String text) {
                            noteTextReturn(text);
                        }
                    });
        } else if (returned.length() < 2) {
            note.ShowTextDialog(
                    "Please enter a name at least 2 characters long. Please only use letters and numbers (no other characters such as !, ?, \\, etc...)",
                    "Invalid name", new BizNote.NoteTextListener() {
                        @Override
                        public void TextReturned(String text) {
                            noteTextReturn(text);
                        }
                    });
        } else {
                // The list size is the position the new campaign takes once it is appended below,
                // which is what ActivatedListener needs to find it.
                int ID = followups.size();

                ScheduledCampaign sca = new ScheduledCampaign();
                sca.setName(returned);
                View layView = inflateLayout(R.layout.scheduled_followup_layout);
                TextView title = (TextView) layView.findViewById(R.id.title);
                title.setText(sca.getName());
                CheckBox cb = (CheckBox) layView.findViewById(R.id.activate);
                cb.setChecked(sca.isActive());
                cb.setOnCheckedChangeListener(new ActivatedListener(ID));

                ImageView edit = (ImageView) layView.findViewById(R.id.edit);
                edit.setOnClickListener(new EditListener(sca.getId()));

                ImageView del = (ImageView) layView.findViewById(R.id.delete);
                del.setOnClickListener(new DeleteListener(sca.getId()));

                followContainer.addView(layView);

                sca.insert(mService.getMainDb());
                followups.add(sca);

                // Opened after the insert so the editor receives the id the new row got in the
                // database.
                Intent vIntent = new Intent(getFragActivity(),
                        ScheduledMessageEditor.class);
                vIntent.putExtra("FollowupType", 1);
                vIntent.putExtra("FupTypeIndex", sca.getId());
                vIntent.putExtra("NewFollowup", true);
                startActivityForResult(vIntent, REQ_FUP_EDIT);
            }
    }

    /**
     * Opens the editor with index -1 and the new-campaign flag, so no database row exists until
     * the editor creates one. The OK result then reloads the list through formResult.
     */
    private void addFollowUp() {
        Intent addIntent = new Intent(getFragActivity(), ScheduledMessageEditor.class);
        addIntent.putExtra("FollowupType", 1);
        addIntent.putExtra("FupTypeIndex", -1);
        addIntent.putExtra("NewFollowup", true);
        startActivityForResult(addIntent, REQ_FUP_EDIT);
    }

    private void defineComponents() {

        add = (ImageButton) findViewById(R.id.followAddMsg);
        // Unless the user has turned the warning off, a dialog comes first, and only its Ok button
        // goes on to addFollowUp. The preference is stored only when the checkbox is ticked at
        // that moment.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!new Prefs(getFragActivity()).GetBoolean(KEYWORD_WARNING_SCHED, false)) {
                    final BizDialog.Builder builder = new BizDialog.Builder(getFragActivity());
                    builder.setTitle("Warning!");
                    View v = inflateLayout(R.layout.sched_followup_info_dialog);
                    final CheckBox dontshow = (CheckBox) v.findViewById(R.id.dontshow);
                    builder.setContentView(v);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Prefs p = new Prefs(getFragActivity());
                            if (dontshow.isChecked())
                                p.StoreBoolean(KEYWORD_WARNING_SCHED, true);
                            addFollowUp();
                        }
                    });
                    builder.show();
                } else {
                    addFollowUp();
                }

            }
        });
        followContainer = (LinearLayout) findViewById(R.id.followupArea);
        sendRateLabel = (TextView) findViewById(R.id.lblsFollowSpeed);
        // Runs after sendRateLabel is found, since the seekbar listener writes to that label.
        addingSeekBar();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes the service again on each resume, so a restarted service is picked up.
        mService = ((ScheduleMessages) getActivity()).getService();
        getServiceInstance();
        // getServiceInstance already moved the seekbar when a service exists; this call only
        // refreshes the label.
        syncSeekbar(false);
    }

    /**
     * setSeekbar runs before setListen, so the initial setProgress does not yet reach the
     * listener.
     */
    private void addingSeekBar() {
        send_rate_seekbar = (SeekBar) findViewById(R.id.seekbar_one);
        setSeekbar();
        setListen();
    }

    private void setSeekbar() {
        // Max is the last index, so every progress value maps straight onto an entry of
        // SEND_RATES.
        send_rate_seekbar.setMax((SBTConstants.SEND_RATES.length - 1));
        send_rate_seekbar.setProgress(curIndex);
    }

    private void setListen() {
        send_rate_seekbar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Fires on drags and on programmatic setProgress. It only updates curIndex and
                    // the label; the service interval changes on release.
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        curIndex = progress;
                        sendRateLabel.setText("Current Speed:"
                                + ONE_HOUR / SBTConstants.SEND_RATES[curIndex]
                                + "/hour");
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // The new rate is applied when the finger lifts. Warnings are suppressed when
                    // a fixed SMS limit or extension apps are turned on.
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        checkCurrentRate(isFixed());
                    }
                });
    }

    /**
     * True when either preference is set; both default to false.
     */
    protected boolean isFixed() {
        Prefs p = new Prefs(getFragActivity());
        boolean fixed = p.GetBoolean("sms_limit_fixed", false);
        boolean usesExtApps = p.GetBoolean("UseExtensionApps", false);
        return fixed || usesExtApps;
    }

    /**
     * Set once the user accepts the speed warning. It starts false for each instance, and the
     * stored preference is not read back in this class.
     */
    boolean displayedWarning = false;

    /**
     * The chosen interval reaches the service only through "I Understand". If the dialog is closed
     * any other way, the service keeps its old interval.
     */
    public void showSendLimitWarning(final int interval) {
        BizDialog.Builder builder = new BizDialog.Builder(getFragActivity());
        builder.setTitle("WARNING!!")
                .setMessage(getString(R.string.speedWarningText))
                .setPositiveButton("I Understand",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                displayedWarning = true;
                                new Prefs(getFragActivity()).StoreBoolean(
                                        "DisplayedSMSLimitWarning",
                                        displayedWarning);
                                mService.setScheduledFollowupInterval(interval);
                                syncSeekbar(true);
                            }
                        });
        builder.show();
    }

    /**
     * LimitHelper decides when to run the callback. isAdded() keeps it from opening a dialog once
     * the fragment has left its activity.
     */
    private void showLimitRemoveDialog(final int interval) {
        lHelper.showLimitRemoveDialog(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    showSendLimitWarning(interval);
                }
            }
        }, new Prefs(getFragActivity()));
    }

    /**
     * Applies the seekbar's rate to the service. Rates above Util.getMaxPerHour are capped with an
     * upgrade prompt. Otherwise, unless warnings are suppressed or Twilio is in use, rates faster
     * than LimitHelper's highest interval are applied and then followed by the limit dialog, and
     * intervals under 36000 ms show the one-time speed warning before anything is applied.
     */
    private void checkCurrentRate(boolean supressWarning) {
        // This value is messages per hour for the chosen position, e.g. a SEND_RATES entry of
        // 30000 ms gives 120.
        int theoretical_interval = ONE_HOUR
                / SBTConstants.SEND_RATES[send_rate_seekbar.getProgress()];
        // Interval in milliseconds, read through curIndex, which onProgressChanged keeps equal to
        // the progress read above.
        int interval = SBTConstants.SEND_RATES[curIndex];

        if (theoretical_interval > Util.getMaxPerHour(mService)) {
            // Snaps to the index allowed for the maximum hourly rate, sets the service to it and
            // moves the seekbar there.
            int lowerRate = Util.getMaxPerHourIndex(Util.getMaxPerHour(mService));
            mService.setScheduledFollowupInterval(SBTConstants.SEND_RATES[lowerRate]);
            send_rate_seekbar.setProgress(lowerRate);
            // Upgrade opens the license screen asking for an upgrade and cancels notification id
            // 0. Nevermind resyncs the seekbar to the service's interval, which is the capped one
            // set above.
            new BizNote(getActivity()).ShowDialog(getActivity().getString(R.string.warningSliderLimitedReach),
                    getString(R.string.warningSliderLimitedReachTitle),
                    new BizNote.NoteButtonListener() {

                        @Override
                        public void buttonClicked(String buttonText) {
                            if (buttonText.equals("Upgrade")) {
                                Intent i = new Intent(getActivity(), LicenseScreen.class);
                                i.putExtra("RequestUpgrade", true);
                                startActivity(i);

                                NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Service.NOTIFICATION_SERVICE);
                                mNotificationManager.cancel(0);
                            } else if (buttonText.equals("Nevermind")) {
                                syncSeekbar(true);
                            }
                        }
                    }, new String[]{"Upgrade", "Nevermind"}
            );
        } else {
            boolean usesTwilio = new Prefs(getActivity()).GetBoolean(getString(R.string.key_phone_opts_twilio), false);
            if (!supressWarning && !usesTwilio) {
                // A smaller interval means faster sending. The rate is applied before the dialog,
                // so it stays in effect whatever the dialog returns.
                if (interval < lHelper.getHighestInterval()) {
                    mService.setScheduledFollowupInterval(interval);
                    syncSeekbar(true);
                    showLimitRemoveDialog(interval);
                    return;
                } else if (interval < 36000 && !displayedWarning) {
                    showSendLimitWarning(interval);
                    return;
                }
            }

            // Reached when warnings are suppressed, Twilio is used, or the rate triggers neither
            // warning.
            mService.setScheduledFollowupInterval(interval);
            syncSeekbar(true);
        }
    }

    /**
     * Does nothing without a service. Otherwise it reloads group names and campaigns, rebuilds the
     * rows and moves the seekbar to the service's interval.
     */
    private void getServiceInstance() {
        if (groupList == null)
            groupList = new ArrayList<String>();
        if (mService != null) {
            getGroupList();
            followups = util.getScheduledCampaigns(mService.getMainDb());
            generateFollowUps();
            syncSeekbar(true);
        }
    }

    /**
     * Rebuilds groupList from scratch so repeated calls do not pile up. Three fixed entries come
     * first, then the user's groups, then groups linked to standard auto-replies; a group in both
     * sources appears twice.
     */
    private void getGroupList() {
        GroupUtil gUtil = GroupUtil.getInstance();
        ReplyUtil rUtil = ReplyUtil.getInstance();
        ArrayList<ContactGroup> groups = gUtil.getUserContactGroups(mService
                .getMainDb());
        ArrayList<AutoReply> arList = rUtil.getAutoReplies(
                mService.getMainDb(), AutoReply.STANDARD);
        // Cleared after both database reads, so the list is never left half-built by a read
        // between the two.
        groupList.clear();
        groupList.add("All Contacts");
        groupList.add("Second Response");
        groupList.add("Third Response");
        int sizeL = groups.size();
        for (int i = 0; i < sizeL; i++) {
            groupList.add(groups.get(i).getName());
        }
        int size = arList.size();
        for (int i = 0; i < size; i++) {
            ContactGroup cg = arList.get(i).getLinkedGroup(mService.getMainDb());
            if (cg != null) {
                groupList.add(cg.getName());
            }
        }

    }

    /**
     * Clears the container and inflates one row per campaign. ActivatedListener gets the list
     * position, while the edit and delete listeners get the database id. If no list is cached it
     * is reloaded first, which needs mService set.
     */
    public void generateFollowUps() {
        followContainer.removeAllViews();
        if (followups == null) { // nothing cached, reload from the database
            followups = util.getScheduledCampaigns(mService.getMainDb());
        }
        int size = followups.size();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                ScheduledCampaign sca = followups.get(i);
                View layView = inflateLayout(R.layout.scheduled_followup_layout);
                TextView title = (TextView) layView.findViewById(R.id.title);
                title.setText(sca.getName());
                CheckBox cb = (CheckBox) layView.findViewById(R.id.activate);
                cb.setChecked(sca.isActive());
                cb.setOnCheckedChangeListener(new ActivatedListener(i));
                ImageView img = (ImageView) layView.findViewById(R.id.edit);
                img.setOnClickListener(new EditListener(sca.getId()));

                ImageView deleteImg = (ImageView) layView.findViewById(R.id.delete);
                deleteImg.setOnClickListener(new DeleteListener(sca.getId()));
                // Completed campaigns show a white "Completed" status. A running one then rewrites
                // the same view in yellow.
                if (sca.isCompleted()) {
                    TextView statusView = (TextView) layView
                            .findViewById(R.id.status);
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText("Completed");
                    statusView.setTextColor(getResources().getColor(R.color.White));
                }
                if (isMessageRunning(sca)) {
                    TextView statusView = (TextView) layView
                            .findViewById(R.id.status);
                    statusView.setText("Running");
                    statusView.setTextColor(Color.YELLOW);
                }

                // Time and date views are filled only when the stored value is nonzero; zero means
                // the field is unset, as validateFollowUp also assumes.
                if (sca.getTime() != 0) {
                    Date date = new Date();
                    long millis = 1530813600000000L;
                    date = new Date(millis);
                    Log.e("time_f 1", sca.getTime() + " ");
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String time_f = sdf.format(new Date(sca.getTime()));
                    TextView timeView = (TextView) layView.findViewById(R.id.time);
                    // Formats the stored millis in the device's own time format and local zone.
                    timeView.setText(DateFormat.getTimeFormat(getActivity()).format(sca.getTime()));
                }
                if (sca.getDate() != 0) {
                    TextView dateView = (TextView) layView.findViewById(R.id.date);
                    dateView.setText(DateFormat.getDateFormat(getActivity()).format(sca.getDate()));
                }


                followContainer.addView(layView);
            }
        }
    }

    /**
     * The running campaign is matched by name, so campaigns sharing a name would all show
     * "Running" while the service is processing.
     */
    private boolean isMessageRunning(ScheduledCampaign sca) {
        return ScheduledFollowUpHandler.getCurrentMessage() != null && mService
                .isProcessingScheduledFollowups() && sca.getName().equals(
                ScheduledFollowUpHandler.getCurrentMessage().getName());
    }

    /**
     * Holds a list position rather than an id, so it is only correct while followups still matches
     * the rows it was built with; each path below ends by rebuilding them.
     */
    private class ActivatedListener implements CompoundButton.OnCheckedChangeListener {
        private final int index;

        public ActivatedListener(int index) {
            this.index = index;
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean active) {
            // Without the permission the box goes back to off and the permission is requested.
            // setChecked(false) re-enters this listener with active false whenever the box was on.
            if ((!permissionHelperMethods.checkPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1]))) {
                view.setChecked(false);
                permissionHelperMethods.requestPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1], 0);
            } else {
                if (active) {
                    if (!hasSMS()) {
                        ViewUtil.showNoSMSDialog(mService, getFragActivity());
                        // Unchecking here re-enters this listener with active false, which runs
                        // the deactivate path below before this return.
                        view.setChecked(false);
                        return;
                    }

                    // A failing check turns activation into a deactivation. A passing check may
                    // already have registered an alarm for this campaign.
                    if (!validateFollowUp(index, followups.get(index).getName(),
                            followups.get(index).getMessage())) {
                        view.setChecked(false);
                        active = false;

                    } else if (mService
                            .isScheduledMessagePending(followups.get(index))) {
                        // Continue keeps the stopped run's progress. Reload clears the follow-up
                        // store first. Both choices then activate and save the campaign.
                        note.ShowDialog(
                                "It looks like this scheduled message was stopped, and hasn't completed. Would you like to continue where it left off?",
                                "Continue Message?",
                                new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String buttonText) {
                                        if (buttonText.equals("Continue")) {
                                            ScheduledFollowUpHandler.continueMessage = true;
                                            ScheduledFollowUpHandler.reloadFollowup = true;
                                            followups.get(index).setActive(true);
                                            followups.get(index).update(
                                                    mService.getMainDb());
                                            generateFollowUps();

                                        } else {
                                            ScheduledFollowUpHandler.continueMessage = false;
                                            ScheduledFollowUpHandler.reloadFollowup = true;
                                            mService.clearFollowupDB();
                                            followups.get(index).setActive(true);
                                            followups.get(index).update(
                                                    mService.getMainDb());
                                            generateFollowUps();

                                        }
                                    }
                                }, new String[]{"Continue", "Reload"});
                        // Saved as inactive until the user picks an option in the dialog above.
                        active = false;
                    } else if (followups.get(index).isCompleted()) {
                        // Only Resend clears the completed flag and activates the campaign again.
                        // Cancel leaves it saved as inactive by the code below.
                        note.ShowDialog(
                                "This message has already completed. Would you like to send it out again?",
                                "Message complete",
                                new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String buttonText) {
                                        if (buttonText.equals("Resend")) {
                                            followups.get(index).setCompleted(false);
                                            followups.get(index).setActive(true);
                                            followups.get(index).update(
                                                    mService.getMainDb());
                                            ScheduledFollowUpHandler.setCurrentFollowupActive(mService, followups.get(index), true);
                                            generateFollowUps();

                                        }
                                    }
                                }, new String[]{"Resend", "Cancel"});
                        active = false;
                    } else if (!inPast(followups.get(index).getTime(),
                            followups.get(index).getDate())) {
                        followups.get(index).setCompleted(false);
                    } else {
                        BizNote.ShowAlert(
                                getFragActivity(),
                                "Followup message \""
                                        + followups.get(index).getName()
                                        + "\" is scheduled in the past. Please set a new time/date in the future.");
                        active = false;
                    }

                }

                // Every refused or unchecked case cancels the alarm keyed by the campaign name and
                // turns off the scheduled message timer.
                if (!active) {
                    AlarmScheduler sc = new AlarmScheduler(getActivity());
                    sc.cancelAlarm(followups.get(index).getName());
                    mService.EnableScheduledMessageTimer(false);
                }
                // The in-memory entry, the handler, the database and the web sync all receive the
                // same active state before the rows are rebuilt.
                followups.get(index).setActive(active);
                ScheduledFollowUpHandler.setCurrentFollowupActive(mService, followups.get(index), active);
                followups.get(index).update(mService.getMainDb());
                mService.sendWebFollowupSync((DBObject) followups.get(index));
                generateFollowUps();
            }

        }
    }

    /**
     * Holds the campaign's database id, which the editor receives as FupTypeIndex.
     */
    private class EditListener implements View.OnClickListener {
        private final long index;

        public EditListener(long index) {

            this.index = index;
        }

        @Override
        public void onClick(View view) {
            Intent vIntent = new Intent(getFragActivity(),
                    ScheduledMessageEditor.class);
            vIntent.putExtra("FollowupType", 1);
            vIntent.putExtra("FupTypeIndex", index);
            startActivityForResult(vIntent, REQ_FUP_EDIT);
        }
    }

    /**
     * Takes hour and minute from time and everything else, including seconds and millis, from
     * timeStamp, in the default time zone. Example: time at 14:30 and timeStamp at 09:05:20 on
     * some day give 14:30:20 on that day.
     */
    public static long getCheckTime(long time, long timeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        cal.setTimeInMillis(timeStamp);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minutes);
        return cal.getTimeInMillis();
    }

    /**
     * Needs a message of at least 2 characters and a nonzero date and time, alerting on the first
     * rule that fails. On success it registers an alarm keyed by the campaign name at
     * getSendTime(), unless one with that name is already registered, in which case the existing
     * alarm is kept.
     */
    private boolean validateFollowUp(int index, String name, String message) {
        if (message.length() < 2) {
            note.ShowAlert("Followup message \""
                    + name
                    + "\" too short. Followup "
                    + "will NOT be sent until corrected.");
            return false;
        } else if (followups.get(index).getDate() == 0) {
            note.ShowAlert("Followup message \"" + name
                    + "\" needs a date set before it can be sent.");
            return false;
        } else if (followups.get(index).getTime() == 0) {
            note.ShowAlert("Followup message \"" + name
                    + "\" needs a time set before it can be sent.");
            return false;
        }
        AlarmScheduler scheduler = new AlarmScheduler(getActivity());
        if (!scheduler.isAlarmRegistered(followups.get(index).getName())) {
            scheduler.addAlarm(followups.get(index).getName(), followups.get(index).getSendTime(), CoreService.class, true);
        }

        return true;
    }

    /**
     * Joins the date's day with the time's hour and minute, as getCheckTime does, and reports
     * whether that moment is before now. Example: date at midnight today, time 08:15, now 09:00,
     * so 08:15 is earlier and the result is true.
     */
    private static boolean inPast(long time, long date) {
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        Calendar nowCal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        nowCal.setTimeInMillis(date);
        nowCal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        nowCal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        return nowCal.getTimeInMillis() < now;

    }


    /**
     * Holds the campaign's database id. The confirm dialog reads the name by that id, and only
     * "Yes" deletes.
     */
    private class DeleteListener implements View.OnClickListener {

        private final long index;

        public DeleteListener(long index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            BizDialog.Builder delDialog = new BizDialog.Builder(
                    getFragActivity());
            delDialog.setTitle("Confirm Delete");
            delDialog
                    .setMessage("Are you sure you want to delete the Scheduled Followup '"
                            + util.getScheduledName(
                            mService.getMainDb(), index) + "'?");
            delDialog.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // After the delete the list is reloaded from the database instead of
                            // edited in place, so positions held by new ActivatedListeners match
                            // the rebuilt rows.
                            followContainer.removeAllViews();
                            util.deleteScheduledCampaign(mService.getMainDb(), index);
                            followups = util.getScheduledCampaigns(mService.getMainDb());
                            mService.clearFollowupDB();
                            generateFollowUps();

                        }
                    });
            delDialog.setNegativeButton("No", null);
            delDialog.create().show();

        }
    }
}
