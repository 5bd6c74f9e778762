/*
 * Shows one row for each weekday's scheduled special, plus a slider for the daily sending rate,
 * both backed by CoreService. Specials are loaded from the service's main database into the shared
 * specials array. buildViews turns that array into rows, and save writes it back after a toggle
 * changes. Activation checks run on a background thread that locks the fragment, the same lock
 * getSpecials and updateSpecials take. The slider position is an index into
 * SBTConstants.SEND_RATES, and a rate reaches the service only when a drag ends, after checks
 * against Util.getMaxPerHour, a LimitHelper and a one-time speed warning.
 */
package com.belvivan.belvivan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.util.LimitHelper;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTFragment;
import com.helper.PermissionHelperMethods;

public class DailySpecialsFragment extends BTFragment {

    /**
     * Request code for the editor that EditListener launches; formResult reloads the rows only for
     * results carrying this code.
     */
    private static final int REQ_FUP_EDIT = 297;

    /**
     * Saved in onAttach so getFragActivity still has an activity when getActivity returns null,
     * for example on the toggle's background thread.
     */
    Activity mActivity = null;

    private CoreService mService;

    private LinearLayout dailyCont;
    /**
     * One entry per weekday, indexed 0 to 6 in the order of SBTConstants.DAYS; buildViews reads
     * seven entries, and every reload replaces the whole array rather than editing it.
     */
    private DailySpecial[] specials;
    private TextView speedLabel;
    private LimitHelper lHelper;

    /**
     * Slider position into SBTConstants.SEND_RATES; onProgressChanged, updateSendRateLabel and
     * updateSpecials all overwrite it.
     */
    private int curIndex = 3;

    private SeekBar send_rate_seekbar;
    /**
     * Set the first time a special is switched on while daily specials are enabled, so the service
     * timer is restarted at most once per fragment instance.
     */
    private boolean reEnabled;

    private DailyUtil util = DailyUtil.getInstance();

    private PermissionHelperMethods permissionHelperMethods = PermissionHelperMethods.getInstance();

    /**
     * Mirrors the "DisplayedSMSLimitWarning" preference; once it is true the fast-speed warning is
     * skipped and fast rates apply directly.
     */
    private boolean displayedWarning;


    @Override
    public void $define() {
        setContentView(R.layout.dailyspecials);

        // Specials must be loaded first because buildViews reads seven of them.
        getSpecials();
        buildViews();
        lHelper = new LimitHelper(getFragActivity());
    }

    private void buildViews() {
        dailyCont = (LinearLayout) findViewById(R.id.specialContainer);
        // Clearing first lets buildViews run again after an edit without duplicating rows.
        dailyCont.removeAllViews();
        for (int i = 0; i < 7; i++) {
            View v = inflateLayout(R.layout.daily_special_layout);
            TextView day = (TextView) v.findViewById(R.id.title);
            TextView sendTo = (TextView) v.findViewById(R.id.msgSentToDetail);
            final TextView msg = (TextView) v.findViewById(R.id.msgDetail);

            sendTo.setText(specials[i].getContactName());
            msg.setText(specials[i].getMessage());
            day.setText(SBTConstants.DAYS[i]);

            Switch activate = (Switch) v.findViewById(R.id.activate);
            activate.setChecked(specials[i].isActive());
            // The listener keeps the row position, not the special itself, so it reads
            // specials[index] afresh on each toggle.
            activate.setOnCheckedChangeListener(new ActivatedListener(i));

            ImageView edit = (ImageView) v.findViewById(R.id.edit);
            // The editor gets the special's database id rather than its row position.
            edit.setOnClickListener(new EditListener(specials[i].getId()));

            dailyCont.addView(v);
        }
        speedLabel = (TextView) findViewById(R.id.lblDailySpeed);

        // Read before the slider is wired because checkCurrentRate consults it on the first
        // release.
        displayedWarning = new Prefs(getFragActivity()).GetBoolean("DisplayedSMSLimitWarning");
        addingSeekBar();
        updateSendRateLabel(true);
    }

