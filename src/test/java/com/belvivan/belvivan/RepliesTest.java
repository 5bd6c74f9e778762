package com.belvivan.belvivan;

import android.app.Dialog;

import com.belvivan.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
    private CoreService service;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
    }

    @Test
    public void respondersHub() {
        System.out.println("SLEEP=" + service.getStorage().getString("prefsSleepBegin")+"|"+service.getStorage().getString("prefsSleepEnd"));
        Responders r = Robolectric.buildActivity(Responders.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
    }
}
