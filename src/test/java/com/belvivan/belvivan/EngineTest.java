package com.belvivan.belvivan;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;
import com.belvivan.Host;
import com.belvivan.stubserver.AppServer;
import com.belvivan.stubserver.StubServers;
import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.helper.PermissionHelperMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background engine: texts reach CoreService as Android delivers them, its timed handlers run
 * while the clock moves on, and the texts it sends are read from the SIM (SmsManager).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineTest.SentTexts.class)
public class EngineTest {
    /**
     * The SIM's sent texts, each as "number: text". (Robolectric has no SMS system service, which
     * SmsManager asks for the SIM to use; the phone's one SIM is the default one.)
     */
    @Implements(SmsManager.class)
    public static class SentTexts extends ShadowSmsManager {
        static final List<String> SENT = new CopyOnWriteArrayList<>();

        @Implementation
        protected int getSubscriptionId() {
            return SubscriptionManager.getDefaultSmsSubscriptionId();
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sent,
                                                ArrayList<PendingIntent> delivered) {
            super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
            SENT.add(to + ": " + String.join("", parts));
        }
    }

    private static final String CUSTOMER = "5551234567";
    private CoreService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        SentTexts.SENT.clear();
        app = RuntimeEnvironment.getApplication();
        // the user allowed what the app asks for
        shadowOf(app).grantPermissions(PermissionHelperMethods.getInstance().PERMISSIONS);
        service = Host.start();
        StubServers.reset();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CoreService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // a phone with a SIM
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setIsSmsCapable(true);
        phone.setDeviceSmsCapable(true);
        Prefs prefs = new Prefs(app);
        prefs.StoreBoolean(app.getString(R.string.key_set_as_default), true);
        // texting around the clock (no quiet hours), whatever time the test runs at
        prefs.StoreBoolean(app.getString(R.string.key_sleep_active), false);
        // the plan LicenseScreen found: 2000 texts a month
        service.onStartCommand(new Intent(app, CoreService.class).putExtra("ResetMonthlyTextLimit", SBTConstants.LIMITS[1]), 0, 1);
    }

    @Test
    public void keywordAutoReply() throws Exception {
        addContact(CUSTOMER);
        addReply("Opening", "hours", "We are open 9 to 5.");
        deliver(CUSTOMER, "hours");
        waitFor(() -> SentTexts.SENT.size() > 0);
        assertEquals("[" + CUSTOMER + ": We are open 9 to 5.]", SentTexts.SENT.toString());
    }

    /** STOP puts the number in the removed database and stops its replies; an opt-in word brings it back. */
    @Test
    public void optOutAndBackIn() throws Exception {
        addContact(CUSTOMER);
        addReply("Opening", "hours", "We are open 9 to 5.");
        deliver(CUSTOMER, "STOP");
        waitFor(() -> service.isInRemovedDatabase(CUSTOMER));
        assertTrue(service.isInRemovedDatabase(CUSTOMER));
        deliver(CUSTOMER, "hours");
        waitFor(() -> service.getMsgLog().contains("because it is a removed contact"));
        assertTrue(service.getMsgLog().contains("because it is a removed contact"));
        deliver(CUSTOMER, "join");
        waitFor(() -> !service.isInRemovedDatabase(CUSTOMER));
        assertTrue(service.getMsgLog().contains("Previously removed customer has opt-ed back in"));
        deliver(CUSTOMER, "hours");
        waitFor(() -> SentTexts.SENT.size() > 0);
        assertEquals("[" + CUSTOMER + ": We are open 9 to 5.]", SentTexts.SENT.toString());
    }

    /** A one time blast to a group of two, set up as Messaging.startBlast sets it up. */
    @Test
    public void blastToGroup() throws Exception {
        ContactGroup group = new ContactGroup();
        group.setName("Regulars");
        group.setUserCreated(true);
        group.insert(service.getMainDb());
        addContact("5550000001", group.getId());
        addContact("5550000002", group.getId());
        service.OneTimeText("Sale today!");
        service.resetCountDown();
        service.setOneTimeGroups("Regulars");
        service.setOneTimeAreaCode(null);
        service.SetOneTimeList();
        assertEquals(2, service.getOneTimeTotalCount());
        service.oneTimeTimerInterval(SBTConstants.SEND_RATES[14]);
        service.InitiateBlast(service);
        waitFor(() -> !service.isOneTimeEngaged());
        assertEquals("[5550000001: Sale today!, 5550000002: Sale today!]", SentTexts.SENT.toString());
        assertEquals(0, service.GetCounts().getOneTimeWaiting());
    }

    /** With the month's texts used up a text is refused, until roll-over texts are added. */
    @Test
    public void monthlyLimit() {
        service.MonthlyTextCount(SBTConstants.LIMITS[1]);
        assertEquals(SendResult.OVER_LIMIT, service.sendText(CUSTOMER, "Hi", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        assertTrue(SentTexts.SENT.isEmpty());
        service.setFreeBonusTexts(1);
        assertEquals(SendResult.SENT, service.sendText(CUSTOMER, "Hi", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        assertEquals(0, service.getFreeBonusTexts());
        assertEquals(SendResult.OVER_LIMIT, service.sendText(CUSTOMER, "Hi", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        assertEquals(1, SentTexts.SENT.size());
    }

    /**
     * A new number's opt-in gets the new contact reply, its next texts the second and third
     * responses, and a text that matches nothing the catch all reply.
     */
    @Test
    public void contactStages() throws Exception {
        activate("New Contacts");
        activate("Second Response");
        activate("Third Response");
        activate(app.getString(R.string.catchAllTitle));
        deliver(CUSTOMER, "join");
        waitFor(() -> SentTexts.SENT.size() == 1);
        deliver(CUSTOMER, "thanks a lot");
        waitFor(() -> SentTexts.SENT.size() == 2);
        deliver(CUSTOMER, "see you soon");
        waitFor(() -> SentTexts.SENT.size() == 3);
        deliver(CUSTOMER, "zzz qqq");
        waitFor(() -> SentTexts.SENT.size() == 4);
        String[] standard = app.getResources().getStringArray(R.array.standard_Responses);
        assertEquals(Arrays.asList(CUSTOMER + ": " + app.getString(R.string.defNewCustResponse),
                CUSTOMER + ": " + app.getString(R.string.defRegCustResponse),
                CUSTOMER + ": " + app.getString(R.string.defLoyalCustResponse),
                CUSTOMER + ": " + standard[standard.length - 1]), SentTexts.SENT);
    }

    /** A text no local phrase matches goes to the prediction server, whose category picks the reply. */
    @Test
    public void cloudPrediction() throws Exception {
        // the account's email, in the app's store and in the settings' store
        new Prefs(app).StoreString(app.getString(R.string.key_email), "owner@shop.example");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.key_email), "owner@shop.example").commit();
        Map<String, Object> pricing = new HashMap<>();
        pricing.put("name", "Pricing");
        pricing.put("keywords", "beard trim");
        AppServer.backups.put("owner", Collections.singletonMap("auto_reply", Collections.singletonList(pricing)));
        activate("Pricing");
        addContact(CUSTOMER);
        deliver(CUSTOMER, "is a beard trim extra");
        waitFor(() -> SentTexts.SENT.size() > 0);
        String[] standard = app.getResources().getStringArray(R.array.standard_Responses);
        assertEquals("[" + CUSTOMER + ": " + standard[6] + "]", SentTexts.SENT.toString());
        assertTrue(service.getMsgLog().contains("ResponseMATCHED_ON_SERVER"));
    }

    private void activate(String reply) {
        AutoReply r = ReplyUtil.getInstance().getAutoReply(service.getMainDb(), reply);
        r.setActive(true);
        r.update(service.getMainDb());
    }

    private void addContact(String number, long group) {
        Contact contact = new Contact();
        contact.setPhone(number);
        contact.addGroup(group);
        service.addContactToDatabase(contact, false);
    }

    private void addContact(String number) {
        Contact contact = new Contact();
        contact.setPhone(number);
        contact.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
        service.addContactToDatabase(contact, false);
    }

    private AutoReply addReply(String name, String keywords, String message) {
        AutoReply reply = new AutoReply();
        reply.setType(AutoReply.CUSTOM);
        reply.setName(name);
        reply.setKeywords(keywords);
        reply.setMessage(message);
        reply.setActive(true);
        reply.insert(service.getMainDb());
        return reply;
    }

    /** Android delivers the text to the default SMS app; its receiver starts CoreService with it. */
    private void deliver(String from, String text) throws Exception {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_DELIVER").putExtra("pdus", new Object[]{pdu(from, text)}));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        service.onStartCommand(start, 0, 1);
    }

    /** Lets the clock run (the handlers are timers) until the condition holds, for at most 10 s. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) System.out.println("LOG:\n" + service.getMsgLog());
    }

    /** A GSM SMS-DELIVER PDU with a 7-bit text from a national number. */
    private static byte[] pdu(String from, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(4);
        out.write(from.length());
        out.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(hi << 4 | (from.charAt(i) - '0'));
        }
        out.write(0);
        out.write(0);
        for (int i = 0; i < 7; i++) out.write(0x11);
        byte[] ud = GsmAlphabet.stringToGsm7BitPacked(text);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }
}
