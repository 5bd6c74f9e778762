package com.belvivan.belvivan;

import android.app.Application;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.stubserver.AppServer;
import com.belvivan.stubserver.StubServers;
import com.belvivan.stubserver.TwilioApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The jobs that talk to the servers (stubs/server): web sync, Twilio, plan and purchase checks, scrub, referral. */
@RunWith(ServersTest.Runner.class)
public class ServersTest {
    /**
     * The sandbox would load android-all's copies of 22 org.apache.http classes (among them
     * conn.ssl.SSLSocketFactory) ahead of httpclient's, and every HTTPS call of AltWeb and Twilio
     * then fails; the app's class path (httpclient first) serves that package instead.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    private CoreService service;
    private Application app;
    private DataStore data;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
        StubServers.reset();
        app = RuntimeEnvironment.getApplication();
        data = service.getStorage();
    }

    /** Idles the main looper until the condition holds, for at most 10 s (the app's web calls run on threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    private Contact contact(String phone, long group) {
        Contact c = new Contact();
        c.setPhone(phone);
        c.setFirstName("Ann");
        c.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
        c.addGroup(group);
        service.addContactToDatabase(c, false);
        return c;
    }

    @Test
    public void webSyncPushesBackupAndPullsItBack() throws Exception {
        data.StoreString("WordPressUserName", "syncuser");
        data.StoreString("fcm_id", "fcm-token-1");
        ContactGroup vip = new ContactGroup();
        vip.setName("VIP");
        vip.setUserCreated(true);
        vip.insert(service.getMainDb());
        contact("5551230001", vip.getId());
        AutoReply hours = new AutoReply();
        hours.setType(AutoReply.CUSTOM);
        hours.setName("Hours");
        hours.setKeywords("open, hours");
        hours.setMessage("Open 9 to 5");
        hours.insert(service.getMainDb());

        service.onlinePushToWebSync(-1);
        waitFor(() -> data.getBoolean("HasWebSynced", false));
        Map<String, Object> held = AppServer.backups.get("syncuser");
        assertTrue(((Map<?, ?>) held.get("contacts")).containsKey("5551230001"));

        // Lost on the phone, then pulled back from the web.
        ReplyUtil.getInstance().deleteAutoReply(service.getMainDb(), hours.getId(), false, false);
        service.getMainDb().delete("Contacts", null, null);
        data.StoreBoolean("HasWebSynced", false);
        final boolean[] done = {false};
        service.onlinePullFromWebSync(() -> done[0] = true, -1);
        waitFor(() -> done[0]);
        AutoReply back = ReplyUtil.getInstance().getAutoReply(service.getMainDb(), "Hours");
        assertEquals("Open 9 to 5", back.getMessage());
        Contact ann = ContactUtil.getInstance().getContact(service.getMainDb(), "5551230001");
        assertTrue(ann.getGroups().contains(GroupUtil.getInstance().getContactGroupId(service.getMainDb(), "VIP")));
    }

    @Test
    public void twilioSendIsRecordedByTwilio() throws Exception {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("sid", "AC0123456789abcdef0123456789abcdef");
        account.put("auth_token", "0123456789abcdef0123456789abcdef");
        TwilioApi.accounts.put("AC0123456789abcdef0123456789abcdef", account);
        Map<String, Object> number = new LinkedHashMap<>();
        number.put("sid", "PN1");
        number.put("account_sid", "AC0123456789abcdef0123456789abcdef");
        number.put("phone_number", "+14155550100");
        TwilioApi.numbers.put("PN1", number);
        SharedPreferences prefs = app.getSharedPreferences("AB_Prefs", 0);
        prefs.edit().putBoolean(app.getString(R.string.key_phone_opts_twilio), true)
                .putString(app.getString(R.string.key_phone_opts_twilio_sid), "AC0123456789abcdef0123456789abcdef")
                .putString(app.getString(R.string.key_phone_opts_twilio_auth), "0123456789abcdef0123456789abcdef")
                .putString(app.getString(R.string.key_phone_opts_twilio_callerid), "+14155550100").commit();
        data.StoreInt("FreeBonusTexts", 5);

        assertEquals(SendResult.SENT, service.sendText("5551230001", "Your table is ready", "", 0, -1, null));
        waitFor(() -> !TwilioApi.messages.isEmpty());
        Map<String, Object> sent = TwilioApi.messages.values().iterator().next();
        assertEquals("Your table is ready", sent.get("body"));
        assertEquals("+14155550100", sent.get("from"));
        assertNull(org.robolectric.Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
