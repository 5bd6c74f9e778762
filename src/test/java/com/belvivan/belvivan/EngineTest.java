package com.belvivan.belvivan;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.Ui;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.receivers.BTSMSReceiver;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.LimitHelper;
import com.belvivan.belvivan.util.PhoneRespStore;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.stubserver.AppServer;
import com.belvivan.stubserver.StubServers;
import com.helper.PermissionHelperMethods;

import android.os.Environment;
import com.belvivan.belvivan.data.ContactUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background engine: texts reach CoreService as Android delivers them, its timed handlers run
 * while the clock moves on, and the texts it sends are read from the SIM (SmsManager).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScheduleTest.Sim.class)
public class EngineTest {
    private static final String CUSTOMER = "5551234567";
    private CoreService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ScheduleTest.Sim.SENT.clear();
        app = RuntimeEnvironment.getApplication();
        // the user allowed what the app asks for, made it the default SMS app, turned quiet hours
        // off (so texts go out whatever time the test runs at) and has an account with an email
        shadowOf(app).grantPermissions(PermissionHelperMethods.getInstance().PERMISSIONS);
        new Prefs(app).StoreBoolean(app.getString(R.string.key_set_as_default), true);
        new Prefs(app).StoreString(app.getString(R.string.key_email), "owner@shop.example");
        new Prefs(app).StoreBoolean(app.getString(R.string.key_sleep_active), false);
        new Prefs(app).StoreBoolean("HasSMSCapability", true); // as HomeScreen finds it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_sleep_active), false).commit();
        // a phone with a SIM
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setIsSmsCapable(true);
        phone.setDeviceSmsCapable(true);
        startService();
        // the plan LicenseScreen found: 2000 texts a month
        service.onStartCommand(new Intent(app, CoreService.class).putExtra("ResetMonthlyTextLimit", SBTConstants.LIMITS[1]), 0, 1);
    }

    /** The app's process starts and runs CoreService. */
    private void startService() throws Exception {
        BTSMSReceiver.ENABLED = null;
        service = Host.start();
        StubServers.reset();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CoreService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /** A text with a reply's keyword, delivered as Android delivers it, is answered by that reply. */
    @Test
    public void keywordAutoReply() throws Exception {
        addContact(CUSTOMER);
        addReply("Opening", "hours", "We are open 9 to 5.");
        deliver(CUSTOMER, "hours");
        waitFor(() -> ScheduleTest.Sim.SENT.size() > 0);
        assertEquals("[" + CUSTOMER + ": We are open 9 to 5.]", ScheduleTest.Sim.SENT.toString());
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
        waitFor(() -> ScheduleTest.Sim.SENT.size() > 0);
        assertEquals("[" + CUSTOMER + ": We are open 9 to 5.]", ScheduleTest.Sim.SENT.toString());
    }

    /** A one time blast to a reply's group of two, started on the Messaging screen. */
    @Test
    public void blastToGroup() throws Exception {
        AutoReply reply = addReply("Regulars", "regulars", "Hi regular!");
        ContactGroup group = new ContactGroup();
        group.setName("Regulars");
        group.setUserCreated(true);
        group.insert(service.getMainDb());
        reply.setLinkedGroupId(group.getId());
        reply.update(service.getMainDb());
        addContact("5550000001", group.getId());
        addContact("5550000002", group.getId());
        service.ForceFullUpdateNoThread(); // as an import ends
        Prefs prefs = new Prefs(app);
        prefs.StoreBoolean("InfoNotesShown", true); // the screen was opened before
        prefs.StoreBoolean("BlockingAppsScanned", true);
        service.oneTimeTimerInterval(SBTConstants.SEND_RATES[7]); // the speed chosen last time
        Messaging screen = Robolectric.buildActivity(Messaging.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.msgDropContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner groups = screen.findViewById(R.id.msgGroupSelector);
        for (int i = 0; i < groups.getCount(); i++) {
            if (groups.getItemAtPosition(i).toString().startsWith("Regulars")) groups.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Regulars (2)", groups.getSelectedItem().toString());
        ((EditText) screen.findViewById(R.id.msgMessageBox)).setText("Sale today!");
        screen.findViewById(R.id.msgSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Ui.press("Yes");
        assertEquals(2, service.getOneTimeTotalCount());
        waitFor(() -> !service.isOneTimeEngaged());
        assertEquals("[5550000001: Sale today!, 5550000002: Sale today!]", ScheduleTest.Sim.SENT.toString());
        assertEquals(0, service.GetCounts().getOneTimeWaiting());
    }

    /** With the month's texts used up a text is refused, until roll-over texts are added. */
    @Test
    public void monthlyLimit() {
        service.MonthlyTextCount(SBTConstants.LIMITS[1]);
        assertEquals(SendResult.OVER_LIMIT, service.sendText(CUSTOMER, "Hi", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        assertTrue(ScheduleTest.Sim.SENT.isEmpty());
        service.setFreeBonusTexts(1);
        assertEquals(SendResult.SENT, service.sendText(CUSTOMER, "Hi", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        assertEquals(0, service.getFreeBonusTexts());
        assertEquals(SendResult.OVER_LIMIT, service.sendText(CUSTOMER, "Hi", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        assertEquals(1, ScheduleTest.Sim.SENT.size());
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
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 1);
        deliver(CUSTOMER, "thanks a lot");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 2);
        deliver(CUSTOMER, "see you soon");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 3);
        // the prediction server knows no reply for it either; the app gives it API_WAIT_TIME (30 s, wall clock)
        deliver(CUSTOMER, "zzz qqq");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 4, 40);
        String[] standard = app.getResources().getStringArray(R.array.standard_Responses);
        assertEquals(Arrays.asList(CUSTOMER + ": " + app.getString(R.string.defNewCustResponse),
                CUSTOMER + ": " + app.getString(R.string.defRegCustResponse),
                CUSTOMER + ": " + app.getString(R.string.defLoyalCustResponse),
                CUSTOMER + ": " + standard[standard.length - 1]), ScheduleTest.Sim.SENT);
    }

    /** A catch all reply that forwards sends the customer its first part only, and the owner the text. */
    @Test
    public void catchAllWithForwardingSendsOnePart() throws Exception {
        addContact(CUSTOMER);
        AutoReply catchAll = ReplyUtil.getInstance().getAutoReply(service.getMainDb(), app.getString(R.string.catchAllTitle));
        catchAll.setMessage("Sorry, we missed that.-=(**)=-Still there?");
        catchAll.setForwarding(true);
        catchAll.setForwardAddress("5558675309");
        catchAll.setActive(true);
        catchAll.update(service.getMainDb());
        // the prediction server knows no reply for it either (API_WAIT_TIME, 30 s wall clock)
        deliver(CUSTOMER, "zzz qqq");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 2, 40);
        assertEquals(CUSTOMER + ": Sorry, we missed that.", ScheduleTest.Sim.SENT.get(0));
        assertTrue(ScheduleTest.Sim.SENT.get(1).startsWith("5558675309: "));
    }

    /**
     * Texts that no reply answers (no catch all reply on) wait in the unhandled inbox; a new number's
     * text that got the new contact reply doesn't.
     */
    @Test
    public void unansweredTextIsUnhandled() throws Exception {
        activate("New Contacts");
        addContact(CUSTOMER);
        addContact("5551230072");
        deliver("5551230071", "Start");
        deliver(CUSTOMER, "zzz qqq");
        deliver("5551230072", "qqq zzz");
        // the last one to get the server's "no match" (API_WAIT_TIME, 30 s wall clock)
        waitFor(() -> service.getUnhandledIncomingMessages().stream().anyMatch(m -> m.getMessage().equals("qqq zzz")), 40);
        assertEquals(2, service.getUnhandledIncomingMessages().size());
        assertEquals("[5551230071: " + app.getString(R.string.defNewCustResponse) + "]", ScheduleTest.Sim.SENT.toString());
        UnhandledInbox inbox = Robolectric.buildActivity(UnhandledInbox.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewGroup) inbox.findViewById(R.id.msgContainer)).getChildCount());
    }

    /**
     * Texts no local phrase matches go to the prediction server, whose category picks the reply; the
     * intelligence debug log shows a standard reply's match under Standard and the server's under Advanced.
     */
    @Test
    public void cloudPredictionAndIntelligenceLog() throws Exception {
        Map<String, Object> pricing = new HashMap<>();
        pricing.put("name", "Pricing");
        pricing.put("keywords", "beard trim");
        AppServer.backups.put("owner", Collections.singletonMap("auto_reply", Collections.singletonList(pricing)));
        activate("Hours");
        activate("Pricing");
        addContact(CUSTOMER);
        deliver(CUSTOMER, "what are your hours");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 1);
        // two texts worded unlike each other, so the phrase list can't answer the second from the first
        deliver(CUSTOMER, "one beard trim for my dad");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 2);
        deliver(CUSTOMER, "is a beard trim extra");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 3);
        String[] standard = app.getResources().getStringArray(R.array.standard_Responses);
        assertEquals(CUSTOMER + ": " + standard[6], ScheduleTest.Sim.SENT.get(1));
        assertEquals(CUSTOMER + ": " + standard[6], ScheduleTest.Sim.SENT.get(2));
        assertTrue(service.getMsgLog().contains("ResponseMATCHED_ON_SERVER"));
        IntelligenceDebugLogScreen log = Robolectric.buildActivity(IntelligenceDebugLogScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = log.findViewById(R.id.listView1);
        assertEquals("what are your hours", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.TV_VALUE)).getText().toString());
        assertEquals(1, rows.getAdapter().getCount());
        log.findViewById(R.id.advancedTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows = log.findViewById(R.id.listView1);
        assertEquals(2, rows.getAdapter().getCount());
    }

    /**
     * Not the default SMS app: texts come as SMS_RECEIVED. The same text over and over is held
     * back after five, and the sender is blacklisted after that.
     */
    @Test
    public void legacyReceiverFloodGuard() throws Exception {
        new Prefs(app).StoreBoolean(app.getString(R.string.key_set_as_default), false);
        service.onDestroy();
        startService();
        for (int i = 0; i < 7; i++) {
            broadcast("android.provider.Telephony.SMS_RECEIVED", "5559990000", "WIN A PRIZE NOW");
        }
        assertEquals(5, SMSUtil.getUnreadSMSCount(service));
        assertTrue(service.getMsgLog().contains("Number 5559990000 blacklisted"));
    }

    /** The owner runs a blast by text from an authorised number: ~group: text, then ~pause, ~resume and ~cancel. */
    @Test
    public void remoteControl() throws Exception {
        String owner = "5558675309";
        new Prefs(app).StoreBoolean(app.getString(R.string.key_remote_active), true);
        new Prefs(app).StoreString(app.getString(R.string.key_remote_numbers), "1" + owner);
        ContactGroup group = new ContactGroup();
        group.setName("Regulars");
        group.insert(service.getMainDb());
        addReply("Regulars", "regulars", "Hi regular!");
        addContact("5550000001", group.getId());
        addContact("5550000002", group.getId());
        service.oneTimeTimerInterval(SBTConstants.SEND_RATES[7]); // the blast speed last chosen in Messaging
        deliver(owner, "~regulars: Sale today!");
        waitFor(() -> ScheduleTest.Sim.SENT.contains(owner + ": One time blast to Regulars group initiated."));
        deliver(owner, "~pause");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 2);
        assertEquals(owner + ": One time blast has been paused. You can start it again by sending the ~Resume command.", ScheduleTest.Sim.SENT.get(1));
        assertTrue(service.hasOldOneTimeData());
        deliver(owner, "~resume");
        waitFor(() -> !service.hasOldOneTimeData() && !service.isOneTimeEngaged());
        assertEquals(Arrays.asList(owner + ": Resuming one time blast.", "5550000001: Sale today!", "5550000002: Sale today!"),
                ScheduleTest.Sim.SENT.subList(2, ScheduleTest.Sim.SENT.size()));
        ScheduleTest.Sim.SENT.clear();
        deliver(owner, "~regulars: Last call!");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 1);
        deliver(owner, "~cancel");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 2);
        assertEquals(owner + ": One time blast has been canceled and cleared.", ScheduleTest.Sim.SENT.get(1));
        assertFalse(service.hasOldOneTimeData());
    }

    /** The commands work as the app's own texts write them: ~Cancel. */
    @Test
    public void remoteCommandWrittenWithACapital() throws Exception {
        String owner = "5558675309";
        new Prefs(app).StoreBoolean(app.getString(R.string.key_remote_active), true);
        new Prefs(app).StoreString(app.getString(R.string.key_remote_numbers), "1" + owner);
        deliver(owner, "~Cancel");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 1);
        assertEquals(Arrays.asList(owner + ": One time blast data cleared."), ScheduleTest.Sim.SENT);
    }

    /** With "force 1" and "add +" both on, the number goes out as +1 and the ten digits. */
    @Test
    public void leadingOneAndPlusSign() {
        service.getStorage().StoreBoolean(app.getString(R.string.key_force_one), true);
        service.getStorage().StoreBoolean(app.getString(R.string.key_add_plussign), true);
        assertEquals(SendResult.SENT, service.sendText(CUSTOMER, "Hi", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        assertEquals("[+1" + CUSTOMER + ": Hi]", ScheduleTest.Sim.SENT.toString());
    }

    /** A ringing call gets the first call's text back, the caller's next call the second call's. */
    @Test
    public void textBackOnCall() throws Exception {
        ArrayList<PhoneRespStore> responders = service.getPhoneResponders();
        responders.get(0).setActive(true);
        responders.get(0).setMessage("Sorry we missed your call!");
        responders.get(1).setActive(true);
        responders.get(1).setMessage("Calling again? Text us instead.");
        service.setPhoneResponders(responders);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+1 (555) 123-4567");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+1 (555) 123-4567");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(CUSTOMER + ": Sorry we missed your call!", CUSTOMER + ": Calling again? Text us instead."), ScheduleTest.Sim.SENT);
        assertEquals(1, service.getPhoneResponders().get(1).getSentCount());
    }

    /** With new-message alerts on, an incoming text sets an alarm whose receiver posts the alert. */
    @Test
    public void newMessageAlert() throws Exception {
        new Prefs(app).StoreBoolean(app.getString(R.string.key_notification_active), true);
        new Prefs(app).StoreString(app.getString(R.string.key_message_repetition), "Once");
        // the sound the user picked, which the phone can play
        Uri sound = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
        new Prefs(app).StoreString(app.getString(R.string.key_sound_path), sound.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        deliver(CUSTOMER, "hello");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("From: " + CUSTOMER, shadowOf(alert).getContentText().toString());
    }

    /** A reply set to forward texts the owner too, and one with a callback URL posts the text there. */
    @Test
    public void forwardAndCallback() throws Exception {
        addContact(CUSTOMER);
        AutoReply reply = addReply("Opening", "hours", "We are open 9 to 5.");
        reply.setForwarding(true);
        reply.setForwardAddress("5558675309");
        reply.setMessageCallback(true);
        // the stub server keeps what its send_email_secure path is given
        reply.setIncomingURL("https://mobile.backend.example/send_email_secure");
        reply.update(service.getMainDb());
        deliver(CUSTOMER, "hours, café?");
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 2 && AppServer.outbox.size() == 1);
        assertEquals(Arrays.asList(CUSTOMER + ": We are open 9 to 5.", "5558675309: hours, café? From {" + CUSTOMER + "}"), ScheduleTest.Sim.SENT);
        assertEquals("{number=" + CUSTOMER + ", message=hours, café?, direction=incoming}", AppServer.outbox.get(0).toString());
    }

    /** The maintenance opt-out scan reads the phone's SMS inbox and opts out who asked to stop there. */
    @Test
    public void optOutInboxScan() {
        MatrixCursor inbox = new MatrixCursor(new String[]{"address", "body"});
        inbox.addRow(new Object[]{"+15551112222", "Stop texting me"});
        inbox.addRow(new Object[]{"+15553334444", "See you at noon"});
        ShadowContentResolver.registerProviderInternal("sms", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return inbox; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        addContact("5551112222");
        addContact("5553334444");
        service.manualOptOutCheckMaint(null);
        assertTrue(service.isInRemovedDatabase("5551112222"));
        assertFalse(service.isInRemovedDatabase("5553334444"));
        assertTrue(ScheduleTest.Sim.SENT.isEmpty());
        // A text opt-out, not a land line
        assertTrue(service.getMsgLog().contains("Contact 5551112222 opted out."));
        assertFalse(service.getMsgLog().contains("Land line"));
    }

    /** With a virtual number, a text to the SIM is left in the phone's inbox, as received. */
    @Test
    public void virtualNumberLeavesSimTextsInThePhonesInbox() throws Exception {
        new Prefs(app).StoreBoolean(app.getString(R.string.key_phone_opts_twilio), true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ArrayList<Uri> posted = new ArrayList<>();
        ShadowContentResolver.registerProviderInternal("sms", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { posted.add(uri); return uri; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        broadcast("android.provider.Telephony.SMS_DELIVER", CUSTOMER, "hello");
        assertEquals("[content://sms/inbox]", posted.toString());
    }

    /**
     * The opt-out list is backed up to the SD card; after a reinstall (app data gone, SD card
     * kept) the checker restores it on its first run.
     */
    @Test
    public void optOutBackupRestore() throws Exception {
        service.RemoveCustomer(CUSTOMER, "STOP", -1, false);
        service.backupRemovedDB();
        String optOutDb = service.getRemovedDB().getDBPath();
        service.onDestroy();
        assertTrue(SQLiteDatabase.deleteDatabase(new File(optOutDb)));
        new File(app.getDir("tinydb", 0), "rchkfn.dat").delete();
        startService();
        assertFalse(service.isInRemovedDatabase(CUSTOMER));
        waitFor(() -> service.isInRemovedDatabase(CUSTOMER), 15);
        assertTrue(service.isInRemovedDatabase(CUSTOMER));
    }

    /** After an import asks for a check, the opt-out checker takes opted-out numbers out again and backs the list up. */
    @Test
    public void optOutCheckerAfterAnImport() throws Exception {
        service.RemoveCustomer(CUSTOMER, "STOP", -1, false);
        File backup = new File(Environment.getExternalStorageDirectory(), "Android/data/com.sec.data/userinfo.db");
        backup.delete();
        // The import brought the number back, with another one
        addContact(CUSTOMER);
        addContact("5551230071");
        service.setRemovedCheckerManualCheck(true);
        ScheduleTest.pass(60000);
        waitFor(() -> ContactUtil.getInstance().getContact(service.getMainDb(), CUSTOMER) == null);
        assertEquals(null, ContactUtil.getInstance().getContact(service.getMainDb(), CUSTOMER));
        assertTrue(ContactUtil.getInstance().getContact(service.getMainDb(), "5551230071") != null);
        assertTrue(backup.exists());
    }

    /** A SIM text's sent receipt reaches the blast's SentReceiver, which counts the text as sent. */
    @Test
    public void simSentReceipt() throws Exception {
        ContactGroup group = new ContactGroup();
        group.setName("Regulars");
        group.insert(service.getMainDb());
        addContact("5550000001", group.getId());
        service.OneTimeText("Sale today!");
        service.resetCountDown();
        service.setOneTimeGroups("Regulars");
        service.SetOneTimeList();
        service.InitiateBlast(service);
        waitFor(() -> ScheduleTest.Sim.SENT.size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getOneTimeSendCount());
    }

    /**
     * The limit fix turns on sending through extension apps once one is on the phone; a text then
     * goes to the extension, whose confirmation credits its count. Without one, the SIM sends.
     */
    @Test
    public void extensionSendPath() throws Exception {
        Prefs prefs = new Prefs(app);
        new LimitHelper(app).performLimitFix(prefs, null);
        assertFalse(prefs.GetBoolean("UseExtensionApps"));
        prefs.StoreBoolean("UseExtensionApps", true);
        assertEquals(SendResult.SENT, service.sendText(CUSTOMER, "Via SIM", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        // an extension app is installed
        PackageInfo extension = new PackageInfo();
        extension.packageName = "com.melvevo.extension1";
        shadowOf(app.getPackageManager()).installPackage(extension);
        prefs.StoreBoolean("UseExtensionApps", false);
        new LimitHelper(app).performLimitFix(prefs, null);
        assertTrue(prefs.GetBoolean("UseExtensionApps"));
        service.refreshInstalledExtesions();
        assertEquals(SendResult.EXTENSION, service.sendText(CUSTOMER, "Via extension", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        Intent send = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.melvevo.extension.send_sms".equals(i.getAction())) send = i;
        }
        assertNotNull(send);
        assertEquals(1, send.getIntExtra("number", 0));
        assertEquals("Via extension", send.getStringExtra("message"));
        app.sendBroadcast(new Intent("com.melvevo.telrara.extension.message_sent").putExtra("phone_number", CUSTOMER)
                .putExtra("message", "Via extension").putExtra("message_key", send.getStringExtra("message_key")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getExtensionSentCount(1));
        assertEquals("[" + CUSTOMER + ": Via SIM]", ScheduleTest.Sim.SENT.toString());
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
        broadcast("android.provider.Telephony.SMS_DELIVER", from, text);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        service.onStartCommand(start, 0, 1);
    }

    private void broadcast(String action, String from, String text) throws Exception {
        app.sendBroadcast(new Intent(action).putExtra("pdus", new Object[]{pdu(from, text)}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run (the handlers are timers) until the condition holds, for at most 10 s. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 10);
    }

    private void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (long end = System.nanoTime() + seconds * 1000000000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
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