    /**
     * Synchronized on the fragment, like the toggle thread and updateSpecials, so the array is not
     * swapped mid-update; without a service it falls back to the ScheduleMessages activity's, so
     * getActivity must be that activity then.
     */
    public synchronized void getSpecials() {
        if (mService != null) {
            specials = util.getDailySpecials(mService.getMainDb());

        } else {
            mService = ((ScheduleMessages) getActivity()).getService();
            specials = util.getDailySpecials(mService.getMainDb());
        }
    }

    private class EditListener implements View.OnClickListener {

        private final long index;

        public EditListener(long index) {
            this.index = index;
        }


        public void onClick(View v) {
            Intent i = new Intent(getFragActivity(), ScheduledMessageEditor.class);

            // Followup type 2 and the special's id travel as extras; the editor's result returns
            // through onActivityResult under REQ_FUP_EDIT.
            i.putExtra("FollowupType", 2);
            i.putExtra("FupTypeIndex", index);
            startActivityForResult(i, REQ_FUP_EDIT);
        }

    }

    private class ActivatedListener implements CompoundButton.OnCheckedChangeListener {

        private final int index;

        public ActivatedListener(int index) {
            this.index = index;
        }

        /**
         * Checks and database writes happen on a new thread, and UI changes are posted back; a
         * posted setChecked(false) fires this listener again with isChecked false, which marks the
         * special inactive, syncs and saves it.
         */
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            Runnable act = new Runnable() {
                @Override
                public void run() {

                    synchronized (DailySpecialsFragment.this) {
                    if (isChecked) {
                        // Nothing is saved on this path itself; the posted uncheck triggers the
                        // inactive path, which does the save.
                        if (!hasSMS()) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtil.showNoSMSDialog(mService, getFragActivity());
                                    buttonView.setChecked(false);
                                }
                            });
                            return;
                        }

