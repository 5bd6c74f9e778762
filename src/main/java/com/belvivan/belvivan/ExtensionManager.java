/*
 * Lists the twenty extension slots, shows which are installed, selected or busy, and lets the user
 * install or remove each one, with a second tab for the device's text-sending limit. Binding to
 * the service triggers afterBind, which checks installed slots on a background thread and then
 * builds the rows on the UI thread. extInstalled, waitingIndex and countLabels are shared by the
 * row builder, the click listeners and the broadcast receivers. Each row asks its extension for
 * its sent count, and ExtensionCountListener keeps the app's count and the extension's count in
 * step, the higher value winning.
 */
package com.belvivan.belvivan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.extensions.ExtensionUtil;
import com.belvivan.belvivan.util.LimitHelper;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.ThreadTimer;
import com.helper.PermissionHelperMethods;

public class ExtensionManager extends BaseForm {

    private InstalledListener listener;
    private LinearLayout extCont;
    private LinearLayout extTabContainer;
    private RelativeLayout limitCont;
    private LinearLayout limitRemoveCont;
    /**
     * Indexed by slot number, and slots 1 to 20 are read, so it needs at least 21 entries; it
     * stays null until the first background check finishes.
     */
    private boolean[] extInstalled;
    /**
     * Slot with an install or removal in progress, drawn as a spinner; 0 means none.
     */
    private int waitingIndex = 0;

    private Button extTab;
    private Button limitTab;
    private Button removeLimit;
    private TextView maxLabel;
    private TextView timeLabel;
    private TextView vMsg;
    private LimitHelper limitHelper;
    private ExtensionListener extListen;
    private ExtensionCountListener countListen;
    /**
     * Slot i's sent-count label sits at index i - 1, filled by buildExtViews and updated by
     * ExtensionCountListener.
     */
    private TextView[] countLabels = new TextView[20];

    private PermissionHelperMethods permissionHelperMethods = PermissionHelperMethods.getInstance();


    /**
     * afterBind reads mService, so it can only run once the binding has arrived.
     */
    @Override
    public void serviceBound() {
        afterBind();
    }

    @Override
    public void serviceUnBound() {

    }

    @Override
    public void onAlarm(int action, String number) {

    }

