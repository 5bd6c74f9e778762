package com.belvivan.belvivan;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.fcm.MyFirebaseInstanceIDService;
import com.belvivan.belvivan.fcm.MyFirebaseMessagingService;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.stubserver.AppServer;
import com.belvivan.stubserver.StubServers;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static com.belvivan.Ui.first;
import static com.belvivan.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background work: pushes and the long polling that stands in for them, push registration, the
 * licence by SMS, start at boot and after an update, maintenance and the reports to the server.
 */
/* ServersTest.Runner: AltWeb's HTTPS calls need httpclient's org.apache.http classes */
@RunWith(ServersTest.Runner.class)
@Config(shadows = ScheduleTest.Sim.class)
public class BackgroundTest {
    private static final String DEVICE = "351234567890123";
    private CoreService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ScheduleTest.Sim.SENT.clear();
        StubServers.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
    }

    /** The service goes, and its timers with it (they would run on into the next test). */
    @After
    public void tearDown() {
        if (service != null) service.onDestroy();
    }

    /** Starts the app's service, with the free plan's texts left and no sleep window. */
    private void start() throws Exception {
        service = Host.start();
        service.getStorage().StoreInt("FreeBonusTexts", 50);
        service.getStorage().StoreBoolean("prefsSleepTimerActive", false);
    }

    /** Delivers a push from the server with one data field. */
    private static void push(String key, String value) {
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "server").putExtra(key, value)).create().startCommand(0, 1);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("AB_Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void serverPushReachesCoreService() throws Exception {
        start();
        // Each push reaches a new messaging service, which binds CoreService off the main thread.
        push("add_free_bonus_texts", "25");
        waitFor(() -> service.getFreeBonusTexts() == 75);

        push("single_msg_send", "{\"phone\":\"5551230077\",\"message\":\"From the web\"}");
        waitFor(() -> ScheduleTest.Sim.SENT.contains("5551230077: From the web"));

        // The web adds a named contact, then sends an import file while no screen shows.
        push("Contact Sync", "{\"Function\":\"add_contact\",\"group_name\":\"All Contacts\",\"data\":[{\"phone\":\"5551230044\",\"contact_name\":\"Ann Lee\"}]}");
        waitFor(() -> ContactUtil.getInstance().getContact(service.getMainDb(), "5551230044") != null);
        assertEquals("Ann Lee", ContactUtil.getInstance().getContact(service.getMainDb(), "5551230044").getName());
        AppServer.importFiles.put("web.csv", Collections.singletonList(Collections.singletonMap("phone", "5551230045")));
        push("Contact Sync", "{\"Function\":\"sync_with_web\",\"file\":\"web.csv\",\"group_name\":\"All Contacts\"}");
        waitFor(() -> service.getMsgLog().contains("Completed Web import."));
        // the import is over, so incoming texts are handled again
        assertFalse(CoreService.bigOperation);
    }

    @Test
    public void pushRegistrationGetsTheTokenAndTheRegistrationId() throws Exception {
        start();
        SBTConstants.Fcm_string = null;
        // The app's start scheduled the registration job; it runs
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(StartFirebaseService.class.getName(), job.getService().getClassName());
        Robolectric.buildService(StartFirebaseService.class).create().get().onStartJob(null);
        Intent iid = shadowOf(app).getNextStartedService();
        assertEquals(FirebaseInstanceIdService.class.getName(), iid.getComponent().getClassName());
        Robolectric.buildService(FirebaseInstanceIdService.class, iid).create().startCommand(0, 1);
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(MyFirebaseInstanceIDService.class.getName(), refresh.getComponent().getClassName());
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), SBTConstants.Fcm_string);
        assertEquals(SBTConstants.Fcm_string, service.GetStoredFCMId());

        final List<String> ids = Collections.synchronizedList(new ArrayList<String>());
        GCMRegistration.RegistrationReceived listener = new GCMRegistration.RegistrationReceived() {
            @Override
            public void failedRegistration(String err) {
                ids.add("failed: " + err);
            }

            @Override
            public void gotRegistration(String regid, boolean alreadyExists) {
                ids.add(regid + (alreadyExists ? " (stored)" : " (new)"));
            }
        };
        new GCMRegistration(app, listener);
        waitFor(() -> !ids.isEmpty() && !GCMRegistration.getRegId(app).isEmpty());
        String id = GCMRegistration.getRegId(app);
        new GCMRegistration(app, listener);
        waitFor(() -> ids.size() == 2);
        assertEquals(Arrays.asList(id + " (new)", id + " (stored)"), ids);
    }

    @Test
    public void longPollingFetchesWhatTheServerQueued() throws Exception {
        prefs().edit().putBoolean(app.getString(R.string.key_bt_cloud_gateway), true)
                .putBoolean(app.getString(R.string.key_send_api), true).putString(app.getString(R.string.key_api_key), "K1").commit();
        start();
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("device_id", DEVICE);
        AppServer.devices.put("owner", new LinkedHashMap<>(Collections.singletonMap(DEVICE, device)));
        AppServer.fcmQueue.put(DEVICE, new ArrayList<Object>(Collections.singletonList(Collections.singletonMap("add_free_bonus_texts", "10"))));
        Map<String, Object> text = new LinkedHashMap<>();
        text.put("phone", "5551230031");
        text.put("message", "Sent from the web");
        text.put("ack_id", 7);
        AppServer.sendQueue.put(DEVICE, new ArrayList<Object>(Collections.singletonList(text)));

        ScheduleTest.pass(30000);
        assertEquals(60, service.getFreeBonusTexts());
        ScheduleTest.pass(30000);
        waitFor(() -> "completed".equals(AppServer.acks.get("7")));
        assertEquals(Arrays.asList("5551230031: Sent from the web"), ScheduleTest.Sim.SENT);
        assertFalse(AppServer.fcmQueue.containsKey(DEVICE));

        // a poll that the server doesn't answer brings nothing
        long texts = service.getFreeBonusTexts();
        AppServer.fcmQueue.put(DEVICE, new ArrayList<Object>(Collections.singletonList(Collections.singletonMap("add_free_bonus_texts", "10"))));
        ScheduleTest.pass(30000);
        assertEquals(texts + 10, service.getFreeBonusTexts());
        StubServers.stop();
        ScheduleTest.pass(30000);
        StubServers.start();
        assertEquals(texts + 10, service.getFreeBonusTexts());
    }

    @Test
    public void licenceRequestGoesOutBySmsAndTheServerCanDeactivateTheApp() throws Exception {
        start();
        // A new account asks for its licence by text (as AccountUtil starts LicenseService)
        Robolectric.buildService(LicenseService.class, new Intent(app, LicenseService.class).putExtra("NewActivationRequest", true)
                .putExtra("FirstName", "Ann").putExtra("LastName", "Lee").putExtra("LicenseTextUsername", "annlee")
                .putExtra("LicenseEmail", "ann@shop.example")).create().startCommand(0, 1);
        assertEquals(Arrays.asList("15550100199: Accept BelviVan License\nAnn\nLee\nannlee\nann@shop.example"), ScheduleTest.Sim.SENT);

        // The registration number texts "Deactivate": the app is turned off and goes back to the licence screen
        service.onStartCommand(new Intent(app, CoreService.class)
                .putExtra("Incoming_SMS", "{\"number\":\"+15550100199\",\"message\":\"Deactivate\"}"), 0, 2);
        ScheduleTest.pass(2500);
        assertEquals(LicenseService.ACT_UNCODE, new TinyDB(app).GetValueFromSD(LicenseService.ACT_FILE));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("DeactivatedLicense", false));
        HomeScreen screen = Robolectric.buildActivity(HomeScreen.class, home).setup().get();
        ShadowLooper.idleMainLooper();
        Intent licence = shadowOf(screen).getNextStartedActivity();
        assertEquals(LicenseScreen.class.getName(), licence.getComponent().getClassName());
        assertEquals("DeactivateWhileActive", licence.getStringExtra("LicenseType"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void coreServiceStartsAtBootAndAfterAnUpdate() throws Exception {
        start();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        JobInfo job = jobs.getPendingJob(StartCoreService.JOB_ID);
        assertEquals(StartCoreService.class.getName(), job.getService().getClassName());
        // The job runs: CoreService is started
        StartCoreService starter = Robolectric.buildService(StartCoreService.class).create().get();
        starter.onHandleWork(new Intent());
        assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Start at boot switched off in the settings: nothing is scheduled
        jobs.cancelAll();
        TinyDB.StoreValue(app, "StartupOnBoot", Boolean.FALSE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // The app was updated while CoreService ran: it is told so
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CoreService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // (Robolectric's broadcast matching leaves out the filter's data scheme: the receivers the manifest names get it directly)
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(replaced)) receiver.onReceive(app, replaced);
        Intent updated = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), updated.getComponent().getClassName());
        assertTrue(updated.getBooleanExtra("AppUpdated", false));
        // which makes it put back the standard replies the new version expects
        ReplyUtil replies = ReplyUtil.getInstance();
        replies.deleteAutoReply(service.getMainDb(), replies.getAutoReplyId(service.getMainDb(), "Hours"), false, false);
        service.onStartCommand(updated, 0, 3);
        assertTrue(replies.autoReplyExists(service.getMainDb(), "Hours"));
    }

    @Test
    public void maintenanceFromTheMenuMergesNumbersWrittenWithALeadingOne() throws Exception {
        start();
        for (String phone : new String[]{"15551230051", "5551230052", "15551230052", "555-987-0093", "5559870093"}) {
            Contact c = new Contact();
            c.setPhone(phone);
            service.addContactToDatabase(c, false);
        }
        // and a contact whose "number" is no phone number
        Contact text = new Contact();
        text.setPhone("Call me");
        text.insert(service.getMainDb());
        boolean advanced = SBTConstants.ADVANCED_MODE;
        SBTConstants.ADVANCED_MODE = true;
        try {
            ScheduleMessages screen = Robolectric.buildActivity(ScheduleMessages.class).setup().get();
            ShadowLooper.idleMainLooper();
            shadowOf(screen).clickMenuItem(R.id.action_maint);
            ShadowLooper.idleMainLooper();
            Dialog options = ShadowDialog.getLatestDialog();
            shadowOf(first(options.getWindow().getDecorView(), ListView.class)).performItemClick(0);
            // strip special characters, remove non-phone numbers, remove duplicates
            for (int item : new int[]{2, 3, 4}) {
                shadowOf(first(options.getWindow().getDecorView(), ListView.class)).performItemClick(item);
            }
            options.findViewById(R.id.positiveButton).performClick();
            waitFor(() -> new Prefs(app).GetLong("LastMaintenanceRun", 0) > 0);
            // (a formatted number whose plain form is taken keeps its form)
            assertEquals(Arrays.asList("555-987-0093", "5551230051", "5551230052", "5559870093"), phones());

            // Run again at once: the user is asked to wait
            shadowOf(screen).clickMenuItem(R.id.action_maint);
            ShadowLooper.idleMainLooper();
            assertEquals("Please wait a few more seconds before running maintenance again.", ShadowToast.getTextOfLatestToast());
        } finally {
            SBTConstants.ADVANCED_MODE = advanced;
        }
    }

    @Test
    public void sleepWindowMaintenanceRunsOncePerWindow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The device's clock reads about noon, inside a sleep window of 11:00 to 14:00
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            start();
            service.getStorage().StoreString("prefsSleepBegin", "11:00");
            service.getStorage().StoreString("prefsSleepEnd", "14:00");
            File logs = new File(Environment.getExternalStorageDirectory(), "BelviVan");
            logs.mkdirs();
            for (int i = 0; i < 10; i++) {
                Files.write(new File(logs, "StatusLog" + i + ".txt").toPath(), ("log " + i).getBytes());
            }
            service.setMainCustCounts(new long[]{9, 9, 9});

            ScheduleTest.pass(300000);
            waitFor(() -> !new File(logs, "StatusLog0.txt").exists());
            Calendar now = Calendar.getInstance();
            assertTrue(new File(logs, "StatusLog" + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DATE) + now.get(Calendar.YEAR) + ".zip").exists());
            assertEquals(0, service.getStorage().getCustCounts()[0]);

            // Once per window: the next tick leaves things alone
            service.setMainCustCounts(new long[]{9, 9, 9});
            ScheduleTest.pass(300000);
            assertEquals(9, service.getStorage().getCustCounts()[0]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sleepWindowOverMidnightRunsMaintenance() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The device's clock reads about noon, inside a sleep window of 11:00 to 2:00 the next day
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            start();
            service.getStorage().StoreString("prefsSleepBegin", "11:00");
            service.getStorage().StoreString("prefsSleepEnd", "2:00");
            service.setMainCustCounts(new long[]{9, 9, 9});

            ScheduleTest.pass(300000);
            waitFor(() -> service.getStorage().getCustCounts()[0] == 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void textCountsAreReportedAndThePlanCheckLeavesTheFreePlan() throws Exception {
        start();
        DataStore data = service.getStorage();
        data.StoreString("prefsSleepBegin", "23:59");
        data.StoreString("prefsSleepEnd", "0:00");
        data.StoreString("WordPressUserName", "annlee");
        data.StoreString("WordPressUserKey", "secret");
        data.StoreString("WordPressUserEmail", "ann@shop.example");
        service.onStartCommand(new Intent(app, CoreService.class).putExtra("IsCurrentUser", true), 0, 1);

        assertEquals(SendResult.SENT, service.sendText("5551230041", "Hello", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        ScheduleTest.pass(300000);
        waitFor(() -> data.getInt("LiveTextCount", -1) == 0);
        // reported once
        assertEquals(Long.valueOf(1), AppServer.counts.get("YOUR_API_KEY").get("LiveTexts"));
        // The plan check was refused: still the free plan, less the text sent
        assertEquals(0, service.MonthlyLimit());
        assertEquals(49, service.getFreeBonusTexts());

        // Paid roll-over texts are reported as such
        data.StoreInt("FreeBonusTexts", 0);
        data.StoreInt("BonusTexts", 1);
        assertEquals(SendResult.SENT, service.sendText("5551230042", "Hello", "", SMSUtil.TYPE_ONE_TIME, -1, null));
        ScheduleTest.pass(300000);
        waitFor(() -> data.getInt("LiveTextCount", -1) == 0);
        assertEquals(Long.valueOf(1), AppServer.counts.get("YOUR_API_KEY").get("PaidRollOverLiveTexts"));
        assertEquals(Long.valueOf(1), AppServer.counts.get("YOUR_API_KEY").get("LiveTexts"));
    }

    private List<String> phones() {
        List<String> phones = new ArrayList<>();
        try (Cursor c = service.queryMainDB("SELECT Phone_Number FROM Contacts ORDER BY Phone_Number", null)) {
            while (c.moveToNext()) phones.add(c.getString(0));
        }
        return phones;
    }
}
