package com.belvivan;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvivan.belvivan.ServersTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host, Robolectric, the way Android starts it: the Application named
 * in the manifest, then the activity of the MAIN/LAUNCHER intent, then each screen the app
 * starts, printing what each one shows; it answers the device's account chooser with the device's
 * Google account. Run it with the README's start command.
 */
@RunWith(ServersTest.Runner.class)
public class StartProgram {
    /** What the user answers, in order of preference, when a screen asks. */
    private static final String[] ANSWERS = {"No", "Send Registration"};
    /** The device's Google account, which the user picks in the account chooser. */
    private static final String ACCOUNT = "ann.lee@gmail.com";
    private static final String ACCOUNT_CHOOSER = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    @Test
    public void start() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name);
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("\n== Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            answer(ShadowDialog.getLatestDialog());
            intent = shadowOf(screen).getNextStartedActivity();
            if (intent != null && ACCOUNT_CHOOSER.equals(intent.getAction())) {
                // The device's account chooser: the user picks the device's Google account.
                System.out.println("\n== The device's account chooser: the user picks " + ACCOUNT);
                Dialog shown = ShadowDialog.getLatestDialog();
                shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, new Intent()
                        .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
                // Sign-in and the licence server's calls run on threads: wait for the screen's answer.
                for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == shown || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                }
                System.out.println("\n== Screen: " + screen.getClass().getSimpleName());
                print(screen.getWindow().getDecorView());
                answer(ShadowDialog.getLatestDialog());
                intent = shadowOf(screen).getNextStartedActivity();
            }
            if (intent != null && (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("\n== The app hands over to the device: " + intent);
                intent = null;
            }
        }
    }

    private static void answer(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- Dialog:");
            print(dialog.getWindow().getDecorView());
            for (String answer : ANSWERS) {
                View button = Ui.find(dialog.getWindow().getDecorView(), answer);
                if (button != null) {
                    System.out.println("-- The user answers: " + answer);
                    button.performClick();
                    ShadowLooper.idleMainLooper();
                    break;
                }
            }
        }
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view instanceof Button ? "  [" + ((TextView) view).getText() + "]" : "  " + ((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
