package com.belvivan.belvivan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.affiliate.AffiliateUtil;
import com.belvivan.belvivan.billing.backend.IabHelper;
import com.belvivan.belvivan.billing.backend.Purchase;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.scrub.ScrubUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.belvivan.Ui.dialogText;
import static com.belvivan.Ui.edit;
import static com.belvivan.Ui.first;
import static com.belvivan.Ui.open;
import static com.belvivan.Ui.press;
import static com.belvivan.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    private void contact(String phone, long group) {
        Contact c = new Contact();
        c.setPhone(phone);
        c.setFirstName("Ann");
        c.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
        c.addGroup(group);
        service.addContactToDatabase(c, false);
    }

    private void signedIn() {
        data.StoreString("WordPressUserEmail", "ann@example.com");
        data.StoreString("WordPressUserName", "annexample");
        data.StoreString("WordPressUserKey", "pw");
        data.StoreString("FirstName", "Ann");
        data.StoreString("LastName", "Lee");
    }

    private static void sync(HomeScreen home, int choice) {
        shadowOf(home).clickMenuItem(R.id.action_sync);
        ListView choices = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        choices.performItemClick(null, choice, choice);
        ShadowLooper.idleMainLooper();
        press("Yes");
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

        // Menu, Sync, Push to web.
        data.StoreBoolean("IsCurrentUser", true);
        data.StoreString("WordPressUserEmail", "ann@example.com");
        HomeScreen home = open(HomeScreen.class, null);
        sync(home, 1);
        waitFor(() -> data.getBoolean("HasWebSynced", false));
        Map<String, Object> held = AppServer.backups.get("syncuser");
        assertTrue(((Map<?, ?>) held.get("contacts")).containsKey("5551230001"));

        // Lost on the phone, then pulled back from the web: Menu, Sync, Pull from web.
        ReplyUtil.getInstance().deleteAutoReply(service.getMainDb(), hours.getId(), false, false);
        service.getMainDb().delete("Contacts", null, null);
        data.StoreBoolean("HasWebSynced", false);
        sync(home, 0);
        waitFor(() -> data.getBoolean("HasWebSynced", false));
        AutoReply back = ReplyUtil.getInstance().getAutoReply(service.getMainDb(), "Hours");
        assertEquals("Open 9 to 5", back.getMessage());
        Contact ann = ContactUtil.getInstance().getContact(service.getMainDb(), "5551230001");
        assertTrue(ann.getGroups().contains(GroupUtil.getInstance().getContactGroupId(service.getMainDb(), "VIP")));

        // The pull a sign-in starts reads the account's device list first, then pulls.
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("device_id", Util.getDeviceId(app));
        AppServer.devices.computeIfAbsent("syncuser", k -> new LinkedHashMap<>()).put(Util.getDeviceId(app), device);
        ReplyUtil.getInstance().deleteAutoReply(service.getMainDb(), back.getId(), false, false);
        data.StoreBoolean("HasWebSynced", false);
        open(HomeScreen.class, new Intent(app, HomeScreen.class).putExtra("PullFromWeb", true));
        waitFor(() -> data.getBoolean("HasWebSynced", false));
        assertEquals("Open 9 to 5", ReplyUtil.getInstance().getAutoReply(service.getMainDb(), "Hours").getMessage());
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
        // Charged by Twilio's price for a US text (assets/simple-twilio-rates.csv): 5 - 3 roll-over texts.
        waitFor(() -> data.getInt("FreeBonusTexts", 0) == 2);
    }

    @Test
    public void planCheckIsRefusedAndTheAppStaysFree() throws Exception {
        signedIn();
        int free = data.getInt("FreeBonusTexts", 0);
        open(LicenseScreen.class, new Intent().putExtra("RegisterAdministerLicense", true));
        // pull_data_secure knows no such user and the account cannot be made: the screen says so.
        waitFor(() -> dialogText().contains("Something went wrong! Please try again."));
        assertFalse(data.getBoolean("IsCurrentUser", false));
        assertEquals(0, data.getInt("TextLimit", 0));
        assertEquals("", data.getString("SubscriptionLevel", ""));
        assertEquals(free, data.getInt("FreeBonusTexts", 0));
    }

    @Test
    public void purchaseEndsUnpaidAndVerificationIsRefused() throws Exception {
        signedIn();
        data.StoreBoolean("IsCurrentUser", true);
        LicenseScreen screen = open(LicenseScreen.class, new Intent().putExtra(LicenseScreen.UPGRADE_REQ, true));
        waitFor(() -> screen.findViewById(R.id.purchaseList).isShown());
        ((CheckBox) screen.findViewById(R.id.pCheckSubscription1000)).setChecked(true);
        Button purchase = screen.findViewById(R.id.contButton);
        assertEquals("Purchase", purchase.getText().toString());

        // The store answers unpaid: the licence number hears of the failed purchase, the plan stays free.
        purchase.performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()
                .startsWith("Failed purchase\n\nSKU: subscription_1000"));
        assertEquals(0, data.getInt("TextLimit", 0));
        // The lead went to the affiliate server.
        waitFor(() -> !AppServer.affiliateReports.isEmpty());
        assertEquals("ann@example.com", ((Map<?, ?>) AppServer.affiliateReports.get(0)).get("buyer_email"));

        // A purchase the store reports (this test's own) is not verified by the server: still free.
        Purchase paid = new Purchase("subscription_1000", "token-1", app.getPackageName() + ".payload", 0, System.currentTimeMillis());
        IabHelper.addTestPurchase(paid);
        try {
            purchase.performClick();
            waitFor(() -> dialogText().contains("We were unable to verify your purchase."));
            assertEquals(0, data.getInt("TextLimit", 0));
            assertEquals("", data.getString("SubscriptionLevel", ""));
            // Only a verified purchase applies a plan, so the limit an unlimited one would store
            // (LicenseScreen looks it up by the plan's purchase id) is checked here by the rule.
            assertEquals(20000, Util.getLimit("subscription_unlimited"));
        } finally {
            new IabHelper(app, null).consumeAsync(paid, null);
        }
    }

    @Test
    public void accountInfoFormStoresAndUnknownReferralIsRefused() throws Exception {
        GeneralAccountInfo form = open(GeneralAccountInfo.class, null);
        // A referral code the affiliate server does not know gives nothing.
        ((CheckBox) form.findViewById(R.id.referralCheck)).setChecked(true);
        ShadowLooper.idleMainLooper();
        edit().setText("FRIEND42");
        press("OK");
        waitFor(() -> dialogText().contains("Sorry, that referrer code was not recognized."));
        press("Nevermind");
        assertEquals("", AffiliateUtil.getInstance().getRefId(form));
        assertFalse(SBTConstants.VALID_REF_ID);

        // A missing field keeps the form open and shows its error mark.
        ((EditText) form.findViewById(R.id.regFirstNameBox)).setText("Ann");
        ((EditText) form.findViewById(R.id.regPhoneBox)).setText("+1 (212) 765-4321");
        ((RadioButton) form.findViewById(R.id.regBusinessUse)).setChecked(true);
        form.findViewById(R.id.regOK).performClick();
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.regLastNameError).isShown());

        ((EditText) form.findViewById(R.id.regLastNameBox)).setText("Lee");
        form.findViewById(R.id.regOK).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Lee", data.getString("LastName"));
        assertEquals("2127654321", data.getString(app.getString(R.string.key_cell_phone)));
        assertTrue(data.getBoolean("IsBusinessUser", false));
        assertEquals(app.getResources().getStringArray(R.array.industryChoices)[0], data.getString(app.getString(R.string.key_ind_indstry)));
    }

    @Test
    public void landlineScrubMarksLandlinesAndRemovesThem() throws Exception {
        ContactGroup list = new ContactGroup();
        list.setName("Blast");
        list.setUserCreated(true);
        list.insert(service.getMainDb());
        contact("2127654321", list.getId()); // wireless, per the lookup
        contact("2123456789", list.getId()); // landline, per the lookup
        contact("12345", list.getId()); // not a number at all
        data.StoreInt("FreeBonusTexts", 5);
        HomeScreen home = open(HomeScreen.class, null);
        long[] groups = {list.getId()};

        // Fewer than 500 to check: no warning, the send goes on.
        final boolean[] skipped = {false};
        ScrubUtil.getInstance().showLandlineScrubWarning(service, home, groups, null, () -> skipped[0] = true);
        assertTrue(skipped[0]);

        // "Remove Landlines", paid from the roll-over texts.
        final boolean[] verify = {false};
        ScrubUtil.getInstance().showScrubPaymentType("Removing Landlines...", service, home, groups, () -> verify[0] = true, null);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.monthly).performClick();
        waitFor(() -> dialogText().contains("Scrub Result"));
        String result = dialogText();
        assertTrue(result, result.contains("3 phone numbers were verified.\n1 invalid phone numbers.\n1 valid mobile phone numbers.\n1 landline phone numbers.\n2 credits used."));
        assertEquals(3, data.getInt("FreeBonusTexts", 0));
        press("Verify");
        assertTrue(verify[0]);

        // The result screen lists the two bad numbers; the landline is checked and removed.
        ScrubResultScreen screen = open(ScrubResultScreen.class, new Intent().putExtra(ScrubResultScreen.GROUP, list.getId()));
        ListView rows = screen.findViewById(R.id.contactListView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("2123456789".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.number)).getText()))
                rows.getChildAt(i).findViewById(R.id.check).performClick();
        screen.findViewById(R.id.btnContactDelete).performClick();
        assertNull(ContactUtil.getInstance().getContact(service.getMainDb(), "2123456789"));
        assertEquals(1, ContactUtil.getInstance().getContact(service.getMainDb(), "12345").getVerified());
        assertEquals(1, ContactUtil.getInstance().getContact(service.getMainDb(), "2127654321").getVerified());
    }
}
