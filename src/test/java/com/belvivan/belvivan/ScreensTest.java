package com.belvivan.belvivan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.adapters.SMSGroupDetailAdapter;
import com.belvivan.belvivan.sms.IncomingSMS;
import com.belvivan.belvivan.sms.SMS;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.twilio.TwilioUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.helper.PermissionHelperMethods;
import com.squareup.picasso.PicassoProvider;
import com.telrara.intellisys.sqliteform.DBEntry;
import com.telrara.intellisys.sqliteform.SQLiteHandler;
import com.telrara.intellisys.ui.CustomIDLFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.belvivan.Ui.find;
import static com.belvivan.Ui.open;
import static com.belvivan.Ui.press;
import static com.belvivan.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScheduleTest.Sim.class)
public class ScreensTest {
    private CoreService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ScheduleTest.Sim.SENT.clear();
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

    /** These app-wide flags outlive a test in the same process. */
    @After
    public void tearDown() {
        SBTConstants.KILL_APP = false;
        SBTConstants.RESTART_APP = false;
        SBTConstants.ADVANCED_MODE = false;
        service.getUnhandledIncomingMessages().clear();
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
        // the header in the action bar
        assertEquals("0 Messages Sent, 1 Responses Recieved", ((TextView) detail.findViewById(R.id.header_msg_top)).getText().toString());

        ((EditText) detail.findViewById(R.id.messageEditText)).setText("Yes, until 6.");
        detail.findViewById(R.id.send).performClick();
        waitFor(() -> ScheduleTest.Sim.SENT.contains("5551230001: Yes, until 6."));
        waitFor(() -> messages.getAdapter().getCount() == 2);

        // A group thread's outgoing row: sending (32) hides the time, no status report (-1) shows it again.
        SMS out = new SMS("5551230001", "See you at 6");
        out.setType(SMSUtil.SMS_TYPE_SENT);
        out.setDateSent(System.currentTimeMillis());
        out.setStatus(32);
        SMSGroupDetailAdapter group = new SMSGroupDetailAdapter(detail, service, new ArrayList<>(Collections.singletonList(out)), null);
        View row = group.getView(0, null, messages);
        assertEquals(View.GONE, row.findViewById(R.id.timeView_out).getVisibility());
        out.setStatus(-1);
        row = group.getView(0, row, messages);
        assertEquals(View.VISIBLE, row.findViewById(R.id.timeView_out).getVisibility());
        assertFalse(((TextView) row.findViewById(R.id.timeView_out)).getText().toString().isEmpty());
    }

    /** Runs the step up to the System.exit that ends the app; returns the exit status (null: no exit). */
    static Integer exitStatus(Runnable step) {
        final Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            step.run();
        } catch (RuntimeException e) {
            if (status[0] == null)
                throw e;
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        int[] tiles = {R.id.ttl, R.id.ttr, R.id.tbl, R.id.tbr, R.id.btl};
        Class<?>[] screens = {SMSHomeScreen.class, ContactsManager.class, ScheduleMessages.class, Responders.class, LicenseScreen.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(R.id.bbr).performClick();
        press("Log");
        assertEquals(MsgLog.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.bbl).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        home.findViewById(R.id.btr).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.callUs).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void openScreenExtraForwardsToInboxOrGroupEditor() throws Exception {
        long id = SMSUtil.getInstance().postToBTInboxThread(service, "", "5551230005", "Hi");
        long thread = SMSUtil.getInstance().getSMSById(service, id).getThreadId();
        // A new-message notification, passed on by LicenseScreen: "Open Screen" 0 and the thread.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, new Intent(app, HomeScreen.class)
                .putExtra(HomeScreen.OPEN_SCREEN, 0).putExtra("OpenThread", thread)).setup().get();
        SMSHomeScreen inbox = open(home, SMSHomeScreen.class);
        Intent detail = shadowOf(inbox).getNextStartedActivity();
        assertEquals(SMSDetailScreen.class.getName(), detail.getComponent().getClassName());
        assertEquals(thread, detail.getLongExtra("id_Name", -1));

        home = Robolectric.buildActivity(HomeScreen.class, new Intent(app, HomeScreen.class)
                .putExtra(HomeScreen.OPEN_SCREEN, 1).putExtra("ContactGroupName", "New Contacts")).setup().get();
        assertEquals("All Contacts (0)", open(home, ContactGroupEditor.class).getTitle().toString());
    }

