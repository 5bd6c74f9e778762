package com.belvivan.belvivan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.belvivan.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void everyFormInflates() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            System.out.println("=== FORM " + info.name);
            try {
                Activity form = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), new Intent()).setup().get();
                ShadowLooper.idleMainLooper();
                assertTrue(form.getWindow().getDecorView().findViewById(android.R.id.content) != null);
            } catch (Throwable e) {
                e.printStackTrace();
                failed.add(info.name + ": " + e);
            }
        }
        assertEquals("", String.join("\n", failed));
    }
}
