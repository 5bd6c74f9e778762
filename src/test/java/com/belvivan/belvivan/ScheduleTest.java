package com.belvivan.belvivan;

import android.os.SystemClock;

import com.belvivan.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private CoreService service;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
    }

    @Test
    public void probe() throws Exception {
        System.out.println("PROBE sys=" + System.currentTimeMillis() + " uptime=" + SystemClock.uptimeMillis()
                + " app=" + com.belvivan.belvivan.util.Util.class.getClassLoader());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        System.out.println("PROBE after sys=" + System.currentTimeMillis() + " uptime=" + SystemClock.uptimeMillis());
    }
}