    @Test
    public void shutdownFromTheMenu() {
        SMSHomeScreen inbox = Robolectric.buildActivity(SMSHomeScreen.class).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.action_shutdown);
        assertTrue(inbox.isFinishing());
        final Intent home = shadowOf(inbox).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        // HomeScreen stops the services and ends the process.
        assertEquals(Integer.valueOf(0), exitStatus(() -> Robolectric.buildActivity(HomeScreen.class, home).setup()));
        assertEquals(CoreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(SBTConstants.RUNNING);
    }

    /** Apart from the shutdown: after an exit the process is gone, and nothing more may run on its main looper. */
    @Test
    public void restartFromTheMenu() {
        SBTConstants.ADVANCED_MODE = true;
        SMSHomeScreen inbox = Robolectric.buildActivity(SMSHomeScreen.class).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.action_restart);
        final Intent again = shadowOf(inbox).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), again.getComponent().getClassName());
        assertEquals(Integer.valueOf(0), exitStatus(() -> Robolectric.buildActivity(HomeScreen.class, again).setup()));
        // An alarm brings the app back at LicenseScreen.
        boolean restart = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            restart |= alarm.operation != null && shadowOf(alarm.operation).isActivity()
                    && LicenseScreen.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(restart);
    }

    @Test
    public void unMessageCenterListsUnhandledThreads() throws Exception {
        SMSUtil sms = SMSUtil.getInstance();
        sms.postToBTInboxThread(service, "", "5551230006", "Do you deliver?");
        long answered = sms.postToBTInboxThread(service, "", "5551230006", "hours");
        SMSUtil.updateSMSGroupAndType(service, answered, "Hours", SMSUtil.TYPE_CSTM_AUTO_REPLY);
        long other = sms.postToBTInboxThread(service, "", "5551230007", "price");
        SMSUtil.updateSMSGroupAndType(service, other, "Prices", SMSUtil.TYPE_CSTM_AUTO_REPLY);

        Un_MessageCenter center = Robolectric.buildActivity(Un_MessageCenter.class, new Intent(app, Un_MessageCenter.class)
                .putExtra(Un_MessageCenter.UN_TYPE, Un_MessageCenter.UnType.UNHANDLED.ordinal())).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) center.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("5551230006", ((TextView) row.findViewById(R.id.inbox_item_name_tv)).getText().toString());
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        SMSDetailScreen detail = open(center, SMSDetailScreen.class);
        final ListView messages = (ListView) detail.findViewById(R.id.sms_inbox_details_listview);
        waitFor(() -> messages.getAdapter() != null);
        // only the message no reply handled
        assertEquals(1, messages.getAdapter().getCount());
    }

    @Test
    public void unhandledInboxTriage() throws Exception {
        // The service's list of texts no reply handled.
        List<IncomingSMS> waiting = service.getUnhandledIncomingMessages();
        waiting.add(new IncomingSMS("5551230008", "Is the shop open?", false, -1));
        waiting.add(new IncomingSMS("5551230008", "Hello?", false, -1));
        waiting.add(new IncomingSMS("5551230009", "Thanks", false, -1));
        UnhandledInbox inbox = Robolectric.buildActivity(UnhandledInbox.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup rows = (ViewGroup) inbox.findViewById(R.id.msgContainer);
        assertEquals(2, rows.getChildCount());
        assertEquals("5551230008", ((TextView) rows.getChildAt(0).findViewById(R.id.address)).getText().toString());
        assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.count)).getText().toString());
        rows.getChildAt(0).performClick();
        UnhandledMessage messages = open(inbox, UnhandledMessage.class);
        ViewGroup list = (ViewGroup) messages.findViewById(R.id.msgContainer);
        assertEquals(2, list.getChildCount());
        ((CheckBox) list.getChildAt(0).findViewById(R.id.check)).setChecked(true);
        messages.findViewById(R.id.ignore).performClick();
        press("Ignore");
        assertEquals(1, list.getChildCount());
        assertEquals("Hello?", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals(2, waiting.size());
    }

    @Test
    public void inboxMenuOpensUnsentAndUnhandledLists() throws Exception {
        service.sendText("5551230011", "See you at 6", "", SMSUtil.TYPE_ONE_TIME, -1, null);
        SMSUtil.getInstance().markSMSFailed(service, "5551230011", "See you at 6"); // the SIM's receipt: failed
        SMSHomeScreen inbox = Robolectric.buildActivity(SMSHomeScreen.class).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.action_unhandled);
        assertEquals("Un Handled Messages", open(inbox, Un_MessageCenter.class).getTitle().toString());
        shadowOf(inbox).clickMenuItem(R.id.action_unhandled_inbox);
        open(inbox, UnhandledInbox.class);
        shadowOf(inbox).clickMenuItem(R.id.action_unsent);
        Un_MessageCenter unsent = open(inbox, Un_MessageCenter.class);
        assertEquals("Un Sent Messages", unsent.getTitle().toString());
        ListView list = (ListView) unsent.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        SMSDetailScreen detail = open(unsent, SMSDetailScreen.class);
        final ListView messages = (ListView) detail.findViewById(R.id.sms_inbox_details_listview);
        waitFor(() -> messages.getAdapter() != null);
        assertEquals("See you at 6", ((com.belvivan.belvivan.sms.Msg) messages.getAdapter().getItem(0)).getMessage());
    }

    @Test
    public void accountInfoKeepsTypedBusinessHours() {
        GeneralAccountInfo form = Robolectric.buildActivity(GeneralAccountInfo.class).setup().get();
        ((EditText) form.findViewById(R.id.regFirstNameBox)).setText("Ann");
        ((EditText) form.findViewById(R.id.regLastNameBox)).setText("Lee");
        ((EditText) form.findViewById(R.id.regPhoneBox)).setText("2127654321");
        ((RadioButton) form.findViewById(R.id.regBusinessUse)).setChecked(true);
        String[] hours = app.getResources().getStringArray(R.array.hoursOfOperation);
        ((Spinner) form.findViewById(R.id.regHours)).setSelection(hours.length - 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Other...", hours[hours.length - 1]);
        assertFalse(form.findViewById(R.id.regBusIndHourError).isShown());
        // "Other..." with no hours typed: the form stays open and marks the hours, and only them.
        form.findViewById(R.id.regOK).performClick();
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.regBusIndHourError).isShown());
        assertFalse(form.findViewById(R.id.regFirstNameError).isShown());
        ((EditText) form.findViewById(R.id.regBusinessIndustryHoursBox)).setText("Tue-Sat 10am-6pm");
        form.findViewById(R.id.regOK).performClick();
        assertTrue(form.isFinishing());
        assertEquals("Tue-Sat 10am-6pm", service.getStorage().getString(app.getString(R.string.key_ind_hours)));
    }

    @Test
    public void addGroupSaysWhyANameIsRefused() throws Exception {
        ContactsManager manager = Robolectric.buildActivity(ContactsManager.class).setup().get();
        ShadowLooper.idleMainLooper();
        manager.findViewById(R.id.addGroup).performClick();
        press("New");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.groupName)).setText("a");
        press("Add");
        // Too short: the add dialog comes back, and "New" says why.
        press("New");
        assertEquals("Please enter a name at least 2 characters in length and no special character.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.groupName)).setText("Regulars");
        press("Add");
        manager.findViewById(R.id.addGroup).performClick();
        press("New");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.groupName)).setText("Regulars");
        press("Add");
        press("New");
        assertEquals("That name already exists! Please enter another name.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void statsShowTheAppVersion() {
        StatsMenu stats = Robolectric.buildActivity(StatsMenu.class).setup().get();
        ShadowLooper.idleMainLooper();
        View general = stats.findViewById(R.id.statsContainer).findViewWithTag("pos0");
        assertEquals("3.2", ((TextView) general.findViewById(R.id.versionLabel)).getText().toString());
    }

    /** The monthly plan offered for a credit block is the one the dialog names, and "Upgrade" buys it. */
    @Test
    public void monthlyUpsellBuysThePlanItNames() throws Exception {
        LicenseScreen screen = Robolectric.buildActivity(LicenseScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        // no screen of the app offers the upsell yet: it is opened as the app would for block_2000 (level 36)
        java.lang.reflect.Method upsell = LicenseScreen.class.getDeclaredMethod("showMonthlyUpsellDialog", int.class);
        upsell.setAccessible(true);
        upsell.invoke(screen, 36);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Save 33% by upgrading to the 2,000 Texts Monthly Plan ($19.95/mo), and get 2000 texts per month!",
                ((TextView) dialog.findViewById(R.id.body)).getText().toString());
        dialog.findViewById(R.id.upgrade).performClick();
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field sku = LicenseScreen.class.getDeclaredField("purchaseSku");
        sku.setAccessible(true);
        assertEquals("subscription_2000", sku.get(screen));
    }

    @Test
    public void availableNumbersListedAndBought() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Settings' "use a virtual number" asks the server for numbers.
        TwilioUtil.getInstance().createAccountAndFetchPhonenumbers(service, settings,
                app.getSharedPreferences("AB_Prefs", 0), 99, null);
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        AvailablePhoneScreen phones = Robolectric.buildActivity(AvailablePhoneScreen.class, request.intent).setup().get();
        ListView list = (ListView) phones.findViewById(R.id.listView);
        assertTrue(list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        String number = phones.selectedPhone.getNumber();
        phones.findViewById(R.id.btnOk).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close") != null);
        press("Close");
        assertTrue(phones.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(phones).getResultCode());
        assertEquals(number, app.getSharedPreferences("AB_Prefs", 0).getString(app.getString(R.string.key_phone_opts_twilio_callerid), ""));
    }

    @Test
    public void intelligenceDebugLogFromResponders() throws Exception {
        SBTConstants.ADVANCED_MODE = true;
        DBEntry.getInstance().addEntry(app, "user", "hours", "We are open 9 to 5", "Standard", "5551230010",
                "Retail", "what are your hours", "Hours", 5, "keyword");
        Responders responders = Robolectric.buildActivity(Responders.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(responders).clickMenuItem(R.id.action_dashboard);
        IntelligenceDebugLogScreen log = open(responders, IntelligenceDebugLogScreen.class);
        ListView rows = (ListView) log.findViewById(R.id.listView1);
        assertEquals(1, rows.getAdapter().getCount());
        assertFalse(log.findViewById(R.id.no_stats_textview).isShown());
        // the tab's own refresh has ended
        waitFor(() -> log.findViewById(R.id.PB_CT_REFRESH).getVisibility() == View.GONE);
        // Refreshed once the stored log is gone: the old row goes, the empty text shows.
        SQLiteDatabase logDb = SQLiteHandler.openDB();
        logDb.delete("SmartHashTable", null, null);
        logDb.close();
        log.findViewById(R.id.BTN_CT_REFRESH).performClick();
        waitFor(() -> log.findViewById(R.id.no_stats_textview).isShown());
        log.findViewById(R.id.CustomTab).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(log.getFragmentManager().findFragmentById(R.id.fragContainer) instanceof CustomIDLFragment);
    }
}
