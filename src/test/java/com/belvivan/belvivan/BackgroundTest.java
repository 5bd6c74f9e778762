package com.belvivan.belvivan;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.fcm.MyFirebaseInstanceIDService;
import com.belvivan.belvivan.fcm.MyFirebaseMessagingService;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.stubserver.AppServer;
import com.belvivan.stubserver.StubServers;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /** Starts the app's service, with the free plan's texts left and no sleep window. */
    private void start() throws Exception {
        service = Host.start();
        service.getStorage().StoreInt("FreeBonusTexts", 50);
        service.getStorage().StoreBoolean("prefsSleepTimerActive", false);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("AB_Prefs", Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void serverPushReachesCoreService() throws Exception {
        start();
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The messaging service is bound to CoreService already (see the report: a bind asked for
        // inside onMessageReceived connects only after it returns).
        fcm.BindToService(CoreService.class);
        ShadowLooper.idleMainLooper();

        fcm.onStartCommand(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "server")
                .putExtra("add_free_bonus_texts", "25"), 0, 1);
        assertEquals(75, service.getFreeBonusTexts());

        fcm.onStartCommand(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "server")
                .putExtra("Blast", "{\"message\":\"Web blast\"}"), 0, 2);
        Intent blast = shadowOf(app).getNextStartedActivity();
        assertEquals(Messaging.class.getName(), blast.getComponent().getClassName());
        assertEquals("{\"message\":\"Web blast\"}", blast.getStringExtra("Blast"));
    }

    @Test
    public void pushRegistrationGetsTheTokenAndTheRegistrationId() throws Exception {
        start();
        SBTConstants.Fcm_string = null;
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
    }
}
