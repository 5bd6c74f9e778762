package com.belvivan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.HomeScreen;
import com.belvivan.belvivan.LicenseScreen;
import com.belvivan.belvivan.SMSCheck;
import com.belvivan.belvivan2.Btapp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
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
    public void homeScreenOpensAndBindsCoreService() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertSame(service, home.mService);
    }
}
