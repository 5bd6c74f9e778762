package com.belvivan.belvivan.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.belvivan.belvivan.extensions.ExtensionUtil;
import com.belvivan.belvivan.view.BizNote;

/**
 * Android lets one app send only a set number of texts in a set time (by default 30 in 30
 * minutes). Each extension app has a limit of its own, so the limit is lifted by installing an
 * extension app and sending through the extensions ("UseExtensionApps").
 */
public class LimitHelper {

    private static final String MAX_COUNT = "sms_outgoing_check_max_count";
    private static final String INTERVAL = "sms_outgoing_check_interval_ms";
    private static final int DEF_COUNT = 30;
    private static final int DEF_TIME = 30 * 60 * 1000;
    /** ExtensionUtil answers an install of slot n with request code 20 + n. */
    private static final int FIRST_EXT = 1;
    private static final int INSTALL_REQ = 20 + FIRST_EXT;

    private final Context context;
    private Prefs pendingPrefs;
    private Runnable pendingFixed;

    public LimitHelper(Context context) {
        this.context = context;
    }

    /** Texts allowed in getTime() ms. */
    public int getCount() {
        return getSetting(MAX_COUNT, DEF_COUNT);
    }

    public int getTime() {
        return getSetting(INTERVAL, DEF_TIME);
    }

    /** The limit settings moved from Settings.Secure to Settings.Global in API 17. */
    private int getSetting(String name, int def) {
        if (Build.VERSION.SDK_INT >= 17) {
            return Settings.Global.getInt(context.getContentResolver(), name, def);
        }
        return Settings.Secure.getInt(context.getContentResolver(), name, def);
    }

    /** Shortest interval between sends, in ms, that stays within the limit. */
    public int getHighestInterval() {
        return getTime() / getCount();
    }

    /**
     * Explains the limit; "Remove Limit" starts the fix, "Continue" runs onContinue.
     */
    public void showLimitRemoveDialog(final Runnable onContinue, final Prefs prefs) {
        String msg = "Android only lets an app send " + getCount() + " texts every " + (getTime() / 60000)
                + " minutes, so sending at this speed will be held up. You can remove the limit by installing an extension app.";
        new BizNote(context).ShowDialog(msg, "Sending Limit", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String buttonText) {
                if (buttonText.equals("Remove Limit")) {
                    performLimitFix(prefs, onContinue);
                } else if (onContinue != null) {
                    onContinue.run();
                }
            }
        }, "Remove Limit", "Continue");
    }

    /**
     * Turns on sending through extension apps, installing the first one if none is installed.
     * onFixed (may be null) runs once extensions are in use.
     */
    public void performLimitFix(Prefs prefs, Runnable onFixed) {
        if (ExtensionUtil.getInstance().areExtensionsInstalled(context)) {
            useExtensions(prefs, onFixed);
        } else {
            pendingPrefs = prefs;
            pendingFixed = onFixed;
            ExtensionUtil.getInstance().installExtensionApp(context, FIRST_EXT, false);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INSTALL_REQ && pendingPrefs != null) {
            if (ExtensionUtil.getInstance().areExtensionsInstalled(context)) {
                useExtensions(pendingPrefs, pendingFixed);
            }
            pendingPrefs = null;
            pendingFixed = null;
        }
    }

    private static void useExtensions(Prefs prefs, Runnable onFixed) {
        prefs.StoreBoolean("UseExtensionApps", true);
        if (onFixed != null) {
            onFixed.run();
        }
    }
}