    @Override
    public void preUILoad() {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    /**
     * The installed and count receivers registered here stay active until onDestroy; the count
     * receiver accepts only broadcasts whose sender holds the extension access permission.
     */
    @Override
    protected void $define() {
        setContentView(R.layout.extension_manager);
        getUI();
        listener = new InstalledListener();
        registerReceiver(listener, new IntentFilter("com.melvevo.extension.installed"));
        setProgressBarIndeterminateVisibility(true);
        extListen = new ExtensionListener();
        countListen = new ExtensionCountListener();
        registerReceiver(countListen, new IntentFilter("com.melvevo.telrara.extension.count_return"),
                "com.melvevo.extension.access", null);
    }

    private void checkForInstalledExtensions() {
        extInstalled = ExtensionUtil.getInstance().checkForInstalledExtensions(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Binding again on each resume brings another serviceBound call, so the slot list is
        // rechecked and rebuilt whenever the screen returns.
        BindToService(CoreService.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so change broadcasts rebuild the rows only while
        // the screen is visible.
        registerReceiver(extListen, new IntentFilter("com.melvevo.telrara.extension.change"));
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(extListen);
    }

    private void afterBind() {
        // On a device flagged as rooted, the limit-removal controls are hidden.
        if (mService.getStorage().getBoolean("IsDeviceRooted", false)) {
            limitRemoveCont.setVisibility(View.GONE);
        }

        // The installed-extension check runs off the UI thread; only the view work is posted back.
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                checkForInstalledExtensions();
                post(new Runnable() {
                    @Override
                    public void run() {
                        supportInvalidateOptionsMenu();
                        buildExtViews();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
                // limitHelper is set only after the UI post is queued, so until then
                // setLimitLabels and removeLimitClicked return without doing anything.
                limitHelper = new LimitHelper(ExtensionManager.this);
            }
        });
        mService.getDebugStatus();
    }

    private void getUI() {
        extCont = (LinearLayout) findViewById(R.id.extensionContainer);
        extTabContainer = (LinearLayout) findViewById(R.id.extTabCont);
        limitCont = (RelativeLayout) findViewById(R.id.limitContainer);
        limitRemoveCont = (LinearLayout) findViewById(R.id.limitRemoveCont);

        extTab = (Button) findViewById(R.id.extTab);
        extTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extTab.setBackgroundResource(R.drawable.selectedtab);
                extTab.setTextColor(Color.BLACK);
                limitTab.setBackgroundResource(R.drawable.notselectedtab);
                limitTab.setTextColor(Color.WHITE);
                limitCont.setVisibility(View.GONE);
                extTabContainer.setVisibility(View.VISIBLE);
            }
        });

        limitTab = (Button) findViewById(R.id.limitTab);
        limitTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLimitLabels();
                extTab.setBackgroundResource(R.drawable.notselectedtab);
                extTab.setTextColor(Color.WHITE);
                limitTab.setBackgroundResource(R.drawable.selectedtab);
                limitTab.setTextColor(Color.BLACK);
                limitCont.setVisibility(View.VISIBLE);
                extTabContainer.setVisibility(View.GONE);
            }
        });

        removeLimit = (Button) findViewById(R.id.removeLimit);
        removeLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeLimitClicked();
            }
        });
        maxLabel = (TextView) findViewById(R.id.max);
        timeLabel = (TextView) findViewById(R.id.time);
        vMsg = (TextView) findViewById(R.id.virtualMsg);
        Prefs prefs = new Prefs(this);
        // With the virtual-number option on, the limit details are replaced by a notice and a
        // dialog, because that path does not go through the device's SMS limit.
        if (prefs.GetBoolean(getString(R.string.key_phone_opts_twilio), false)) {
            ViewUtil.hideView(findViewById(R.id.innerLimitContainer));
            ViewUtil.showView(vMsg);
            BizNote.ShowMessageDialog(this,
                    "You are using a virtual number. Virtual numbers are not restricted to your device's SMS limitations. This screen is unnecessary when using a virtual number.", null);
        }
    }

    private void removeLimitClicked() {
        if (limitHelper == null) {
            return;
        }
        limitHelper.performLimitFix(mService.getStorage().getPrefs(), null);
    }

    private void setLimitLabels() {
        if (limitHelper == null) {
            return;
        }
        // Read again each time the limit tab is opened, so the labels show current values.
        maxLabel.setText(fromTexts(limitHelper.getCount()));
        timeLabel.setText(toMins(limitHelper.getTime()));
    }

    private static String fromTexts(int count) {
        return count + " texts";
    }

    /**
     * Examples: 60000 gives "Minute", 3600000 gives "Hour", 7200000 gives "2 Hours", 300000 gives
     * "5 Mins", 0 gives "0 Mins".
     */
    private static String toMins(int millis) {
        // Integer division drops partial minutes, so 119999 ms counts as 1 minute.
        int reamaining = millis / (60 * 1000);
        if (reamaining == 1) {
            return "Minute";
        }
        if (reamaining >= 60) {
            int hours = reamaining / 60;
            reamaining -= (hours * 60);
            String ret = "" + hours + " Hour";
            if (hours > 1) {
                ret += "s";
            }
            if (reamaining == 0) {
                if (hours == 1) {
                    return "Hour";
                }
                return ret;
            }
            ret += (reamaining) + " Min";
            if (reamaining > 1) {
                ret += "s";
            }
            return ret;
        }
        return reamaining + " Mins";
    }

    private void buildExtViews() {
        // Called many times, so old rows are cleared before twenty new ones are added.
        extCont.removeAllViews();
        int current = mService.getCurrentExtension();
        View sel = findViewById(R.id.coreSelected);
        TextView totalSent = (TextView) findViewById(R.id.senttotal);
        totalSent.setText(String.valueOf(mService.TotalSentCount()));
        // Slot 0 is the built-in sender; its marker shows only when no extension is the current
        // one.
        if (current == 0) {
            sel.setVisibility(View.VISIBLE);
        } else {
            sel.setVisibility(View.GONE);
        }
        for (int i = 1; i < 21; i++) {
            View item = inflateLayout(R.layout.extension_layout);
            Button install = (Button) item.findViewById(R.id.install);
            ProgressBar progress = (ProgressBar) item.findViewById(R.id.progress);
            install.setOnClickListener(new InstallListener(i, progress));
            Button remove = (Button) item.findViewById(R.id.remove);
            remove.setOnClickListener(new RemoveListener(i, progress));
            TextView count = (TextView) item.findViewById(R.id.extCount);
            count.setText(String.valueOf(mService.getExtensionSentCount(i)));
            countLabels[i - 1] = count;
            TextView index = (TextView) item.findViewById(R.id.extNum);
            index.setText(String.valueOf(i));
            extCont.addView(item);
            // Row state precedence: a pending action shows a spinner, then the current slot shows
            // Remove, then any installed slot shows Remove, otherwise Install.
            if (waitingIndex == i) {
                remove.setVisibility(View.GONE);
                install.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            } else if (current == i) {
                remove.setVisibility(View.VISIBLE);
                install.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            } else if (extInstalled[i]) {
                install.setVisibility(View.GONE);
                remove.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            } else {
                install.setVisibility(View.VISIBLE);
                remove.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            }

            // Each row asks its extension for its count; the reply arrives at
            // ExtensionCountListener.
            sendExtCountRequest(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are read in three bands of twenty, and each band is handled only for an OK
        // or cancelled result: 1–20 go to the limit helper, 21–40 also open that slot's extension,
        // and 41–60 refresh the list.
        if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && requestCode > 0 && requestCode < 21) {
            limitHelper.onActivityResult(requestCode, resultCode, data);
        } else if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && requestCode > 20 && requestCode < 41) {
            // The limit fix installs slot 1 and so also answers here.
            if (limitHelper != null)
                limitHelper.onActivityResult(requestCode, resultCode, data);

            Intent launchIntent = new Intent();
            // The slot is the request code minus 20, so request 23 opens the package for slot 3.
            launchIntent.setClassName("com.melvevo.extension" + String.valueOf(requestCode - 20), "com.melvevo.extension.MainActivity");
            try {
                startActivity(launchIntent);
            } catch (Exception px) {
                px.printStackTrace();
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && requestCode > 40 && requestCode < 61) {
            // After a 41–60 result, the pending marker is cleared, installed state is read again
            // and the selection falls back to slot 0 before the rows are rebuilt.
            waitingIndex = 0;
            checkForInstalledExtensions();
            mService.refreshInstalledExtesions();
            mService.setCurrentExtension(0);
            supportInvalidateOptionsMenu();
            buildExtViews();
            showProgress(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int MenuId() {
        // The extension menu appears only when at least one slot is installed;
        // supportInvalidateOptionsMenu is called after each refresh so this choice is made again.
        if (anyInstalled(extInstalled)) {
            if (SBTConstants.ADVANCED_MODE) {
                return R.menu.extension_actions_advanced;
            } else {
                return R.menu.extension_actions;
            }
        } else {
            if (SBTConstants.ADVANCED_MODE) {
                return R.menu.main_actions_advanced;
            } else {
                return R.menu.main_actions;
            }
        }
    }

    /**
     * A null array counts as nothing installed; index 0 is checked as well.
     */
    private static boolean anyInstalled(boolean[] installed) {
        if (installed == null) {
            return false;
        }
        for (boolean b : installed) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSyncFromWebFinished() {

    }
    @Override
    public void screenInitialized() {
    }
    @Override
    public void receivedMsgFromBTService(String phoneNumber) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_remove_all) {
            removeAllExtensions();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void removeAllExtensions() {
        // Needs extInstalled to be loaded; an uninstall is started only for installed slots, and
        // the rows are not rebuilt here.
        for (int i = 1; i < 21; i++) {
            if (extInstalled[i]) {
                ExtensionUtil.uninstallExtensionApp(this, i);
            }
        }
        mService.setCurrentExtension(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the two registrations made in $define.
        unregisterReceiver(listener);
        unregisterReceiver(countListen);
    }

    private void showProgress(final boolean show) {
        // Posting lets this be called from any thread while the progress indicator changes only on
        // the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(show);
            }
        });
    }

    private void sendExtCountRequest(int index) {
        Intent req = new Intent("com.melvevo.extension.count_request");
        req.putExtra("number", index);
        req.putExtra("function", "get_count");
        // Sent with the access permission, so only receivers holding it get the request.
        sendBroadcast(req, "com.melvevo.extension.access");
    }

    private void sendExtCountChange(int index, int set) {
        Intent req = new Intent("com.melvevo.extension.count_request");
        req.putExtra("number", index);
        req.putExtra("function", "set_count");
        req.putExtra("count", set);
        sendBroadcast(req, "com.melvevo.extension.access");
    }

    private class InstalledListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // After an install finishes, the pending marker is cleared, installed state is read
            // again and the rows are redrawn.
            waitingIndex = 0;
            checkForInstalledExtensions();
            mService.refreshInstalledExtesions();
            buildExtViews();
            showProgress(false);
        }
    }

    private class RemoveListener implements View.OnClickListener {

        private final int index;
        private final ProgressBar bar;

        public RemoveListener(int i, ProgressBar progressBar) {
            index = i;
            bar = progressBar;
        }

        @Override
        public void onClick(View view) {
            // The slot is marked pending before the uninstall starts, so a rebuild during the wait
            // keeps showing its spinner.
            waitingIndex = index;
            bar.setVisibility(View.VISIBLE);
            bar.setIndeterminate(true);
            view.setVisibility(View.GONE);
            ExtensionUtil.uninstallExtensionApp(ExtensionManager.this, index);
        }
    }

    private class InstallListener implements View.OnClickListener {

        private final int index;
        private final ProgressBar bar;

        public InstallListener(int i, ProgressBar progressBar) {
            index = i;
            bar = progressBar;
        }

        @Override
        public void onClick(View view) {
            // Without the permission it is only requested and nothing is installed; the user has
            // to tap Install again after granting it.
            if (!permissionHelperMethods.checkPermission(ExtensionManager.this,
                    permissionHelperMethods.PERMISSIONS[5])) {
                permissionHelperMethods.requestPermission(
                        ExtensionManager.this,
                        permissionHelperMethods.PERMISSIONS[5], 0);
            } else {
                waitingIndex = index;
                bar.setVisibility(View.VISIBLE);
                bar.setIndeterminate(true);
                view.setVisibility(View.GONE);
                ExtensionUtil.getInstance().installExtensionApp(ExtensionManager.this, index, false);
            }
        }
    }

    private class ExtensionListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A change broadcast can arrive before the service is bound or the first check has
            // finished, and buildExtViews needs both.
            if (mService == null || extInstalled == null) {
                return;
            }
            buildExtViews();
        }
    }

    private class ExtensionCountListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing slot number is treated as slot 1; anything outside 1 to 20 is ignored.
            int index = intent.getIntExtra("number", 1);
            if (index < 1 || index > countLabels.length) {
                return;
            }
            int localCount = mService.getExtensionSentCount(index);
            int extensionCount = intent.getIntExtra("count", 0);
            // The higher count wins: with 12 sent locally and 9 reported, 12 is pushed back to the
            // extension; with 9 locally and 12 reported, 12 is stored locally; equal counts change
            // nothing.
            if (localCount > extensionCount) {
                sendExtCountChange(index, localCount);
                countLabels[index - 1].setText(String.valueOf(localCount));
            } else if (extensionCount > localCount) {
                mService.setExtensionSentCount(index, extensionCount);
                countLabels[index - 1].setText(String.valueOf(extensionCount));
            }
        }
    }
}
