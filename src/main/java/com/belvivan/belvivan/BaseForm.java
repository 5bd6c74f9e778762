/*
 * Base activity shared by the app's screens. It sets up the toolbar, reacts to alarm intents, and
 * routes the options menu to sync, backup, upgrade, settings, maintenance, shutdown, restart and
 * process screens. It also runs the Google sign-in and account-linking flow and listens for
 * service broadcasts about status labels, debug mode, one-time batch failures and web sync
 * progress. Most actions go through the bound CoreService held in mService, so bindCoreService
 * must have supplied it before sync, backup or the texting-limit dialog are used. Broadcast
 * receivers are registered in onStart and released in onStop, so they only fire while the screen
 * is visible.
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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.belvivan.R;
import com.belvivan.belvivan.account.AccountUtil;
import com.belvivan.belvivan.oauth.GmailInfoRequest;
import com.belvivan.belvivan.oauth.GmailInfoResult;
import com.belvivan.belvivan.oauth.OAuthHelper;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.MaintenanceProcessor;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.google.android.gms.security.ProviderInstaller;
import com.helper.PermissionHelperMethods;

import java.lang.reflect.Field;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

/**
 * Abstract base that every subclass must complete with MenuId, onAlarm and onSyncFromWebFinished;
 * it also branches on the concrete subclass (HomeScreen, LicenseScreen, SMSDetailScreen) to vary
 * toolbar and shutdown behaviour.
 */
@SuppressLint("Registered")
public abstract class BaseForm extends SkeletonForm {
    protected static final int MSGING = 0;
    protected static final int CONTACTS = 1;
    protected static final int GROUPS = 2;
    protected static final int RESPONDER = 3;
    protected static final int FOLLOWUPS = 4;
    protected static final int STATS = 5;
    /**
     * Request code that activityResult checks to decide whether preferences must be reloaded after
     * returning from a settings screen.
     */
    public static final int SETTINGS_REQUEST = 77;
    /**
     * Used both as a broadcast action in onStart and as the extra key StatusLabelReceiver reads
     * the debug status from.
     */
    public static final String DEBUG = "Debugging";
    public static final String DEPLETED_INITIAL = "Depleted_Initial_Texts";

    /**
     * List of integer ids that silently ignores an add of a value it already holds.
     */
    protected LockedList ids = new LockedList();
    private ActionBarDrawerToggle drawerToggle;
    /**
     * syncDialog is created once and reused by startSyncDialog; accountDialog is replaced on each
     * linkAccount call and closed through closeAcctDialog.
     */
    private BizProgressDialog syncDialog, accountDialog;
    /**
     * Filled from the stored start-of-day mark when the service has no turnover time; used to
     * compute the monthly reset shown in the texting-limit dialog.
     */
    public long turnOverTime;
    /**
     * Mirrors the last debug status received: true after a "true" status, false after any other
     * non-limit status.
     */
    protected boolean debug = false;
    /**
     * Receives every status broadcast except the one-time stop; created and registered in onStart,
     * unregistered and nulled in onStop.
     */
    private StatusLabelReceiver labelReceiver;
    private IntentFilter labelFilter, debugFilter;
    /**
     * Created lazily in onDebugStatus and reused by createOneTimeDialog, which expects it to be
     * set already.
     */
    private BizNote note;
    private ActionBar actionBar;

    private PermissionHelperMethods permissionHelperMethods =
            PermissionHelperMethods.getInstance();

    /**
     * Called from onCreate when the launching intent carries an Alarm extra; the code is -1 if
     * that extra is not an int and the tag may be null.
     */
    public abstract void onAlarm(int AlarmCode, String ExtraData);

    private OneTimeStopListener oneTimeStopReceiver;
    /**
     * Kept so onActivityResult can hand sign-in results back to the request started in
     * linkAccount; it stays null until an account link is attempted.
     */
    private OAuthHelper oauthHelper;
    /**
     * Created in onCreate before anything can trigger createOneTimeDialog, which reads the
     * start-of-day mark from it.
     */
    private DataStore storage;
    public PopupWindow optionsMenu;
    /**
     * While true, back dismisses optionsMenu instead of leaving the screen.
     */
    private boolean popupShowing = false;
    protected String version;
    /**
     * Runs after either button of the texting-limit dialog is pressed; set through
     * setOneTimeLimitEnd.
     */
    protected Runnable oneTimeEnd;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The global running flag is raised before any other creation work.
        SBTConstants.RUNNING = true;
        super.onCreate(savedInstanceState);

