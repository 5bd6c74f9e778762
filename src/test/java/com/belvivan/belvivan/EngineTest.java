package com.belvivan.belvivan;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private CoreService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        service = Host.start();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CoreService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        new Prefs(app).StoreBoolean(app.getString(R.string.key_set_as_default), true);
    }

    @Test
    public void keywordAutoReply() throws Exception {
        AutoReply reply = new AutoReply();
        reply.setType(AutoReply.CUSTOM);
        reply.setName("Hours");
        reply.setMatchLength(64);
        reply.setKeywords("hours");
        reply.setMessage("We are open 9 to 5.");
        reply.setActive(true);
        reply.insert(service.getMainDb());
        deliver("5551234567", "hours");
        ShadowSmsManager.TextMultipartParams sent = waitForText();
        assertEquals("We are open 9 to 5.", String.join("", sent.getParts()));
    }

    private void deliver(String from, String text) throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_DELIVER").putExtra("pdus", new Object[]{pdu(from, text)});
        app.sendBroadcast(sms);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        service.onStartCommand(start, 0, 1);
    }

    private ShadowSmsManager.TextMultipartParams waitForText() throws InterruptedException {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 100 && sms.getLastSentMultipartTextMessageParams() == null; i++) {
            Thread.sleep(100);
        }
        System.out.println("LOG:\n" + service.getMsgLog());
        return sms.getLastSentMultipartTextMessageParams();
    }

    /** A GSM SMS-DELIVER PDU, 7-bit text, from a national number. */
    private static byte[] pdu(String from, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(4);
        out.write(from.length());
        out.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int lo = from.charAt(i) - '0';
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(hi << 4 | lo);
        }
        out.write(0);
        out.write(0);
        for (int i = 0; i < 7; i++) out.write(0x11);
        byte[] ud = GsmAlphabet.stringToGsm7BitPacked(text);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }
}
