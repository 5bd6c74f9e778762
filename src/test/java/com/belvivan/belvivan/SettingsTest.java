package com.belvivan.belvivan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.stubserver.StubServers;
import com.belvivan.stubserver.TwilioApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static com.belvivan.Ui.click;
import static com.belvivan.Ui.dialogButton;
import static com.belvivan.Ui.find;
import static com.belvivan.Ui.open;
import static com.belvivan.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /** Taps the settings row that shows this label. */
    private static void tapRow(Activity screen, String label) {
        View view = find(screen.getWindow().getDecorView(), label);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.title);
        return title == null ? "" : title.getText().toString();
    }

    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void statsPagesAndExport() throws Exception {
        StatsMenu stats = open(StatsMenu.class, null);
        ViewPager pager = (ViewPager) ((ViewGroup) stats.findViewById(R.id.statsContainer)).getChildAt(0);
        View general = pager.findViewWithTag("pos0");
        assertNotNull(general);
        int[] tabs = {R.id.top_ll_1, R.id.top_ll_2, R.id.top_ll_3, R.id.top_ll_4, R.id.top_ll_5};
        for (int page = 1; page <= 5; page++) {
            click(stats, tabs[page - 1]);
            assertEquals(page, pager.getCurrentItem());
            assertNotNull(pager.findViewWithTag("pos" + page));
            if (page == 1) {
                // The auto reply page lists every reply.
                ListView replyList = pager.findViewWithTag("pos1").findViewById(R.id.replyLstView);
                assertEquals(ReplyUtil.getInstance().getAllAutoReplies(service.getMainDb()).size(), replyList.getAdapter().getCount());
            }
        }

        shadowOf(stats).clickMenuItem(R.id.action_send_email);
        ShadowLooper.idleMainLooper();
        String csv = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "BelviVan/StatsLog/statsLog.csv").toPath()), StandardCharsets.UTF_8);
        for (String section : new String[]{"\"Contacts\"", "\"Groups\"", "\"Followup\"", "\"Weekly\""})
            assertTrue(csv, csv.contains(section));

        // When the stats folder cannot be made, the export says so instead of reporting success.
        File folder = new File(Environment.getExternalStorageDirectory(), "BelviVan/StatsLog");
        for (File f : folder.listFiles())
            f.delete();
        assertTrue(folder.delete() && folder.createNewFile());
        shadowOf(stats).clickMenuItem(R.id.action_send_email);
        ShadowLooper.idleMainLooper();
        assertEquals("Could not export stats", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void operationalLogAndProcesses() throws Exception {
        service.sendLabelText("Sent 3 texts to VIP");
        MsgLog log = open(MsgLog.class, null);
        waitFor(() -> text(log, R.id.msgLabel1).contains("Sent 3 texts to VIP"));
        // Status lines the service reports while the log is open show at the top.
        service.sendLabelText("Blast finished");
        ShadowLooper.idleMainLooper();
        assertEquals("Blast finished", text(log, R.id.status));
        click(log, R.id.msgClearLog);
        assertEquals("", text(log, R.id.msgLabel1));
        assertFalse(service.getMsgLog().contains("Sent 3 texts"));

        AppProcesses processes = open(AppProcesses.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Idle", text(processes, R.id.statusLblOneTime));
        assertEquals("Not Active", text(processes, R.id.statusLblImport));
        assertEquals("Idle", text(processes, R.id.statusLblRemovedChecker));
    }

    @Test
    public void devicesIntegrationsExtensions() throws Exception {
        // The account's devices as the plan check stores them.
        RuntimeEnvironment.getApplication().getSharedPreferences("AB_Prefs", 0).edit().putString("deviceList",
                "[{\"Android Version\":\"14\",\"AppVersion\":\"5.1\",\"deviceId\":\"d1\",\"DeviceName\":\"Shop phone\","
                        + "\"DeviceType\":\"Phone\",\"Phonenumber\":\"5551234567\"}]").commit();
        DeviceList devices = open(DeviceList.class, null);
        ListView list = devices.findViewById(R.id.device_list);
        waitFor(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        assertEquals("Shop phone", ((TextView) list.getChildAt(0).findViewById(R.id.deviceName)).getText().toString());

        IntegrationManager zendesk = open(IntegrationManager.class, null);
        click(zendesk, R.id.edit_zendesk_url);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText url = (EditText) shadowOf(dialog).getView();
        url.setText(" https://shop.zendesk.com ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Prefs prefs = new Prefs(zendesk);
        assertEquals("https://shop.zendesk.com", prefs.GetString(zendesk.getString(R.string.key_zendesk_url)));
        click(zendesk, R.id.zendesk_trigger_checkbox);
        assertTrue(prefs.GetBoolean(zendesk.getString(R.string.key_zendesk_trigger_all)));
        click(zendesk, R.id.radioButtonZendeskReopen);
        assertFalse(prefs.GetBoolean(zendesk.getString(R.string.key_zendesk_create_ticket), true));

        // Extension slot 2 is installed and has sent 7 texts; the app counted 4.
        PackageInfo ext = new PackageInfo();
        ext.packageName = "com.melvevo.extension2";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ext);
        service.setExtensionSentCount(2, 4);
        ExtensionManager extensions = open(ExtensionManager.class, null);
        ViewGroup slots = extensions.findViewById(R.id.extensionContainer);
        waitFor(() -> slots.getChildCount() == 20);
        assertEquals(View.VISIBLE, slots.getChildAt(1).findViewById(R.id.remove).getVisibility());
        assertEquals(View.VISIBLE, slots.getChildAt(2).findViewById(R.id.install).getVisibility());
        extensions.sendBroadcast(new Intent("com.melvevo.telrara.extension.count_return").putExtra("number", 2).putExtra("count", 7));
        ShadowLooper.idleMainLooper();
        assertEquals("7", ((TextView) slots.getChildAt(1).findViewById(R.id.extCount)).getText().toString());
        assertEquals(7, service.getExtensionSentCount(2));
    }

    @Test
    public void businessProfileFillsReplies() {
        Settings settings = open(Settings.class, null);
        tapRow(settings, "Registration Details");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sub_layout_registration).getVisibility());
        tapRow(settings, "Business Name");
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.edField)).setText(" Joe's Bakery ");
        dialog.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Joe's Bakery", text(settings, R.id.business_name_txt));
        assertEquals("Joe's Bakery", service.getStorage().getString(settings.getString(R.string.key_bus_name)));
        tapRow(settings, "Hours of Operation");
        dialog = latestAlert();
        Spinner hours = dialog.findViewById(R.id.spnField);
        hours.setSelection(2);
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Every day 8am-8pm", text(settings, R.id.industry_hours_txt));
        // Back leaves the submenu first.
        settings.onBackPressed();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.main_settings_all).getVisibility());
        assertFalse(settings.isFinishing());

        // Replies that name profile fields get them filled in.
        ReplyUtil.getInstance().updateAutoReplyMessage(service.getMainDb(), "Hours", "{BUSINESS_NAME} is open {HOURS}.");
        Robolectric.buildActivity(Responders.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Joe's Bakery is open Every day 8am-8pm.", ReplyUtil.getInstance().getAutoReply(service.getMainDb(), "Hours").getMessage());
    }

    @Test
    public void housekeepingAndAlerts() {
        Settings settings = open(Settings.class, null);
        SharedPreferences prefs = settings.getSharedPreferences("AB_Prefs", 0);
        // Quiet hours: the start must come after the wake-up time.
        tapRow(settings, "Sleep Timer");
        assertEquals("8:00 PM", text(settings, R.id.start_sleep_time_txt));
        tapRow(settings, "Sleep start");
        pickTime(22, 30);
        assertEquals("22:30", prefs.getString(settings.getString(R.string.key_sleep_begin), ""));
        assertEquals("10:30 PM", text(settings, R.id.start_sleep_time_txt));
        tapRow(settings, "Sleep start");
        pickTime(6, 0);
        assertEquals("Invalid Start Time", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertEquals("22:30", prefs.getString(settings.getString(R.string.key_sleep_begin), ""));
        ShadowDialog.getLatestDialog().dismiss();
        tapRow(settings, "Sleep timer active");
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean(settings.getString(R.string.key_sleep_active), true));
        settings.onBackPressed();

        // Alert sound: the phone has a default notification sound; the ringtone picker answers "silent".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        tapRow(settings, "Notifications");
        tapRow(settings, "Sound");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertEquals("Silent", prefs.getString(settings.getString(R.string.key_sound_name), ""));
        settings.onBackPressed();

        // Auto-delete by days unlocks the day count.
        tapRow(settings, "Delete by days");
        assertTrue(prefs.getBoolean(settings.getString(R.string.key_delete_days_active), false));
        click(settings, R.id.setdays_button);
        ((EditText) shadowOf(latestAlert()).getView()).setText("30");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Currently set at 30 days.", text(settings, R.id.setdays_txt));

        // Backup schedule.
        tapRow(settings, "Auto Backup");
        shadowOf(latestAlert()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Daily", prefs.getString(settings.getString(R.string.key_backup_freq), ""));

        // Start on boot is stored as the box shows it.
        tapRow(settings, "Start on boot");
        boolean boot = ((CheckBox) settings.findViewById(R.id.boot_checkbox)).isChecked();
        assertEquals(boot, prefs.getBoolean(settings.getString(R.string.key_bootup), !boot));

        // Accuracy: slider step 4 is 32, applied for the running engine.
        ((SeekBar) settings.findViewById(R.id.accuracy)).setProgress(4);
        tapRow(settings, "Apply");
        assertEquals("32", prefs.getString(settings.getString(R.string.key_global_accuracy), ""));
        Intent applied = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.melvevo.global.accuracy".equals(i.getAction())).findFirst().get();
        assertEquals("32", applied.getStringExtra("accuracy"));

        // Debug mode, behind the advanced section, after its warning.
        tapRow(settings, "Advanced mode");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sub_layout_advanced).getVisibility());
        tapRow(settings, "Debug mode");
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isInDebug());
    }

    @Test
    public void leavingTheSettingsQueuesThemForTheServer() {
        Robolectric.buildActivity(Settings.class).setup().destroy();
        Intent started;
        while (!(started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).hasExtra("PrefsUpdatedWPNeedsUpdate")) ;
        service.onStartCommand(started, 0, 1);
        assertTrue(service.getUpdateHandler().isPrefsUpdate());
    }

    @Test
    public void sendingPathSimOrTwilio() throws Exception {
        StubServers.reset();
        Settings settings = open(Settings.class, null);
        SharedPreferences prefs = settings.getSharedPreferences("AB_Prefs", 0);
        String twilioKey = settings.getString(R.string.key_phone_opts_twilio);
        // A virtual number is for monthly plans: without one the app says so and stays on the SIM.
        click(settings, R.id.radioTwilio);
        assertEquals("Credit Limit Reached ", dialogTitle());
        dialogButton(R.id.negativeButton);
        assertFalse(prefs.getBoolean(twilioKey, false));
        assertTrue(((RadioButton) settings.findViewById(R.id.radioSim)).isChecked());

        // On a monthly plan (the limit the plan check stores), the server offers numbers to buy.
        service.MonthlyLimit(1000);
        click(settings, R.id.radioTwilio);
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        Intent offer = shadowOf(settings).getNextStartedActivityForResult().intent;
        AvailablePhoneScreen numbers = Robolectric.buildActivity(AvailablePhoneScreen.class, offer).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = numbers.findViewById(R.id.listView);
        shadowOf(list).performItemClick(0);
        String number = numbers.selectedPhone.getNumber();
        click(numbers, R.id.btnOk);
        waitFor(() -> "Completed".equals(dialogTitle()));
        dialogButton(R.id.negativeButton);
        assertTrue(numbers.isFinishing());
        assertEquals(number, prefs.getString(settings.getString(R.string.key_phone_opts_twilio_callerid), ""));
        assertTrue(prefs.getBoolean(twilioKey, false));
        assertTrue(((RadioButton) settings.findViewById(R.id.radioTwilio)).isChecked());
        assertEquals(number, text(settings, R.id.twilio_content));
        Map<String, Object> bought = TwilioApi.numbers.values().iterator().next();
        assertEquals(number, bought.get("phone_number"));

        // Calls to the virtual number are forwarded to the shop phone.
        click(settings, R.id.twilio_forwarding);
        ((EditText) shadowOf(latestAlert()).getView()).setText("5557654321");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Info".equals(dialogTitle()));
        assertEquals("5557654321", prefs.getString("voice_forwarding", ""));
        assertEquals("5557654321", bought.get("voice_forward"));
        dialogButton(R.id.negativeButton);

        // Cancelling releases the number and clears it from the screen.
        click(settings, R.id.twilio_cancel);
        dialogButton(R.id.positiveButton);
        waitFor(() -> "Deleted".equals(dialogTitle()));
        dialogButton(R.id.negativeButton);
        assertTrue(TwilioApi.numbers.isEmpty());
        assertEquals("", prefs.getString(settings.getString(R.string.key_phone_opts_twilio_callerid), "x"));
        assertEquals(View.GONE, settings.findViewById(R.id.twilio_cancel).getVisibility());

        click(settings, R.id.radioSim);
        assertTrue(prefs.getBoolean(settings.getString(R.string.key_phone_opts_simcard), false));
        assertFalse(prefs.getBoolean(twilioKey, true));
    }
}