        // Started first so an updated security provider can be installing while the rest of the
        // screen is built.
        checkTls();
        storage = new DataStore(this);
        // Precondition: the current content view must contain R.id.toolbar, because the action bar
        // calls that follow assume getSupportActionBar() returns a bar.
        setupActionBarAndNavigationDrawer();
        Intent intent = getIntent();
        if (intent != null) {
            // finish() only schedules teardown, so an intent that also carries Alarm still goes
            // through the alarm handling below.
            if (intent.hasExtra("Killself")) {
                finish();
            }
            if (intent.hasExtra("Alarm")) {
                if (intent.hasExtra("WakeAlarm")) {
                    // Each int in the array is a window flag; they are ORed into one mask, so {1,
                    // 4} gives fl = 5, and an empty array adds no flags.
                    int[] flags = intent.getIntArrayExtra("WakeAlarm");
                    LockScreen(true);
                    int fl = 0;
                    for (int flag = 0; flag < flags.length; flag++) {
                        fl |= flags[flag];
                    }
                    getWindow().addFlags(fl);
                }
                // Alarm code defaults to -1 when the extra holds no int; the tag is passed as
                // stored and may be null.
                onAlarm(intent.getIntExtra("Alarm", -1), intent.getStringExtra("AlarmTag"));
            }
        }
    }

    /**
     * Replaces the default action bar with the layout's Toolbar, clears the title, swaps the
     * overflow icon and background, then adjusts per subclass: screens other than HomeScreen get a
     * back arrow, LicenseScreen hides the bar, and SMSDetailScreen shows a custom header with no
     * title or icon.
     */
    private void setupActionBarAndNavigationDrawer() {
        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        actionBar.setIcon(R.drawable.ic_actionbar_text);
        actionBar.setTitle("");

        // change overflow icon
        Drawable dr = ContextCompat.getDrawable(getApplicationContext(),
                R.drawable.ic_option_menu);
        toolbar.setOverflowIcon(dr);

        // show the icon as the home indicator
        actionBar.setDisplayShowHomeEnabled(true);

        //change action bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The two-argument getDrawable with a theme exists from API 21; older versions fall
            // back to the one-argument form.
            actionBar.setBackgroundDrawable(getResources().getDrawable((R.drawable.toolbar_action), null));
        }else {
            actionBar.setBackgroundDrawable(getResources().getDrawable((R.drawable.toolbar_action)));
        }

        // HomeScreen is the root screen, so only other screens show an up arrow.
        if(!(this instanceof HomeScreen)) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        if(this instanceof LicenseScreen){
            actionBar.hide();
        }

        // This branch sets up its own up arrow as well, so the header screen keeps the arrow
        // whichever of the earlier branches ran.
        if (this instanceof SMSDetailScreen) {

            actionBar.setCustomView(R.layout.sms_inbox_detail_header);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setTitle(null);
            actionBar.setIcon(null);

            actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Preferences are reloaded before the sign-in helper sees the result; the helper only gets
        // results once linkAccount has created it.
        activityResult(requestCode, resultCode, data);

        if (oauthHelper != null) {
            oauthHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing IsSyncing key counts as not syncing, so a sync dialog still showing then is
        // dismissed; any error is printed and the screen carries on.
        try {
            SharedPreferences checker = getSharedPreferences("IsSyncing", Context.MODE_PRIVATE);
            if (checker != null && !(checker.getBoolean("IsSyncing", false))) {
                if (syncDialog != null && syncDialog.isShowing()) {
                    syncDialog.dismiss();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(drawerToggle!=null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(drawerToggle!=null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Reloads preferences either for the settings request code or whenever the global
     * settings-opened flag is set, whatever the request code.
     */
    private void activityResult(int requestCode, int resultCode, Object data) {

        if (requestCode == SETTINGS_REQUEST || SBTConstants.SETTINGS_OPENED) {
            pullPrefs();
        }
    }

    /**
     * Runs bound once the CoreService instance is available. If already cached it runs at once; if
     * a binder exists it is cast and used; otherwise binding starts and the runnable first checks
     * after 100 ms, then every 25 ms until boundService appears, with no limit on retries.
     */
    protected void bindCoreService(final Runnable bound) {
        if (mService == null) {
            if (boundService == null) {
                BindToService(CoreService.class);
                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (boundService != null) {
                            mService = (CoreService) boundService;
                            if (bound != null) {
                                bound.run();
                            }
                        } else {
                            getHandler().postDelayed(this, 25);
                        }

                    }
                }, 100);
            } else {
                mService = (CoreService) boundService;
                if (bound != null) {
                    bound.run();
                }
            }
        } else {
            if (bound != null) {
                bound.run();
            }
        }

    }

    /**
     * True if either the sms_limit_fixed or the UseExtensionApps preference is set; both default
     * to false.
     */
    protected boolean isFixed() {
        Prefs p = new Prefs(this);
        return p.GetBoolean("sms_limit_fixed", false) || p.GetBoolean("UseExtensionApps", false);
    }

    /**
     * Applies the values saved by the settings screen. The opened flag is cleared first so onStart
     * and activityResult do not reload again. Harvest mode and debug mode reach the service only
     * when it is bound, while the boot-start choice (default true) is always stored in TinyDB.
     */
    private void pullPrefs() {
        SBTConstants.SETTINGS_OPENED = false;
        SharedPreferences prefs = getSharedPreferences("AB_Prefs", Context.MODE_PRIVATE);

        if (mService != null) {
            mService.updateNotificationText("");
            mService.HarvestMode(prefs.getBoolean(getString(R.string.key_harvest_mode), false));
        }

        TinyDB.StoreValue(this, "StartupOnBoot",
                Boolean.valueOf(prefs.getBoolean(getString(R.string.key_bootup), true)));

        if (mService != null) {
            mService.setDebug(prefs.getBoolean(getString(R.string.key_debug_mode), false));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A MenuId of 0 means the subclass has no menu resource and nothing is inflated.
        if (MenuId() != 0)
            getMenuInflater().inflate(MenuId(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Offers pull or push as a single choice; picking an item closes the list and asks for
     * confirmation before calling the service. Pull replaces app contacts and calls
     * onSyncFromWebFinished when done; push replaces web contacts. Both pass -1 to the service.
     */
    private void showSyncDataDialog() {
        BizDialog.Builder dialog = new BizDialog.Builder(BaseForm.this);
        final String[] items = {"Pull from web", "Push to web"};
        dialog.setTitle("Select what to sync").setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The first item, index 0, is pull; any other index selects push.
                if (items[0].equals(items[which])) {
                    BizDialog.Builder pullDialog = new BizDialog.Builder(BaseForm.this);
                    pullDialog.setTitle("Are you sure?");
                    pullDialog.setMessage("This will delete all contacts in your app and replace them with the contacts from the web.");
                    pullDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Needs a bound service; this dialog is only reached from
                            // syncDataClicked after the account check passes.
                            mService.onlinePullFromWebSync(new Runnable() {

                                @Override
                                public void run() {
                                    BaseForm.this.onSyncFromWebFinished();
                                }
                            }, -1);
                            dialog.dismiss();
                        }
                    });
                    pullDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    pullDialog.show();
                } else {
                    BizDialog.Builder pushDialog = new BizDialog.Builder(BaseForm.this);
                    pushDialog.setTitle("Are you sure?");
                    pushDialog.setMessage("This will delete all contacts on the web and replace them with the contacts in the app.");
                    pushDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mService.onlinePushToWebSync(-1);
                            dialog.dismiss();
                        }
                    });
                    pushDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    pushDialog.show();
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setNegativeButton("Cancel", null);
        BizDialog d = dialog.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * Asks the user to sign in with Google. Only the "Sign up" button starts linkAccount; "Not
     * Now" or any other label does nothing. After linking, tryAgain reruns the caller's action,
     * finished shows a thank-you note, and error and tryLater do nothing here.
     */
    protected void showRequiresAccountDialog(final Runnable tryAgainAction) {
        new BizNote(this).ShowDialog("This feature requires you to have an account with us. "
                        + "Would you like to create one now by signing in with Google?",
                "No Account!", new BizNote.NoteButtonListener() {
                    @Override
                    public void buttonClicked(String buttonClicked) {
                        if (buttonClicked.equals("Sign up")) {
                            linkAccount(new AccountLinkListener() {
                                @Override
                                public void tryAgain() {
                                    if (tryAgainAction != null) {
                                        tryAgainAction.run();
                                    }
                                }

                                @Override
                                public void finished() {
                                    new BizNote(BaseForm.this).ShowDialog(
                                            "Thank you for signing up! You can now use the "
                                                    + "web portal features (like syncing data).",
                                            "Success!", null, new String[]{"OK"});
                                }

                                @Override
                                public void error() {
                                }

                                @Override
                                public void tryLater() {
                                }
                            });
                        }
                    }
                }, new String[]{"Sign up", "Not Now"});
    }

    /**
     * A signed-in user gets the sync choice at once; otherwise the account prompt is shown with
     * this same method as the retry action, so after a retry the account check runs again.
     */
    private void syncDataClicked() {

        if (Util.isCurrentUser(this)) {
            showSyncDataDialog();
        } else {
            showRequiresAccountDialog(new Runnable() {
                @Override
                public void run() {
                    syncDataClicked();
                }
            });
        }
    }

    /**
     * Shows a progress dialog, then starts a Google sign-in request for the user's name and
     * address. On success the details go to connectAccount, which closes the dialog through its
     * callbacks; on failure the dialog closes, a retry prompt appears and listener.error() is
     * called.
     */
    protected void linkAccount(final AccountLinkListener listener) {
        final DataStore data = new DataStore(this);
        accountDialog = new BizProgressDialog(this);
        accountDialog.setMessage("Setting up your account now, please wait...");
        accountDialog.show();
        oauthHelper = new OAuthHelper();
        oauthHelper.sendOAuthRequest(new GmailInfoRequest(BaseForm.this, new GmailInfoResult() {

            @Override
            public void onInfoSuccess(String userName, String fname, String lname) {
                connectAccount(data, userName, fname, lname, listener);
            }

            @Override
            public void oauthFail(int errorCode, String msg) {
                oAuthFailed();
                listener.error();
            }
        }));
    }

    private void closeAcctDialog() {
        // Dismissal errors are swallowed so a dialog whose window is already gone cannot crash the
        // flow.
        if (accountDialog != null && accountDialog.isShowing()) {
            try {
                accountDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores the signed-in address, a derived user name and key, and the first and last names,
     * marks the user as current, and tells CoreService through a start intent. It then asks
     * AccountUtil whether the account already exists. Every outcome closes the progress dialog,
     * and listener callbacks run on the UI thread through post.
     */
    private void connectAccount(final DataStore data, String username, String fname, String lname, final AccountLinkListener listener) {
        data.StoreString("WordPressUserEmail", username);
        final String email = Util.convertEmailAddress(username);
        data.StoreString("WordPressUserName", email);
        data.StoreString("WordPressUserKey", Util.convertToPassword(username));
        data.StoreString("FirstName", fname);
        data.StoreString("LastName", lname);
        data.StoreBoolean("IsCurrentUser", true);
        Intent serve = new Intent(this, CoreService.class);
        serve.putExtra("IsCurrentUser", true);
        startService(serve);
        AccountUtil.getInstance().checkPreAccount(false, data, this, new AccountUtil.PreAccountListener() {

            @Override
            public void onError(final String errorMsg) {
                BaseForm.this.post(new Runnable() {
                    @Override
                    public void run() {
                        closeAcctDialog();
                        // The exact message "Error: Incorrect password.", compared ignoring case,
                        // leads to the credential prompt; any other message shows the generic
                        // error note.
                        if (errorMsg.equalsIgnoreCase("Error: Incorrect password.")) {
                            BadLoginHelper helper = new BadLoginHelper(BaseForm.this);
                            helper.setSuccessListener(new Runnable() {
                                @Override
                                public void run() {
                                    listener.finished();
                                }
                            });
                            helper.setTryLaterListener(new Runnable() {
                                @Override
                                public void run() {
                                    listener.tryLater();
                                }
                            });
                            helper.getUserAndPass(null, "Incorrect password", email);
                        } else {
                            new BizNote(BaseForm.this)
                                    .ShowDialog(
                                            "We're sorry, there seems to be an issue "
                                                    + "connecting your account. You can either call us for help, "
                                                    + "try again, or try later\nError Msg: "
                                                    + errorMsg, "Account Sync Error!",
                                            new BizNote.NoteButtonListener() {
                                                @Override
                                                public void buttonClicked(String buttonClicked) {
                                                    // Call opens the dialer and reports error, Try Again
                                                    // asks the listener to retry, and Later or any other
                                                    // label reports error.
                                                    if (buttonClicked.equals("Call")) {
                                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                                        intent.setData(Uri.parse("tel: 555-555-0100"));
                                                        startActivity(intent);
                                                        listener.error();
                                                    } else if (buttonClicked.equals("Try Again")) {
                                                        listener.tryAgain();
                                                    } else {
                                                        listener.error();
                                                    }
                                                }
                                            }, new String[]{"Call", "Try Again", "Later"});
                        }
                    }
                });
            }

            @Override
            public void newUser() {
                // A new user and an existing user both end the same way: the dialog closes and the
                // link counts as finished.
                closeAcctDialog();
                BaseForm.this.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.finished();

                    }
                });

            }

            @Override
            public void currentUser() {
                closeAcctDialog();
                BaseForm.this.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.finished();

                    }
                });
            }

        });
    }

    /**
     * Request code 200 is the backup storage permission asked for in onOptionsItemSelected; only
     * the first result is checked, and a grant goes straight to the backup dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                backupAppClicked();
            } else {
                BizDialog.Builder dialog = new BizDialog.Builder(this);
                dialog.setTitle("Warning");
                dialog.setMessage("Application will not work properly as you have denied few permissions. Please allow all the permissions.");
                dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The "Ask again" button repeats the same request with code 200, so the result
                // comes back through this method.
                dialog.setNegativeButton("Ask again", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        permissionHelperMethods.requestPermission(BaseForm.this, permissionHelperMethods.PERMISSIONS[5], 200);
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
            }
        }
    }

    /**
     * Closes the account dialog and, on the UI thread, offers a retry; "Try Again" restarts the
     * sync flow through syncDataClicked, which repeats the account check.
     */
    private void oAuthFailed() {
        closeAcctDialog();
        this.post(new Runnable() {
            @Override
            public void run() {
                new BizNote(BaseForm.this).ShowDialog("Google authorization failed. Would you like to try "
                                + "again?", "Auth Failed",
                        new BizNote.NoteButtonListener() {
                            @Override
                            public void buttonClicked(String buttonClicked) {
                                if (buttonClicked.equals("Try Again")) {
                                    BaseForm.this.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            syncDataClicked();
                                        }
                                    });
                                }
                            }
                        }, new String[]{"Try Again", "Not Now"});
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The drawer toggle, when present, handles the home button before the menu items are
        // matched.
        if (drawerToggle!=null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_sync:
                syncDataClicked();
                return true;

            case R.id.action_buy_texts:
                upgradeAppClicked();
                return true;

            case R.id.action_backup:
                // Backup needs the sixth entry of PERMISSIONS; if it is missing, the request
                // result comes back to onRequestPermissionsResult under code 200.
                if (permissionHelperMethods.checkPermission(this, permissionHelperMethods.PERMISSIONS[5])) {
                    backupAppClicked();
                } else {
                    permissionHelperMethods.requestPermission(this, permissionHelperMethods.PERMISSIONS[5], 200);
                }

                return true;

            case R.id.action_settings:
                settingsClicked();
                return true;

            case R.id.action_maint:
                maintenanceClicked();
                return true;

            case R.id.action_shutdown:
                shutdownClicked();
                return true;

            case R.id.action_restart:
                restartApp();
                return true;

            case R.id.action_app_processes:
                serverStatusClicked();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * HomeScreen has its own restart routine; every other screen uses the shared utility.
     */
    private void restartApp() {
        if (this instanceof HomeScreen) {
            ((HomeScreen) this).restartApp();
        } else {
            Util.restartApp(this);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(int layoutResID, boolean setDefaultContentView) {
        setContentView(layoutResID);

    }

    @Override
    public void onBackPressed() {
        if (popupShowing) {
            optionsMenu.dismiss();
            popupShowing = false;
        } else {
            super.onBackPressed();
        }
    }

    public void upgradeAppClicked() {
        Intent license = new Intent(this, LicenseScreen.class);
        // Opened from the menu, so the screen is told the text limit was not the reason.
        license.putExtra("TextLimitReached", false);
        startActivity(license);
    }

    /**
     * When external storage is present, offers Save, Email or Share. Each shows a non-cancelable
     * progress dialog and passes it to the service, with exactly one of the three flags set: save
     * is (true, false, false), email is (false, true, false), share is (false, false, true).
     */
    public void backupAppClicked() {

        if (Util.isStorageAvailable()) {
            BizDialog.Builder dialog = new BizDialog.Builder(this);
            dialog.setTitle("Back Up Database");
            dialog.setMessage("Would you like to save backup file to disk, email or share?");
            dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    BizProgressDialog saving = new BizProgressDialog($context());
                    saving.setCancelable(false);
                    saving.setTitle("Backing Up Database");
                    saving.setMessage("Please wait while backing up the customer database.");
                    saving.show();
                    mService.backupToSDCard(saving, true, false, false);
                }
            });
            dialog.setNeutralButton("Email", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    BizProgressDialog saving = new BizProgressDialog($context());
                    saving.setCancelable(false);
                    saving.setTitle("Backing Up Database");
                    saving.setMessage("Please wait while backing up the customer database.");
                    saving.show();
                    mService.backupToSDCard(saving, false, true, false);
                }
            });

            dialog.setNegativeButton("Share", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    BizProgressDialog saving = new BizProgressDialog($context());
                    saving.setCancelable(false);
                    saving.setTitle("Backing Up Database");
                    saving.setMessage("Please wait while backing up the customer database.");
                    saving.show();
                    mService.backupToSDCard(saving, false, false, true);
                }
            });
            dialog.show();

        } else {
            new BizNote(this).ShowDialog(
                    "No external storage was detected. Backup cannot be performed "
                            + "until external storage is available.", "WARNING!", null,
                    new String[]{"OK"});
        }

    }

    public void settingsClicked() {
        startActivity(new Intent(this, Settings.class));
    }

    /**
     * Runs maintenance only if more than 10,000 ms have passed since the last run; for example, a
     * run 4 seconds ago gives 4000, which is not over 10000, so an alert is shown instead.
     */
    public void maintenanceClicked(){
        MaintenanceProcessor maintenanceProcessor = new MaintenanceProcessor(this);
        // This will prevent multiple maintenance calls
        if (System.currentTimeMillis() - maintenanceProcessor.getLastMaintenance() > 10000) {
            maintenanceProcessor.setService(mService);
            maintenanceProcessor.showMaintenanceDialog();
        } else {
            BizNote.ShowAlert(this,
                    "Please wait a few more seconds before running maintenance again.");
        }
    }

    /**
     * Sets the global kill flag and, from any screen except HomeScreen, returns to HomeScreen with
     * CLEAR_TOP so the activities above it are removed, then finishes this one; on HomeScreen only
     * the flag is set.
     */
    public void shutdownClicked(){

        SBTConstants.KILL_APP = true;

        if(!(this instanceof HomeScreen)){
            Intent intent = new Intent(this, HomeScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    public void serverStatusClicked() {
        Intent intent = new Intent(this, AppProcesses.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Same steps as shutdownClicked, available to subclasses.
     */
    protected void menuShutdown() {
        SBTConstants.KILL_APP = true;
        if (!(this instanceof HomeScreen)) {
            Intent intent = new Intent(this, HomeScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Menu resource to inflate for this screen; 0 means no options menu.
     */
    public abstract int MenuId();

    public double getDensity() {
        // Returns the density field this class inherits.
        return this.density;
    }

    /**
     * Handles the OneTimeCampaignStop broadcast. The message is read from an extra whose key is
     * the long status text itself and is shown only when it is not empty.
     */
    public class OneTimeStopListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String message = intent.getStringExtra("Please wait while the one time "
                        + "list is loaded. \n\n" + "Status: ");
                if (!Util.isEmpty(message)) {
                    BizNote note = new BizNote(BaseForm.this);
                    note.ShowMessageDialog(BaseForm.this, message, "One Time Campaign");
                }
            }
        }
    }

    /**
     * Hook for subclasses; the base version ignores the label.
     */
    public void labelTextReceived(String label) {
    }

    /**
     * Each extra is checked on its own, so one intent can update the label, the debug status and
     * the failure prompt together. Of the two sync extras, push is checked first and pull only
     * when push is absent; a false value closes the sync dialog.
     */
    @SuppressLint("StatusLabelReceiver")
    public class StatusLabelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent
                        .hasExtra("com.optimizationtutor.smallbiztexting."
                                + "SmallBizTextService.action.Label_Text")) {
                    String label = intent
                            .getStringExtra("com.optimizationtutor.smallbiztexting"
                                    + ".SmallBizTextService.action.Label_Text");
                    labelTextReceived(label);
                }
                if (intent.hasExtra(DEBUG)) {
                    String status = intent.getStringExtra(DEBUG);

                    // The second argument repeats the limit check, but onDebugStatus tests the
                    // status text again itself.
                    BaseForm.this.onDebugStatus(status, status.contains("OneTimeLimitReached"));
                }
                if (intent.hasExtra("OneTimeBatchFail")) {
                    BaseForm.this.onOneTimeFail();
                }
                if (intent.hasExtra("com.melvevo.telrara.action.push_to_web_sync")) {
                    if (intent.getBooleanExtra("com.melvevo.telrara.action.push_to_web_sync", false)) {
                        onPushToWebSync(true);
                    } else {
                        onPushToWebSync(false);
                    }
                } else if (intent.hasExtra("com.melvevo.telrara.action.pull_from_web_sync")) {
                    if (intent.getBooleanExtra("com.melvevo.telrara.action.pull_from_web_sync", false)) {
                        onPullFromWebSync(true);
                    } else {
                        onPullFromWebSync(false);
                    }
                }

            }

        }
    }

    /**
     * Three cases: a status containing OneTimeLimitReached shows the texting-limit dialog, the
     * exact text "true" paints the debug background and sets debug, and anything else, such as
     * "false", restores the default background and clears debug. The background calls need a first
     * child inside the content view.
     */
    public void onDebugStatus(String status, boolean isOnetime) {
        if (status.contains("OneTimeLimitReached")) {
            if (note == null) {
                note = new BizNote(this);
            }
            createOneTimeDialog();
        } else if (status.equals("true")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                //noinspection deprecation
                ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0).setBackground(Util.createDebugBackground(this));

            } else {
                //noinspection deprecation
                ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0).setBackgroundDrawable(Util.createDebugBackground(this));
            }
            debug = true;

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                //noinspection deprecation
                ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0).setBackground(Util.createDefaultBackground(this));

            } else {
                //noinspection deprecation
                ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0).setBackgroundDrawable(Util.createDefaultBackground(this));
            }
            debug = false;
        }
    }

    public void onOneTimeFail() {
        onetimeFail();
    }

    /**
     * True opens the sync progress dialog, false closes it.
     */
    public void onPushToWebSync(boolean start) {
        if (start) {
            startSyncDialog("Syncing app to server, this may take a while...");
        } else {
            stopSync();
        }
    }

    public void onPullFromWebSync(boolean start) {
        if (start) {
            startSyncDialog("Pulling data from server, this may take a while...");
        } else {
            stopSync();
        }
    }

    /**
     * Called after a pull from the web finishes, through the callback given in showSyncDataDialog.
     */
    public abstract void onSyncFromWebFinished();

    /**
     * Outcomes of linkAccount and connectAccount: finished after a successful link, tryAgain from
     * the error note's retry button, tryLater from the credential prompt, and error for sign-in
     * failure or a declined retry.
     */
    public interface AccountLinkListener {
        void finished();

        void tryAgain();

        void tryLater();

        void error();
    }

    /**
     * Only add(Integer) checks for duplicates, using contains, which scans the whole list; the
     * other insertion methods come from ArrayList unchanged.
     */
    protected class LockedList extends ArrayList<Integer> {
        private static final long serialVersionUID = 7337237754752358150L;

        @Override
        public boolean add(Integer object) {
            if (!this.contains(object)) {
                return super.add(object);
            } else {
                return false;
            }
        }
    }

    private void onetimeFail() {
        new BizNote(this).ShowDialog(
                "There's been an error when trying to send your one time batch. "
                        + "It appears to be in the message you're trying to send. "
                        + "Try clearing the one time queue, then retype the message again.",
                "One time Batch Error!", null, new String[]{"Ok"});
    }

    /**
     * Keeps one non-cancelable dialog. If it is already showing, the new message is not applied,
     * so a pull message cannot replace a push message mid-sync.
     */
    private void startSyncDialog(String message) {
        if (syncDialog == null) {
            syncDialog = new BizProgressDialog(this);
            syncDialog.setMessage(message);
            syncDialog.setCancelable(false);
            syncDialog.show();
        } else {
            if (!syncDialog.isShowing()) {
                syncDialog.setMessage(message);
                syncDialog.show();
            }
        }
    }

    /**
     * Safe to call when no sync dialog was ever created.
     */
    private void stopSync() {
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
        }
    }

    public void setOneTimeLimitEnd(Runnable r) {
        oneTimeEnd = r;
    }

    /**
     * Builds the texting-limit message. The reset moment is the service's turnover time, or the
     * stored start-of-day mark when that is null, plus 30 days. The long literal keeps
     * 1000*60*60*24*30 = 2,592,000,000 from overflowing int, so a mark of 1,000,000,000,000 resets
     * at 1,002,592,000,000. It needs mService bound and note already created.
     */
    private void createOneTimeDialog() {
        String resetDate;
        String resetTime;
        if (mService.turnOverTime == null) {
            // fall back to the stored start-of-day mark
            turnOverTime = this.storage.getLong("StartOfDayMark");
            long resetAt = turnOverTime + (1000L * 60 * 60 * 24 * 30);

            resetDate = DateFormat.getDateFormat(this).format(resetAt);
            resetTime = DateFormat.getTimeFormat(this).format(resetAt);
        } else {
            long resetAt = mService.turnOverTime + (1000L * 60 * 60 * 24 * 30);

            resetDate = DateFormat.getDateFormat(this).format(resetAt);
            resetTime = DateFormat.getTimeFormat(this).format(resetAt);
        }

        String message;
        // A missing or zero TextLimit selects the trial message; any other value shows the monthly
        // reset date and time.
        if (new DataStore(this).getInt("TextLimit", 0) == 0) {
            message = "You have run out of your 500 free "
                    + "trial texts. Please view our subscription plans.";
        } else {
            message = "You've reached the texting limit for the month. Your text count will "
                    + "reset to 0 at " + resetTime + " on "
                    + resetDate + ". \nClick Upgrade to purchase a new monthly plan.";
        }

        note.ShowDialog(message, "Texting Limit Reached ", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String buttonClicked) {
                if (buttonClicked.equals("Upgrade")) {
                    Intent intent = new Intent(BaseForm.this, LicenseScreen.class);
                    intent.putExtra("RequestUpgrade", true);
                    startActivity(intent);
                    // Upgrade also clears notification id 0 after opening the license screen.
                    NotificationManager manager = (NotificationManager) BaseForm.this
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(0);
                }
                // Runs for both Upgrade and Later.
                if (oneTimeEnd != null) {
                    oneTimeEnd.run();
                }
            }
        }, new String[]{"Upgrade", "Later"});
    }

    /**
     * Forces the private sHasPermanentMenuKey field of ViewConfiguration to false through
     * reflection, so the toolbar shows an overflow button even on devices with a hardware menu
     * key; if the field cannot be reached, the error is printed and the default stays.
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        getOverflowMenu();

        Util.isDebugBuild(getPackageName());

        // One StatusLabelReceiver is registered under five filters (label, push sync, pull sync,
        // debug and one-time failure), so it receives all of them. A single unregisterReceiver in
        // onStop removes every one of those registrations.
        labelReceiver = new StatusLabelReceiver();
        labelFilter = new IntentFilter("com.optimizationtutor.smallbiztexting."
                + "SmallBizTextService.action.Label_Text");
        IntentFilter onetimeFilter = new IntentFilter("OneTimeBatchFail");
        IntentFilter pushToWeb = new IntentFilter("com.melvevo.telrara.action.push_to_web_sync");
        debugFilter = new IntentFilter(DEBUG);
        oneTimeStopReceiver = new OneTimeStopListener();
        registerReceiver(labelReceiver, labelFilter);
        registerReceiver(labelReceiver, pushToWeb);

        IntentFilter pullFromWeb = new IntentFilter("com.melvevo.telrara.action.pull_from_web_sync");
        registerReceiver(labelReceiver, pullFromWeb);
        registerReceiver(oneTimeStopReceiver, new IntentFilter("OneTimeCampaignStop"));
        registerReceiver(labelReceiver, debugFilter);
        registerReceiver(labelReceiver, onetimeFilter);

        // Catches settings changes that were not reported through onActivityResult.
        if (SBTConstants.SETTINGS_OPENED) {
            pullPrefs();
        }
        // Rebuilds the menu so onCreateOptionsMenu runs again each time the screen starts.
        supportInvalidateOptionsMenu();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registrations in onStart; both receivers are nulled so onDestroy does not
        // unregister them a second time.
        unregisterReceiver(labelReceiver);
        unregisterReceiver(oneTimeStopReceiver);
        labelFilter = null;
        debugFilter = null;
        labelReceiver = null;
        oneTimeStopReceiver = null;

        Util.isDebugBuild(getPackageName());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After a normal onStop both references are already null, so these branches only run when
        // the receivers are still set.
        if (labelReceiver != null || labelFilter != null) {
            unregisterReceiver(labelReceiver);
            labelReceiver = null;
            labelFilter = null;
            debugFilter = null;
        }
        if (oneTimeStopReceiver != null) {
            unregisterReceiver(oneTimeStopReceiver);
            oneTimeStopReceiver = null;
        }
    }


    /**
     * Below API 21, asks Play services to install an updated security provider in the background
     * and, once it is installed, builds a TLSv1.2 context; errors are printed, and a failed
     * install is ignored.
     */
    protected void checkTls() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                        try {
                            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                            sslContext.init(null, null, null);
                            sslContext.createSSLEngine();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (KeyManagementException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onProviderInstallFailed(int i, Intent intent) {

                    }
                });
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

}
