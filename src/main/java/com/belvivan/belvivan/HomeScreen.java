/*
 * Runs the app's home menu: it measures the screen, forwards launch intents that carry OPEN_SCREEN
 * to the SMS or group-editor screens, and opens the feature screens and dialogs picked from its
 * buttons or action bar. Each onResume either deactivates to LicenseScreen, shuts down, restarts
 * or binds CoreService, and the bind callback then pulls web data once, checks for release notes
 * and checks SMS capability once. A restore goes through a permission check, then a dialog that
 * sets four flags, then a file picker whose callback hands the path and flags to the service.
 * Shutdown passes through askForFeebBackThenQuit, which may warn about a pending one-time alarm or
 * ask for feedback before killApp stops both services.
 */
package com.belvivan.belvivan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvevo.api.APIUtil;
import com.belvivan.R;
import com.belvivan.belvivan.handlers.OneTimeHandler;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.EncUtil;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.belvivan2.Btapp;
import com.belvivan.framework.AlarmScheduler;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.EncWeb;
import com.belvivan.framework.FilePicker;
import com.belvivan.framework.ThreadTimer;
import com.helper.OnRequestPermissionsResultCallback;
import com.helper.PermissionHelperMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreen extends BaseForm implements View.OnClickListener, OnRequestPermissionsResultCallback {

    /**
     * Intent extra key read by $define and onNewIntent; its presence forwards the same intent to
     * another screen.
     */
    public static final String OPEN_SCREEN = "Open Screen";
    /**
     * Values for the OPEN_SCREEN extra: 1 opens ContactGroupEditor, and any other value, including
     * a missing int that reads as 0, opens SMSHomeScreen.
     */
    public static final int SEND_MESSAGES = 0;
    public static final int CONTACTS_GROUP_EDITOR = 1;
    /**
     * Prefs key counting plain shutdowns; askForFeebBackThenQuit shows the feedback dialog only
     * once this count is above 2.
     */
    public static final String SHUTDOWNS = "TimesShutdown";
    /**
     * Prefs key, default true, that the feedback dialog's checkbox sets to false so the dialog is
     * never offered again.
     */
    public static final String SHOW_FEEDBACK = "ShowFeedbackDialog";
    public static final String OPEN_KEY_DIALOG = "OpenKeywordsDialog";
    /**
     * Prefs key read only by screeninit, separate from SHOW_FEEDBACK, which askForFeebBackThenQuit
     * checks again on its own.
     */
    private static final String ASK_FOR_FEEDBACK = "AskForFeedback";
    /**
     * Set to true in afterBind after the first capability check on a bind.
     */
    private static final String SMS_CAPABILITY_CHECKED = "SmsCapCheck";
    public static Boolean IS_SMS_PERMISSIONS_GRANTED = false;
    public static Boolean IS_CONTCTS_PERMISSIONS_GRANTED = false;
    public static Boolean IS_STORAGE_PERMISSIONS_GRANTED = false;
    /**
     * Static, so the flag set by a forwarded OPEN_SCREEN launch is shared by every instance of
     * this screen.
     */
    protected static boolean openScreen = false;

    /**
     * Static and set by windowSize to the shorter side of the usable screen, whatever the
     * orientation.
     */
    static int widthX;
    private Btapp btappInstance = Btapp.getInstance();
    /**
     * Single request code used for every startActivityForResult here; onActivityResult only passes
     * results up to the base class.
     */
    private final int REQ_CODE = 48735;
    /**
     * Holds the help dialog returned by show(), so the help buttons can dismiss it.
     */
    private BizDialog helpDiag;
    private int heightY;
    private int topHeight;
    private float Xratio;
    /**
     * Read only in screeninit, where true sends the screen to the shutdown path instead of
     * starting CoreService.
     */
    private boolean kill;
    private TinyDB db;
    /**
     * Two separate DataStore objects over this context: prefs is read for advanced mode, data
     * stores the SIM country code.
     */
    private DataStore prefs, data;
    /**
     * Picker created in $define; its listener calls restoreCustomersPicked once the user chooses a
     * file.
     */
    private FilePicker restoreCustomers;
    /**
     * These four flags choose what restoreDataBase restores. The restore dialog sets the ones it
     * shows back to true when it opens, then sets them from the user's choices.
     */
    private boolean restoreCusts = true;
    private boolean restoreData = true;
    private boolean restoreAcct = true;
    private boolean restoreTimed = true;
    /**
     * Set from the PullFromWeb extra and cleared by afterBind after one pull, so later rebinds do
     * not pull again.
     */
    private boolean pullData = false;
    private boolean landscape = false;
    /**
     * Starts true and is cleared after the first bind, so the SMS capability dialog appears at
     * most once per instance.
     */
    private boolean checkSMS = true;
    /**
     * Help number with tel: and smsto: scheme prefixes, ready for ACTION_DIAL and ACTION_SENDTO in
     * the help dialog.
     */
    String help_num, help_num_sms;
    /**
     * True between the start of a database restore and the posted completion callback.
     */
    private boolean restoring = false;
    private PermissionHelperMethods permissionHelperMethods = PermissionHelperMethods.getInstance();
    boolean clicking = false;

    /**
     * Setup hook: sizes the screen, creates the stores, reads the launch extras, sets the layout
     * and prepares the restore picker.
     */
    @Override
    protected void $define() {
        // Runs first so widthX, heightY and the ratio fields are set before anything uses them.
        windowSize();
        db = new TinyDB(this);
        prefs = new DataStore(this);
        data = new DataStore(this);
        btappInstance.smsHomeScreen = null;
        help_num = "tel:" + getResources().getString(R.string.belvivan_help_number);
        help_num_sms = "smsto:" + getResources().getString(R.string.belvivan_help_number);
        Intent intent = getIntent();
        // A launch carrying OPEN_SCREEN is passed on unchanged except for its target class, so its
        // other extras reach the next screen; this screen still finishes its own setup.
        if (intent.hasExtra(OPEN_SCREEN)) {
            openScreen = true;
            if (intent.getIntExtra(OPEN_SCREEN, 0) != 1) {
                intent.setClass(this, SMSHomeScreen.class);
                startActivity(intent);

            } else {
                intent.setClass(this, ContactGroupEditor.class);
                startActivity(intent);
            }
        }
        // A RequestUpgrade extra opens LicenseScreen at once, before the layout is set.
        if (intent.hasExtra("RequestUpgrade")) {
            Log.e("UPGRADE_REQ", "UPGRADE_REQ");
            upgradeClicked();
        }
        setLayout();

        /*
         * If we have a bundle that states we should pull data from the
         * web, then we set the pullData field to True.
         */
        if (intent.hasExtra("PullFromWeb")
                && intent.getBooleanExtra("PullFromWeb", false)) {
            pullData = true;
        }

        // The picker is built in restoring mode with the browse and row layouts; it stays idle
        // until restoreClicked calls Open.
        restoreCustomers = new FilePicker(this);
        restoreCustomers.setRestoring(true);
        // Set layouts
        restoreCustomers.Layout(R.layout.browse);
        restoreCustomers.rowLayout(R.layout.file_row);

        restoreCustomers.setFilePickedListener(new FilePicker.FilePickedListener() {
            @Override
            public void filePicked() {
                restoreCustomersPicked();
            }
        });

    }

    /**
     * Handles the two permission request codes used here: 100 from the restore menu item and 600
     * from the SMS capability dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restoreClicked();
                } else {
                    BizDialog.Builder builder = new BizDialog.Builder(this);
                    builder.setTitle("Warning");
                    builder.setMessage("Application will not work properly as you have denied few permissions. Please allow all the permissions.");
                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    // "Ask again" repeats the same request with code 100, so the user can loop
                    // between the system prompt and this warning until granting or cancelling.
                    builder.setNegativeButton("Ask again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            permissionHelperMethods.requestPermission(HomeScreen.this, permissionHelperMethods.PERMISSIONS[4], 100);
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            }
            break;
            case 600: {
                upgradeClicked();
            }
            break;
        }
    }

    /**
     * Repeats the forwarding of $define for an instance that is already running; PullFromWeb is
     * not read here, so a new intent cannot arm a pull.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(OPEN_SCREEN)) {
            openScreen = true;
            if (intent.getIntExtra(OPEN_SCREEN, 0) != 1) {
                intent.setClass(this, SMSHomeScreen.class);
                startActivity(intent);

            } else {
                intent.setClass(this, ContactGroupEditor.class);
                startActivity(intent);
            }
        }
        if (intent.hasExtra("RequestUpgrade"))
            upgradeClicked();
    }

    /**
     * Asks the bound service to pull data, passing a callback that rescans counts when the pull
     * finishes; needs mService to be bound, which afterBind guarantees.
     */
    private void advancePullingData() {
        mService.advancePullingData(HomeScreen.this, new Runnable() {

            @Override
            public void run() {
                refreshCountsAndScreen();
            }

        });
    }

    /**
     * Shows a short note and the title-bar spinner, then runs the service's full update on a
     * one-time background thread so the UI thread is not blocked.
     */
    public void refreshCountsAndScreen() {
        BizNote.ShowAlertShort(this, "Rescanning for updated contact counts...");
        setProgressBarIndeterminateVisibility(true);
        ThreadTimer.runOneTimeThread(new Runnable() {

            @Override
            public void run() {
                mService.ForceFullUpdateNoThread();
            }

        });
    }

    private void setLayout() {
        setContentView(R.layout.license_main);
    }

    /**
     * Fills both directions with weight 1, so siblings given these params share the parent's space
     * equally.
     */
    private LinearLayout.LayoutParams getParams_2() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        params.weight = 1;
        return params;
    }

    /**
     * Centered text whose size in sp comes from getFontSize, with h as the multiplier applied to
     * the base size.
     */
    private TextView setTV(String txt, float h) {
        TextView txtv = new TextView(this);
        txtv.setText(txt);
        txtv.setTextSize(HomeScreen.getFontSize(this, h));
        txtv.setGravity(Gravity.CENTER);
        return txtv;

    }

    /**
     * Same as setTV but also applies the app's text color resource.
     */
    private TextView setTVWithColor(String txt, float h) {
        TextView txtv = new TextView(this);
        txtv.setText(txt);
        txtv.setTextSize(HomeScreen.getFontSize(this, h));
        txtv.setGravity(Gravity.CENTER);
        txtv.setTextColor(getResources().getColor(R.color.belvivan_text));
        return txtv;

    }

    /**
     * Reuses an existing RelativeLayout found by IDd: clears its children, routes clicks to this
     * activity and then replaces its id with id, so later lookups by IDd no longer find it and
     * onClick sees the new id.
     */
    private RelativeLayout setRL(int id, int IDd) {
        RelativeLayout view = (RelativeLayout) findViewById(IDd);
        view.removeAllViews();
        view.setOnClickListener(this);
        view.setId(id);
        return view;
    }

    private LinearLayout setLL(int orientation) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(orientation);
        ll.setGravity(Gravity.CENTER);
        return ll;
    }

    private ImageView setIV(int id) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(id);
        return iv;
    }

    /**
     * Exit path shared by the shutdown action, screeninit and onResume; a scheduled one-time alarm
     * is checked first, because shutting down stops it from starting on its own.
     */
    private void askForFeebBackThenQuit() {
        // check for one time scheduled text before we shut it down.
        AlarmScheduler scheduler = new AlarmScheduler(HomeScreen.this);
        if (scheduler.isAlarmRegistered(OneTimeHandler.ONE_TIME_ALARM)) {
            new BizNote(HomeScreen.this)
                    .ShowDialog(
                            "You currently have a one time blast scheduled to start in the future. If you shutdown the app, it will NOT start on it's own. You will have to manually start it again.",
                            "One Time Scheduled", new BizNote.NoteButtonListener() {
                                @Override
                                public void buttonClicked(String button) {
                                    // Only the "Shutdown" button ends the app; "Nevermind" leaves
                                    // everything running.
                                    if (button.equals("Shutdown")) {
                                        killApp();
                                    }
                                }
                            }, new String[]{"Nevermind", "Shutdown"});
        } else {
            Prefs prefs = new Prefs(HomeScreen.this);
            // With feedback disabled the app shuts down at once without counting.
            if (prefs.GetBoolean(SHOW_FEEDBACK, true)) {
                Integer shutDowns = prefs.GetInt(SHUTDOWNS, 0);
                // Each plain exit adds one to the count, so the stored value goes 0 to 1, 1 to 2
                // and 2 to 3, and the fourth exit, reading 3, shows the dialog; the dialog path no
                // longer increments.
                if (shutDowns > 2) {
                    BizDialog.Builder builder = new BizDialog.Builder(
                            HomeScreen.this);
                    builder.setTitle("Tell us what you think");

                    LinearLayout frame = new LinearLayout(HomeScreen.this);
                    frame.setOrientation(LinearLayout.VERTICAL);
                    frame.setGravity(Gravity.CENTER_HORIZONTAL);

                    LinearLayout edittextframe = new LinearLayout(HomeScreen.this);
                    edittextframe.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);

                    final EditText text = new EditText(HomeScreen.this);
                    text.setTextColor(getResources().getColor(R.color.edit_text_colors));
                    ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    text.setLayoutParams(p);
                    edittextframe.addView(text);

                    final CheckBox dontshow = new CheckBox(HomeScreen.this);
                    dontshow.setText("Don't show this again");
                    frame.addView(edittextframe);
                    frame.addView(dontshow);

                    builder.setContentView(frame);

                    builder.setMessage("Send us a note on what we can do better!");

                    // Send only finishes this activity and does not call killApp, unlike Close.
                    builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (dontshow.isChecked()) {
                                Prefs prefs = new Prefs(HomeScreen.this);
                                prefs.StoreBoolean(SHOW_FEEDBACK, false);
                            }
                            String rec = text.getText().toString();
                            // An empty note or an unbound service shows a failure alert instead of
                            // sending.
                            if (!Util.isEmpty(rec) && mService != null) {
                                mService.sendFeedbackText(rec, true);
                            } else
                                BizNote.ShowAlert(HomeScreen.this, "Message unable to send!");

                            finish();
                        }
                    });

                    // Close stores the checkbox choice and then shuts the whole app down.
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (dontshow.isChecked()) {
                                Prefs prefs = new Prefs(HomeScreen.this);
                                prefs.StoreBoolean(SHOW_FEEDBACK, false);
                            }

                            killApp();
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                } else {
                    prefs.StoreInt(SHUTDOWNS, prefs.GetInt(SHUTDOWNS, 0) + 1);
                    killApp();
                }
            } else {
                killApp();
            }
        }
    }

    /**
     * Writes the shutdown log if the service is bound, stops both CoreService and LicenseService,
     * clears the running flag and finishes the application.
     */
    private void killApp() {
        if (mService != null)
            mService.shutdownLog();
        Intent stop = new Intent(getApplicationContext(), CoreService.class);
        getApplicationContext().stopService(stop);
        Intent stopp = new Intent(getApplicationContext(), LicenseService.class);
        getApplicationContext().stopService(stopp);
        SBTConstants.RUNNING = false;
        finishApplication();
    }

    /**
     * Arms an alarm that relaunches LicenseScreen 250 ms from now, then kills the app, so the new
     * start happens after the shutdown.
     */
    public void restartApp() {
        Intent mStartActivity = new Intent(this, LicenseScreen.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same fixed request code,
        // so only one relaunch is queued.
        PendingIntent mPendingIntent = PendingIntent.getActivity(
                getBaseContext(), mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 250,
                mPendingIntent);
        killApp();
    }

    /**
     * Opens the help video page in whatever app handles ACTION_VIEW for that address.
     */
    private void watchVideoClicked() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.textapp.example/video-help"));
        startActivity(i);
    }

    /**
     * Shares a plain-text recommendation through the system chooser titled "Share via".
     */
    private void shareWasClicked() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String m = "Check out this Textapp app. It is perfect for generating repeat customers." +
                "\n\n" + "https://play.google.com/store/apps/details?id=com.example.textapp";
        sendIntent.putExtra(Intent.EXTRA_TEXT, m);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    private void responderWasClicked() {
        autoResponseWasClicked();

    }

    /**
     * Base-class hook run once the service binding completes; mService is usable from here on.
     */
    @Override
    public void serviceBound() {
        afterBind();
    }

    @Override
    public void screenInitialized() {
        screeninit();

    }

    /**
     * Unbinds on every stop, so each onResume rebinds and afterBind runs again on each return to
     * this screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        UnBindService();
    }

    /**
     * Left empty: alarms delivered to this screen are ignored.
     */
    @Override
    public void onAlarm(int type, String sentBundle) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSyncFromWebFinished() {
    }

    /**
     * Opens LicenseScreen with TextLimitReached false, so it is not shown as a limit-reached
     * prompt.
     */
    private void upgradeClicked() {
        Intent i = new Intent(HomeScreen.this, LicenseScreen.class);
        i.putExtra("TextLimitReached", false);
        startActivityForResult(i, REQ_CODE);
    }

    @Override
    public void shutdownClicked() {
        askForFeebBackThenQuit();

    }

    @Override
    public void receivedMsgFromBTService(String serviceCmd) {

    }

    @Override
    public void serviceUnBound() {

    }

    private void autoResponseWasClicked() {
        startActivityForResult(new Intent(HomeScreen.this, Responders.class), REQ_CODE);
    }

    /**
     * When kill is set, ASK_FOR_FEEDBACK decides between the feedback path and an immediate kill;
     * otherwise CoreService is started only if it is not already running, so a second start is
     * avoided.
     */
    private void screeninit() {
        if (kill) {
            Prefs prefs = new Prefs(this);
            if (prefs.GetBoolean(ASK_FOR_FEEDBACK, true)) {
                askForFeebBackThenQuit();
            } else
                killApp();
        } else {
            // Check to see if service is running, before starting it.
            if (!Util.isMainServiceRunning(this)) {
                Intent startIntent = new Intent(getApplicationContext(),
                        CoreService.class);
                startService(startIntent);
            }
        }
    }

    private void followUpsWasClicked() {
        startActivityForResult(new Intent(HomeScreen.this,
                ScheduleMessages.class), REQ_CODE);
    }

    private void custOptsWasClicked() {
        startActivityForResult(new Intent(HomeScreen.this, ContactsManager.class), REQ_CODE);
    }

    private void txtMsgWasClicked() {
        startActivity(new Intent(HomeScreen.this, SMSHomeScreen.class));
    }

    private void statsWasClicked() {
        Intent intent = new Intent(this, StatsMenu.class);
        startActivityForResult(intent, REQ_CODE);
    }

    /**
     * Action bar handler; the restore item first needs the permission at index 4 of the helper's
     * list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_stats:
                statsWasClicked();
                return true;
            case R.id.action_restore:
                if (permissionHelperMethods.checkPermission(this, permissionHelperMethods.PERMISSIONS[4])) {
                    restoreClicked();
                } else {
                    // Requesting with code 100 ties the answer back to onRequestPermissionsResult,
                    // which opens restoreClicked on a grant.
                    permissionHelperMethods.requestPermission(HomeScreen.this, permissionHelperMethods.PERMISSIONS[4], 100);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called by the picker's listener; only paths ending in .db or .btb are restored, and the
     * check is case-sensitive, so "backup.DB" is refused.
     */
    private void restoreCustomersPicked() {
        boolean dbb = false;
        String file = restoreCustomers.SelectedFilePath();
        if (file.endsWith(".db") || file.endsWith(".btb")) {
            dbb = true;
        }
        if (dbb) {
            // A non-cancelable progress dialog is passed to the service, which receives it along
            // with the restore work.
            BizProgressDialog dialog = new BizProgressDialog($context());
            dialog.setCancelable(false);
            dialog.setTitle("Restoring Database");
            dialog.setMessage("Please wait while restoring the customer database.");
            dialog.show();
            restoring = true;

            // The four flags set by the restore dialog choose which parts of the backup the
            // service restores.
            mService.restoreDataBase(restoreCustomers.SelectedFilePath(), restoreCusts, restoreData,
                    restoreAcct, restoreTimed, dialog, new Runnable() {
                        @Override
                        public void run() {
                            // The completion callback defers its work through post instead of
                            // running it inline, then clears restoring and rescans counts.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    restoring = false;
                                    refreshCountsAndScreen();
                                }
                            });
                        }
                    });
        } else {
            new BizNote(this).ShowAlert("File is not a btb, or db file. Can't restore!");
        }
    }

    /**
     * Resets the flags for the items it will show to true, matching the all-checked boxes, before
     * the user changes any.
     */
    private void restoreClicked() {
        BizDialog.Builder builder = new BizDialog.Builder(
                this);
        String[] dialogList;
        boolean[] checkedList;
        restoreCusts = true;
        restoreData = true;
        restoreAcct = true;
        // Advanced mode adds a fourth item, the timed database, at index 3; without it
        // restoreTimed keeps its previous value.
        if (prefs.getBoolean(getString(R.string.key_advanced_mode))) {
            restoreTimed = true;
            dialogList = new String[]{"Contacts", "Data", "Account Info", "Timed Db"};
            checkedList = new boolean[]{true, true, true, true};
        } else {
            dialogList = new String[]{"Contacts", "Data", "Account Info"};
            checkedList = new boolean[]{true, true, true};
        }
        builder.setTitle("Select what to restore")
                .setMultipleChoiceItems(dialogList,
                        checkedList, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                                // Indices follow dialogList: 0 contacts, 1 data, 2 account info, 3
                                // timed database; each toggle writes its flag directly.
                                if (isChecked) {
                                    switch (which) {
                                        case 0:
                                            restoreCusts = true;
                                            break;
                                        case 1:
                                            restoreData = true;
                                            break;
                                        case 2:
                                            restoreAcct = true;
                                            break;
                                        case 3:
                                            restoreTimed = true;
                                    }
                                } else {
                                    switch (which) {
                                        case 0:
                                            restoreCusts = false;
                                            break;
                                        case 1:
                                            restoreData = false;
                                            break;
                                        case 2:
                                            restoreAcct = false;
                                            break;
                                        case 3:
                                            restoreTimed = false;
                                    }
                                }
                            }
                        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // OK opens the file picker, whose selection then runs restoreCustomersPicked with the
            // flags chosen here.
            public void onClick(DialogInterface dialog, int id) {
                restoreCustomers.Open();
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows any pending broadcast message, then chooses exactly one of four outcomes for this
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (SBTConstants.GCM_BROADCAST != null) {
            new BizNote(this).ShowDialog(SBTConstants.GCM_BROADCAST, "New Message From Textapp", null, new String[]{"OK"});
            // The broadcast text is cleared 100 ms after the dialog opens, so the same message is
            // not shown again on the next resume.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SBTConstants.GCM_BROADCAST = null;
                }
            }, 100);
        }

        // A match of the stored value against the fixed string takes precedence over the kill,
        // restart and bind branches: it releases and stops CoreService, then replaces this screen
        // with LicenseScreen in deactivation mode.
        if (db.GetValueFromSD("asbtactf.act").equals("OV834GJ723Jsakh834ndfF934DSJHF384df")) {
            if (boundService != null) {
                StopServiceOnUnbind(true);
                UnBindService();
            }
            // Both references are cleared so nothing on this screen reaches the stopped service.
            mService = null;
            boundService = null;
            if (Util.isMainServiceRunning(this))
                stopService(new Intent(this, CoreService.class));
            Intent intent = new Intent(this, LicenseScreen.class);
            intent.putExtra("LicenseType", "DeactivateWhileActive");
            // SINGLE_TOP with CLEAR_TOP reuses an existing LicenseScreen and drops the screens
            // above it; the zero transition and finish make the swap immediate.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else if (SBTConstants.KILL_APP) {
            askForFeebBackThenQuit();
        } else if (SBTConstants.RESTART_APP) {
            restartApp();
        } else {
            // Normal path: binding leads to serviceBound and then afterBind.
            BindToService(CoreService.class);
        }
    }

    /**
     * Runs on every bind; pullData and checkSMS keep the pull and the capability check to once per
     * instance, while release notes limit themselves by stored version.
     */
    private void afterBind() {
        mService.getDebugStatus();
        if (pullData) {
            advancePullingData();
            pullData = false;
        }
        checkAndShowReleaseNotes();
        if (checkSMS) {
            boolean hasSMSCap = checkSMSCapabilityAndNotify();
            Prefs prefs = new Prefs(this);
            // Stores the capability result for other screens and marks the check as done.
            prefs.StoreBoolean("HasSMSCapability", hasSMSCap);
            prefs.StoreBoolean(SMS_CAPABILITY_CHECKED, true);
            checkSMS = false;
        }
    }

    /**
     * Asks the metadata service for release notes when the stored checked version is lower than
     * the installed version code; the default of -1 makes the first run always ask.
     */
    private void checkAndShowReleaseNotes() {
        final Prefs data = new Prefs(this);
        final int lastCheck = data.GetInt("last_releasenotes_check", -1);
        final int currentAppVersion = Util.getAppVersionCode(this);
        // Example: stored 41 and installed 42 sends a request; stored 42 returns at once.
        if (lastCheck >= currentAppVersion)
            return;
        EncWeb web = new EncWeb(this);
        web.SSL(true);
        web.Url("https://mobile.textapp.example/metadata_secure");
        web.addHeader("api_key", "YOUR_API_KEY");
        web.addHeader("PostType", "JsonEncoded");
        try {
            JSONObject json = new JSONObject();
            json.put("app_version",
                    Util.getAppVersionCode(this));
            // A fresh AES key is generated for each request and given to both the web client and
            // the JSON encoder.
            byte[] key = APIUtil.generateAESKey();
            web.setAESKey(key);
            web.PostBytes(EncUtil.getEncodedJSON(this, key, json), new AltWeb.ResponseListener() {
                @Override
                public void Response(String responseJson) {
                    String releaseNotes = "";
                    // A response with the JSON read error text is ignored and nothing is stored,
                    // so the next bind asks again.
                    if (!responseJson.contains("Error: Unable to read JSONObject")) {
                        try {
                            JSONObject response = new JSONObject(responseJson);
                            releaseNotes = response.optString("release_notes", "");
                            int version = response.optInt("app_version", -1);
                            // store the last version we checked
                            data.StoreInt("last_releasenotes_check", version);
                            // Notes are shown only when non-empty and for this exact version; a
                            // response for 42 while 43 is installed stores 42 and shows nothing.
                            if (releaseNotes.length() > 0 && version == currentAppVersion) {
                                new BizNote(HomeScreen.this)
                                        .ShowDialog(releaseNotes, "Release Notes v" + Util.getAppVersion(HomeScreen.this),
                                                new BizNote.NoteButtonListener() {
                                                    @Override
                                                    public void buttonClicked(String button) {
                                                    }
                                                }, "Ok");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Errors are only printed; the stored version is unchanged, so a later bind
                // retries.
                @Override
                public void GotError(String errorTitle, String errorDetail) {
                    System.out.println(errorTitle);
                }
            }, true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks whether SMS can be sent and shows the matching notification dialog.
     *
     * @return true if the device supports telephony SMS or provider credentials are entered
     */
    public boolean checkSMSCapabilityAndNotify() {
        boolean hasServiceProvider = false;
        Prefs prefs = new Prefs(this);
        //if the user has supplied twilio info, just continue, we are good to go.
        if (prefs.GetString(getString(R.string.key_phone_opts_twilio_auth), "").length() > 0 &&
                prefs.GetString(getString(R.string.key_phone_opts_twilio_sid), "").length() > 0 &&
                prefs.GetString(getString(R.string.key_phone_opts_twilio_callerid), "").length() > 0) {
            hasServiceProvider = true;
            //If the phone has no sms support and the twilio fields are filled in, scrap
            // simcard and use twilio.
            if (!Util.hasTelephonySMSSupport(this)) {
                prefs.StoreBoolean(getString(R.string.key_phone_opts_simcard), false);
                prefs.StoreBoolean(getString(R.string.key_phone_opts_twilio), true);
            }


            // Clears the texter's send handler whenever provider settings exist, if the service is
            // bound.
            if (mService != null)
                mService.getTexter().setSendHandler(null);
        }


        if (!Util.hasTelephonySMSSupport(this) && !hasServiceProvider) {
            new BizNote(this).ShowDialog(20, Html.fromHtml(getString(R.string.SIMSupport)),
                    getString(R.string.SIMSupportTitle),
                    new BizNote.NoteButtonListener() {
                        @Override
                        public void buttonClicked(String button) {
                            if (button.equals("I agree")) {
                                permissionHelperMethods.requestPermission(HomeScreen.this,
                                        new String[]{permissionHelperMethods.PERMISSIONS[0]}, 600);
                            }
                        }
                    }, "I agree", "Ask Later");
        } else {
            // The SIM country code is upper-cased, and a null or empty value falls back to "US",
            // so "gb" becomes "GB".
            String cc = Util.getTelephoneyInstance(this).getSimCountryIso();
            if (cc != null && cc.length() > 0) {
                cc = cc.toUpperCase();
            } else
                cc = "US";
            data.StoreString(this.getString(R.string.country_code), cc);
            // This dialog also appears when telephony SMS is present; "Skip" adds a further note
            // only when the device cannot send SMS itself.
            new BizNote(this).ShowDialog(20, Html.fromHtml(getString(R.string.noSmsText)),
                    getString(R.string.noSmsTitle),
                    new BizNote.NoteButtonListener() {
                        @Override
                        public void buttonClicked(String button) {
                            if (button.equals("Choose Plan")) {
                                upgradeClicked();
                            } else {
                                if (!Util.hasTelephonySMSSupport(HomeScreen.this))
                                    new BizNote(HomeScreen.this).ShowDialog(20, Html.fromHtml(getString(R.string.skipText)), "",
                                            null, "OK");
                            }
                        }
                    }, "Choose Plan", "Skip");
        }
        // True when the device can send SMS itself or the provider settings are complete.
        return Util.hasTelephonySMSSupport(this) || hasServiceProvider;
    }

    /**
     * Chooses the advanced menu resource when advanced mode is on.
     */
    @Override
    public int MenuId() {
        if (SBTConstants.ADVANCED_MODE) {
            return R.menu.home_actions_advanced;
        }
        return R.menu.home_actions;
    }

    /**
     * Usable height is the screen height minus status and action bars; the two sides are then
     * swapped if needed so widthX is always the shorter one.
     */
    public void windowSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        widthX = displaymetrics.widthPixels;
        heightY = displaymetrics.heightPixels - getStatusBarHeight()
                - getActionBarHeight();
        // Example landscape: 1920 by 1080 with bars of 63 and 147 gives heightY 870, so widthX
        // becomes 870, heightY 1920 and topHeight 870.
        if (widthX > heightY) {
            landscape = true;
            int temp = heightY;
            heightY = widthX;
            widthX = temp;
            topHeight = widthX;
        } else {
            landscape = false;
            // Example portrait: width 1080 and usable height 1710 gives topHeight 1259 after
            // truncation, and Xratio 10.8.
            topHeight = (int) (widthX * 1.166f);
        }
        Xratio = widthX / 100f;

    }

    /**
     * Looks up the platform's status_bar_height dimension; 0 when the resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves the theme's action bar size on API 11 and later; below that the value stays 0.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            actionBarHeight = getResources().getDimensionPixelSize(
                    tv.resourceId);
        }
        // Values under 50 px fall back to one eighth of the raw screen width, for example 1080 / 8
        // = 135; widthX is already set when windowSize calls this.
        if (actionBarHeight < 50)
            actionBarHeight = widthX / 8;
        return actionBarHeight;
    }

    /**
     * Base size is the screen height over 32 divided by scaledDensity, truncated before
     * multiplying, then truncated again.
     */
    public static int getFontSize(Activity context, float xRatio) {
        Float fontsf = 0f;
        DisplayMetrics d = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(d);
        // Example: height 1920 gives 60, divided by density 3 gives 20, and xRatio 1.5 gives 30,
        // used as sp by TextView.setTextSize.
        fontsf = context.getResources().getDisplayMetrics().heightPixels / 32f;
        fontsf = fontsf / d.scaledDensity;
        return (int) (fontsf.intValue() * xRatio);
    }

    /**
     * Numeric button router: 1 SMS, 2 contacts, 3 follow-ups, 4 responders, 5 upgrade, 6 help, 7
     * share, 8 stats or log; other values do nothing.
     */
    protected void openFromButton(int i) {
        switch (i) {
            case 1:
                txtMsgWasClicked();
                break;
            case 2:
                custOptsWasClicked();
                break;
            case 3:
                followUpsWasClicked();
                break;
            case 4:
                responderWasClicked();
                break;
            case 5:
                upgradeClicked();
                break;
            case 6:
                helpMeClicked();
                break;
            case 7:
                shareWasClicked();
                break;
            case 8:
                statsLogClicked();
                break;
        }
    }

    /**
     * Layout button router keyed by view id, so buttons in the layout can use it directly; unknown
     * ids do nothing.
     */
    public void openFromButton(View v) {
        switch (v.getId()) {
            case (R.id.bbl):
                shareWasClicked();
                break;
            case (R.id.bbr):
                statsLogClicked();
                break;
            case (R.id.btl):
                upgradeClicked();
                break;
            case (R.id.btr):
                helpMeClicked();
                break;
            case (R.id.tbl):
                followUpsWasClicked();
                break;
            case (R.id.tbr):
                responderWasClicked();
                break;
            case (R.id.ttl):
                txtMsgWasClicked();
                break;
            case (R.id.ttr):
                custOptsWasClicked();
                break;
        }
    }

    /**
     * Lets the user pick stats or the message log; both open with CLEAR_TOP so an existing
     * instance is brought forward.
     */
    private void statsLogClicked() {
        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setMessage("Do you want to see stats, or view the log?");
        builder.setPositiveButton("Stats", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                startActivity(new Intent(HomeScreen.this, StatsMenu.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        builder.setNegativeButton("Log", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                startActivity(new Intent(HomeScreen.this, MsgLog.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * The help buttons dismiss helpDiag, which is set from show() at the end; they can only be
     * pressed after show has returned.
     */
    private void helpMeClicked() {
        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setTitle("Choose An Option");
        View v = inflateLayout(R.layout.help_me_dialog);
        Button videos = (Button) v.findViewById(R.id.videos);
        videos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                helpDiag.dismiss();
                watchVideoClicked();
            }
        });
        Button faq = (Button) v.findViewById(R.id.faq);
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDiag.dismiss();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getResources().getString(R.string.belvivan_faq)));
                startActivity(i);
            }
        });


        Button call = (Button) v.findViewById(R.id.callUs);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDiag.dismiss();
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse(help_num));
                startActivity(i);
            }
        });

        Button text = (Button) v.findViewById(R.id.textUs);
        text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                helpDiag.dismiss();
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse(help_num_sms));
                startActivity(i);
            }
        });
        Button rateUs = (Button) v.findViewById(R.id.writeReview);
        rateUs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                helpDiag.dismiss();
                // The market link is the only help action that catches a missing handler and shows
                // a toast.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(v.getContext(), "Can't not lauch market", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setContentView(v);
        builder.setNegativeButton("Close", null);
        builder.setCancelable(true);
        helpDiag = builder.show();
    }

    /**
     * Marks the view pressed and passes its id to the numeric openFromButton(int) switch; an id
     * outside that switch's cases does nothing.
     */
    @Override
    public void onClick(View v) {
        v.setPressed(true);
        openFromButton(v.getId());
    }

}
