package com.belvivan.belvivan;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivan.Host;
import com.belvivan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private CoreService service;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
    }

    private static <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the app's background threads, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void statsPagesAndExport() throws Exception {
        StatsMenu stats = open(StatsMenu.class);
        ViewPager pager = (ViewPager) ((ViewGroup) stats.findViewById(R.id.statsContainer)).getChildAt(0);
        pager.measure(1000, 1000);
        pager.layout(0, 0, 1000, 1000);
        View general = pager.findViewWithTag("pos0");
        assertNotNull(general);
        int[] tabs = {R.id.top_ll_1, R.id.top_ll_2, R.id.top_ll_3, R.id.top_ll_4, R.id.top_ll_5};
        for (int page = 1; page <= 5; page++) {
            click(stats, tabs[page - 1]);
            assertEquals(page, pager.getCurrentItem());
            pager.measure(1000, 1000);
            pager.layout(0, 0, 1000, 1000);
            assertNotNull(pager.findViewWithTag("pos" + page));
        }
        // The auto reply page lists every reply.
        ListView replyList = pager.findViewWithTag("pos1").findViewById(R.id.replyLstView);
        assertEquals(com.belvivan.belvivan.data.ReplyUtil.getInstance().getAllAutoReplies(service.getMainDb()).size(), replyList.getAdapter().getCount());

        shadowOf(stats).clickMenuItem(R.id.action_send_email);
        ShadowLooper.idleMainLooper();
        String csv = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "BelviVan/StatsLog/statsLog.csv").toPath()), StandardCharsets.UTF_8);
        for (String section : new String[]{"\"Contacts\"", "\"Groups\"", "\"Followup\"", "\"Weekly\""})
            assertTrue(csv, csv.contains(section));
    }
}