                        // Reloads from the database so changes made elsewhere are not overwritten
                        // by a stale array.
                        specials = util.getDailySpecials(mService.getMainDb());
                        // checkLength rejects messages under three characters, e.g. "Hi" with two,
                        // and posts an alert for them.
                        if (!checkLength(isChecked, SBTConstants.DAYS[index], specials[index].getMessage())) {
                            getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    buttonView.setChecked(false);

                                }
                            });
                            specials[index].setActive(false);
                        } else {
                            specials[index].setActive(true);
                            // Stopping then starting the timer lets it pick up the newly active
                            // special; reEnabled limits this to once.
                            if (mService.isDailySpecialsEnabled() && !reEnabled) {
                                reEnabled = true;
                                // restart the daily specials timer once
                                mService.EnableDailySpecialsTimer(false);
                                mService.EnableDailySpecialsTimer(true);
                            }
                        }
                    } else {
                        specials[index].setActive(isChecked);
                    }
                    // Every path that reaches this line both syncs the special to the web and
                    // saves the whole array locally.
                    mService.sendWebFollowupSync(specials[index]);
                    save();
                    }
                }
            };
            new Thread(act).start();
        }
    }

    private boolean hasSMS() {
        return ((ScheduleMessages) getFragActivity()).hasSMS();
    }

    private Activity getFragActivity() {
        // getActivity is null before attach or after detach; the activity saved in onAttach is
        // used then.
        return getActivity() == null ? mActivity : getActivity();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        formResult(requestCode, resultCode);
    }

    private void formResult(int req, int result) {
        // Other request codes and cancelled edits leave the rows alone, and without a service
        // there is no database to reload from.
        if (req == REQ_FUP_EDIT && result == Activity.RESULT_OK && mService != null) {
            getSpecials();
            buildViews();
        }
    }

    public void setService(CoreService service) {
        mService = service;
    }

    private void addingSeekBar() {
        send_rate_seekbar = (SeekBar) findViewById(R.id.seekbar_one);
        setSeekbar();
        setListen();
    }

    private void setSeekbar() {
        // A maximum of length minus one makes every slider position a valid index into SEND_RATES.
        send_rate_seekbar.setMax(SBTConstants.SEND_RATES.length - 1);
        send_rate_seekbar.setProgress(curIndex);
    }

    private void setListen() {
        send_rate_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rates are applied only when the drag ends, not on every move.
                checkCurrentRate(isFixed());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //do nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // The label updates live while dragging: 3600000 divided by the rate gives the
                // per-hour figure, e.g. a rate of 36000 shows 100/hour.
                curIndex = progress;
                speedLabel.setText("Current Speed:" + (3600000L / SBTConstants.SEND_RATES[curIndex]) + "/hour");

            }
        });
    }

    /**
     * Tests whether the sending rate is set as fixed
     * or extension apps are in use.
     */
    protected boolean isFixed() {
        // Either preference being true counts as fixed, which skips the limit-helper and
        // fast-speed checks in checkCurrentRate.
        Prefs prefs = new Prefs(getFragActivity());
        return prefs.GetBoolean("sms_limit_fixed",
                false) ||
                prefs.GetBoolean("UseExtensionApps", false);
    }

    private void checkCurrentRate(boolean fixedRate) {
        // Compares the slider's messages per hour with Util.getMaxPerHour; e.g. a rate of 18000
        // means 200/hour and is clamped when the maximum is 100.
        if ((3600000 / SBTConstants.SEND_RATES[send_rate_seekbar.getProgress()]) >
                Util.getMaxPerHour(mService)) {
            // Clamps both the service and the slider to the index for the maximum; setProgress
            // also runs onProgressChanged, which updates curIndex and the label.
            int rateLimit = Util.getMaxPerHourIndex(Util.getMaxPerHour(mService));
            mService.setDailyRate(SBTConstants.SEND_RATES[rateLimit]);
            send_rate_seekbar.setProgress(rateLimit);

            BizNote limitAlert = new BizNote(getActivity());
            limitAlert.ShowDialog(getActivity().getString(R.string.warningSliderLimitedReach),//
                    getString(R.string.warningSliderLimitedReachTitle),//
                    new BizNote.NoteButtonListener() {

                        public void buttonClicked(String callback) {
                            // The callback text matches the button labels given in the last
                            // argument.
                            if (callback.equals("Upgrade")) {
                                Intent upgrade = new Intent(getActivity(),
                                        LicenseScreen.class);
                                upgrade.putExtra("RequestUpgrade", true);
                                startActivity(upgrade);
                                // Besides opening the upgrade screen, this clears the notification
                                // with id 0.
                                NotificationManager mNotificationManager =
                                        (NotificationManager) getActivity()
                                                .getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager
                                        .cancel(0);

                            } else {
                                if (callback.equals("Nevermind")) {
                                    // Refreshes the label and slider from the service rate, which
                                    // was already clamped above.
                                    updateSendRateLabel(true);
                                }
                            }
                        }
                    }, new String[]{"Upgrade", "Nevermind"});
        } else {
            // Despite its name this holds the rate value itself, taken at the curIndex that
            // onProgressChanged set.
            final int index = SBTConstants.SEND_RATES[curIndex];

            boolean doUseTwilio = new Prefs(getActivity()).GetBoolean(getString(R.string.key_phone_opts_twilio),
                    false);
            // The limit-helper and warning checks run only when the rate is not fixed and the
            // Twilio option is off.
            if (!fixedRate && !doUseTwilio) {
                if (lHelper == null) {
                    lHelper = new LimitHelper(getActivity());
                }
                // A rate below the helper's highest interval is applied at once before the
                // limit-remove dialog opens; that dialog's callback can show the speed warning,
                // which applies the same rate again.
                if (index < lHelper.getHighestInterval()) {
                    mService.setDailyRate(index);
                    updateSendRateLabel(true);
                    showLimitRemoveDialog(index);
                    return;
                }
            }

            // Rates under 36000, i.e. over 100/hour, trigger the warning until it has been
            // accepted once; after that they apply directly.
            if (!fixedRate && !doUseTwilio && index < 36000) {
                // warn once about fast sending speeds
                if (!displayedWarning) {
                    showSendLimitWarning(index);
                } else {

                    mService.setDailyRate(index);
                    updateSendRateLabel(true);
                }
            } else {
                mService.setDailyRate(index);
                updateSendRateLabel(true);
            }

        }
    }

    /**
     * The rate is applied only when "I Understand" is pressed, and that choice is stored so later
     * instances skip the warning; otherwise the service rate and label stay unchanged while the
     * slider keeps its new position.
     */
    public void showSendLimitWarning(final int index) {

        BizDialog.Builder builder = new BizDialog.Builder(getFragActivity());
        builder.setTitle("WARNING!!")
                .setMessage(getString(R.string.speedWarningText))
                .setPositiveButton("I Understand", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        displayedWarning = true;
                        new Prefs(getFragActivity()).StoreBoolean("DisplayedSMSLimitWarning", displayedWarning);
                        mService.setDailyRate(index);
                        updateSendRateLabel(true);

                    }
                })
        ;

        builder.show();
    }

    private void showLimitRemoveDialog(final int index) {
        lHelper.showLimitRemoveDialog(new Runnable() {
            @Override
            public void run() {
                // Prevents showing a dialog after the fragment has been removed.
                if (isAdded()) {
                    showSendLimitWarning(index);
                }
            }
        }, new Prefs(getFragActivity()));
    }

    /**
     * Shows the service's current rate, e.g. 72000 as 50/hour; with updateSlider it moves the
     * slider to the SEND_RATES entry equal to that rate, and leaves it in place if none matches.
     */
    private void updateSendRateLabel(boolean updateSlider) {
        int speed = (3600000 / mService.getDailyRate());
        speedLabel.setText("Current Speed: " + speed + "/hour");
        if (updateSlider) {
            int rate = mService.getDailyRate();
            for (int i = 0; i < SBTConstants.SEND_RATES.length; i++) {
                if (rate == SBTConstants.SEND_RATES[i]) {
                    curIndex = i;
                    send_rate_seekbar.setProgress(curIndex);
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when activation was asked for and the message has at least three
     * characters; the alert is posted because this runs on the toggle thread.
     */
    private boolean checkLength(boolean activated, final String day, String msg) {
        if (activated && msg.length() < 3) {
            post(new Runnable() {
                @Override
                public void run() {
                    BizNote note = new BizNote(getFragActivity());
                    note.ShowAlert(day + "'s message is too short! Please type a longer message before activating.");
                }
            });

            return false;
        } else {
            return activated;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mService = new ScheduleMessages().getService();
        // The service is fetched from the hosting ScheduleMessages activity each time the fragment
        // resumes.
        mService = ((ScheduleMessages) getActivity()).getService();
        loadUpdateSpecials();

    }

    private void loadUpdateSpecials() {
        // The Handler is bound to the thread running onResume, so the load runs there after
        // onResume returns and may safely touch speedLabel.
        Handler handler = new Handler();
        Runnable load = new Runnable() {
            @Override
            public void run() {
                if (mService == null) {
                    // Fails loudly here rather than letting updateSpecials dereference a null
                    // service.
                    throw new RuntimeException("Service class is null!");
                }

                mService.getDebugStatus();
                updateSpecials();
            }
        };
        handler.post(load);
    }

    private void save() {
        // Writing needs the second of the helper's permissions; without it the write is deferred
        // to onRequestPermissionsResult under request code 9000.
        if (permissionHelperMethods.checkPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1])) {
            util.updateSpecials(mService.getMainDb(), specials);
        } else {
            permissionHelperMethods.requestPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1],
                    9000);
        }

    }

    private synchronized void updateSpecials() {
        // getIndex gives -1 for a rate not in SEND_RATES, and curIndex then falls back to position
        // 1; the slider itself is not moved here.
        curIndex = SBTConstants.getIndex(mService.getDailyRate());
        if (curIndex == -1) {
            curIndex = 1;
        }
        int speed = (3600000 / SBTConstants.SEND_RATES[curIndex]);
        speedLabel.setText("Current Speed: " + speed + "/hour");
        specials = util.getDailySpecials(mService.getMainDb());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void screenInitialized() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 9000:
                // Only code 9000, raised by save, is handled; on grant it writes the current
                // specials array, which may have changed since the request.
                boolean _havingPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (_havingPermission) util.updateSpecials(mService.getMainDb(), specials);
                break;
        }
    }
}
