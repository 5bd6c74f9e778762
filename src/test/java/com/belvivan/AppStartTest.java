package com.belvivan;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.HomeScreen;
import com.belvivan.belvivan.LicenseScreen;
import com.belvivan.belvivan.SMSCheck;
import com.belvivan.belvivan.ServersTest;
import com.belvivan.belvivan2.Btapp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ServersTest.Runner.class)
public class AppStartTest {
    private CoreService service;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
    }

    @Test
    public void launcherReachesLicenceScreenFirstStep() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Btapp);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(SMSCheck.class.getName(), launcher.activityInfo.name);

        Activity check = Robolectric.buildActivity(SMSCheck.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        // Not the default SMS app yet: the user declines, and the licence screen opens.
        Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No").performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(LicenseScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(check.isFinishing());

        Robolectric.buildActivity(LicenseScreen.class, next).setup();
        ShadowLooper.idleMainLooper();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        assertTrue(Ui.find(agreement.getWindow().getDecorView(), "Send Registration").isShown());
    }

    @Test
    public void chosenAccountSignsInAndTheLicenceServerRefusesOnLicenceScreen() throws Exception {
        LicenseScreen screen = Robolectric.buildActivity(LicenseScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Send Registration").performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "bo.ray@gmail.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // Signed in as the chosen account; the licence server knows no such user and makes no account.
        ArrayList<View> refusal = new ArrayList<View>();
        for (int i = 0; i < 200 && refusal.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    .findViewsWithText(refusal, "Something went wrong! Please try again.", View.FIND_VIEWS_WITH_TEXT);
        }
        assertTrue(refusal.get(0).isShown());
        assertEquals("bo.ray@gmail.com", service.getStorage().getString("WordPressUserEmail"));
        assertEquals("Ray", service.getStorage().getString("LastName"));
        assertFalse(service.getStorage().getBoolean("IsCurrentUser", false));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void registrationAsksAgainOnceEachTimeNoAccountIsPicked() {
        LicenseScreen screen = Robolectric.buildActivity(LicenseScreen.class,
                new Intent().putExtra("RegisterAdministerLicense", true)).setup().get();
        ShadowLooper.idleMainLooper();
        // A request that failed is over: the next refusal shows one more "Auth Failed", not one
        // for each request so far.
        for (int attempt = 1; attempt <= 2; attempt++) {
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
            shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
            ShadowLooper.idleMainLooper();
            int failed = 0;
            for (Dialog d : ShadowDialog.getShownDialogs())
                failed += Ui.find(d.getWindow().getDecorView(), "Google authorization failed. Please try again.") != null ? 1 : 0;
            assertEquals(attempt, failed);
            Ui.press("Try Now");
        }
    }

    @Test
    public void homeScreenOpensAndBindsCoreService() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertSame(service, home.mService);
    }
}
