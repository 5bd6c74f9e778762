/*
 * Runs a setup step before the license screen. It makes sure MMS APNs exist, creating the defaults
 * asynchronously when none are found. On API 19 and later it then offers to make this app the
 * default SMS app if it is not already. Every path ends by opening LicenseScreen and finishing
 * this activity. The setDefault flag carries over the trip to the system change-default screen,
 * and onStart or onResume continues the flow when this activity returns.
 */
package com.belvivan.belvivan;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

import com.belvivan.R;
import com.belvivan.belvivan.sms.MMSUtil;
import com.belvivan.belvivan.view.BizNote;
import com.klinker.android.send_message.ApnUtils;

public class SMSCheck extends BaseForm {

    private boolean setDefault;

    @Override
    protected void $define() {
        setContentView(R.layout.smscheck);
        getMMSAPNs();
    }

    private void getMMSAPNs() {
        // With no APNs, checkDefault runs from the completion callback, so it runs only after the
        // defaults are created.
        if (MMSUtil.getInstance().getAPNs(this).size() < 1) {
            ApnUtils.initDefaultApns(this, new ApnUtils.OnApnFinishedListener() {
                @Override
                public void onFinished() {
                    checkDefault();
                }
            });
        } else {
            checkDefault();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void checkDefault() {
        // Below API 19 there is no default SMS app role, so the flow goes straight to the license
        // screen.
        if (Build.VERSION.SDK_INT >= 19) {
            // the default SMS package is null when no default app is set
            if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                new BizNote(SMSCheck.this).ShowDialog("Would you like to set Belvivan to be your default SMS/MMS app?\n" +
                        "NOTE: MMS will not work if the app is NOT set to the default!", "Set As Default?",
                        new BizNote.NoteButtonListener() {
                            @Override
                            public void buttonClicked(String btnText) {
                                // Any button other than "Yes", including "No", skips the switch
                                // and continues.
                                if (btnText.equals("Yes")) {
                                    switchDefault();
                                } else {
                                    startLicScreen();
                                }
                            }
                        }, new String[]{"Yes", "No"});
            } else {
                startLicScreen();
            }
        } else {
            startLicScreen();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void switchDefault() {
        // Marks that the system change-default screen was launched. onResume then moves on when
        // this activity is visible again, whatever the user chose there.
        setDefault = true;
        Intent smsIntent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
        // The "package" extra names this app as the proposed default.
        smsIntent.putExtra("package", getPackageName());
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(smsIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart and onResume both check the flag. Whichever runs first clears it, so the license
        // screen is opened only once after returning.
        if (setDefault) {
            setDefault = false;
            startLicScreen();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (setDefault) {
            setDefault = false;
            startLicScreen();
        }
    }

    private void startLicScreen() {
        Intent i = new Intent(SMSCheck.this, LicenseScreen.class);
        // Finishing right after starting LicenseScreen keeps this screen out of the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        SMSCheck.this.finish();
    }

    @Override
    public void serviceBound() {

    }

    @Override
    public void serviceUnBound() {

    }

    @Override
    public void onAlarm(int alarmId, String message) {

    }

    @Override
    public void onSyncFromWebFinished() {

    }

    @Override
    public void receivedMsgFromBTService(String msg) {

    }

    @Override
    public int MenuId() {
        return R.menu.main_actions;
    }

    @Override
    public void screenInitialized() {

    }
}
