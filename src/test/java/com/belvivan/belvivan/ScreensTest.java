package com.belvivan.belvivan;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.helper.PermissionHelperMethods;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.SentTexts.class)
public class ScreensTest {
    /** The SIM's sent texts, each as "number: text". */
    @Implements(SmsManager.class)
    public static class SentTexts extends ShadowSmsManager {
        static final List<String> SENT = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sent,
                                                ArrayList<PendingIntent> delivered) {
            SENT.add(to + ": " + String.join("", parts));
        }
    }

    private CoreService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        SentTexts.SENT.clear();
        service = Host.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionHelperMethods.getInstance().PERMISSIONS);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setIsSmsCapable(true);
        phone.setDeviceSmsCapable(true);
        // the plan LicenseScreen found: 2000 texts a month
        service.onStartCommand(new Intent(app, CoreService.class).putExtra("ResetMonthlyTextLimit", SBTConstants.LIMITS[1]), 0, 1);
        // Android creates the providers named in the manifest at start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Idles the main looper until the condition holds (the screens load on worker threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void inboxListsThreadsAndReplyIsSent() throws Exception {
        SMSUtil.getInstance().postToBTInboxThread(service, "", "5551230001", "Are you open today?");
        SMSUtil.getInstance().postToBTInboxThread(service, "", "5551230002", "Thanks!");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.ttl).performClick();
        final SMSHomeScreen inbox = open(home, SMSHomeScreen.class);
        final ListView list = (ListView) inbox.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 0);
        final SMSDetailScreen detail = open(inbox, SMSDetailScreen.class);
        final ListView messages = (ListView) detail.findViewById(R.id.sms_inbox_details_listview);
        waitFor(() -> messages.getAdapter() != null);
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("5551230001", detail.getTitle().toString());

        try { System.out.println("DIV " + SmsManager.getDefault().divideMessage("x")); } catch (Throwable t) { t.printStackTrace(System.out); }
        ((EditText) detail.findViewById(R.id.messageEditText)).setText("Yes, until 6.");
        detail.findViewById(R.id.send).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> SentTexts.SENT.contains("5551230001: Yes, until 6."));
    }
}
