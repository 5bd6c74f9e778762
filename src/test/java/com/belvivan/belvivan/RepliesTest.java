package com.belvivan.belvivan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.Template;
import com.belvivan.belvivan.data.TemplateUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.framework.FilePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.belvivan.Ui.click;
import static com.belvivan.Ui.dialogButton;
import static com.belvivan.Ui.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
    private CoreService service;
    private final ReplyUtil replies = ReplyUtil.getInstance();

    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        service = Host.start();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** What HomeScreen stores once it has seen the phone can text, plus the SMS permission. */
    private void allowTexting() {
        new Prefs(RuntimeEnvironment.getApplication()).StoreBoolean("HasSMSCapability", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    private Responders openHub() {
        Responders hub = open(Responders.class, null);
        dialogButton(R.id.positiveButton);
        return hub;
    }

    private static View row(Activity screen, int container, String title) {
        ViewGroup rows = screen.findViewById(container);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString()))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    /** The user taps a text box of the screen, types in the TextEditor that opens, and taps Done. */
    private void typeInEditor(Activity screen, int box, String text) {
        typeInEditor(screen, screen.findViewById(box), text);
    }

    private void typeInEditor(Activity screen, View box, String text) {
        click(box);
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        screens.get(screen).pause().stop();
        TextEditor editor = open(TextEditor.class, edit);
        ((EditText) editor.findViewById(R.id.edit)).setText(text);
        click(editor, R.id.done);
        assertTrue(editor.isFinishing());
        shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        screens.get(screen).restart().resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void respondersHubTabsSearchActivateImportExportDedupe() throws Exception {
        Responders hub = open(Responders.class, null);
        // First visit: the three-points note.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialogButton(R.id.positiveButton);
        ViewGroup standardRows = hub.findViewById(R.id.suggestedContainer);
        assertTrue(standardRows.getChildCount() > 0);

        // Activate all on the standard tab activates the standard replies without placeholders.
        shadowOf(hub).clickMenuItem(R.id.action_activate_all);
        ShadowLooper.idleMainLooper();
        for (AutoReply reply : replies.getStandardRepliesNoCatchAll(service.getMainDb()))
            if (!reply.getMessage().contains("{"))
                assertTrue(reply.getName(), reply.isActive());

        // Custom tab: import a CSV through the file picker.
        click(hub, R.id.CustomTab);
        File csv = new File(hub.getCacheDir(), "replies.csv");
        try (FileWriter w = new FileWriter(csv)) {
            w.write("Name,Reply,Keywords,Block Keywords,Block Patterns,Is Active,Is Forwarding,Forward Address,Match Length,Priority\n"
                    + "Parking,Park behind the shop,\"open, park, Open\",,,0,0,,64,1\n"
                    + "Prices,Ask for our price list,\"price, open\",,,0,0,,64,2\n");
        }
        shadowOf(hub).clickMenuItem(R.id.action_import_replies);
        Intent pick = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(FilePicker.FILE_PICKER_ACTIVITY_CLASS, pick.getComponent().getClassName());
        shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(FilePicker.FILE_RESULT, csv.getPath()));
        ShadowLooper.idleMainLooper();
        ViewGroup customRows = hub.findViewById(R.id.customRespContainer);
        assertEquals(2, customRows.getChildCount());

        // Search narrows the custom list.
        SearchView search = (SearchView) ((Toolbar) hub.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("price", true);
        ShadowLooper.idleMainLooper();
        customRows = hub.findViewById(R.id.customRespContainer);
        assertEquals(1, customRows.getChildCount());
        assertEquals("Prices", ((TextView) customRows.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Remove duplicates: the repeated "Open" goes, and "open" stays only with the newest reply.
        shadowOf(hub).clickMenuItem(R.id.action_remove_duplicate);
        ShadowLooper.idleMainLooper();
        assertEquals("[park]", replies.getAutoReply(service.getMainDb(), "Parking").getKeywords().toString());
        assertEquals("[price, open]", replies.getAutoReply(service.getMainDb(), "Prices").getKeywords().toString());

        // Export writes every reply to the backup folder.
        shadowOf(hub).clickMenuItem(R.id.action_export_replies);
        ShadowLooper.idleMainLooper();
        String exported = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "BelviVan/BackedupData/AutoReplyExport.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("\"Prices\",\"Ask for our price list\",\"price, open\""));

        // The advanced tab shows the catch-all and 2nd/3rd response rows.
        click(hub, R.id.advancedTab);
        assertNotNull(hub.findViewById(R.id.catchAllActivate));
    }


    @Test
    public void standardRepliesActivateAndOpenEditor() {
        allowTexting();
        // The user wrote a profile placeholder into the Hours reply.
        replies.updateAutoReplyMessage(service.getMainDb(), "Hours", "We are open {HOURS}");
        Responders hub = openHub();
        AutoReply pricing = replies.getAutoReply(service.getMainDb(), "Pricing");
        assertFalse(pricing.isActive());
        click(row(hub, R.id.suggestedContainer, "Pricing").findViewById(R.id.activate));
        assertTrue(replies.getAutoReply(service.getMainDb(), "Pricing").isActive());

        // A reply that still holds a profile placeholder is not activated; the user is asked to update the profile.
        CheckBox hoursBox = row(hub, R.id.suggestedContainer, "Hours").findViewById(R.id.activate);
        click(hoursBox);
        assertFalse(hoursBox.isChecked());
        assertFalse(replies.getAutoReply(service.getMainDb(), "Hours").isActive());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        click(row(hub, R.id.suggestedContainer, "Pricing").findViewById(R.id.edit));
        Intent edit = shadowOf(hub).getNextStartedActivity();
        assertEquals(ReplyEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals(ReplyEditor.RespType.STANDARD_RESP.ordinal(), edit.getIntExtra("ResponseType", -1));
        assertEquals(pricing.getId(), edit.getLongExtra("ResponseIndex", -1));

        // A search keeps each row's title with its own reply and state.
        SearchView search = (SearchView) ((Toolbar) hub.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("pricing", true);
        ShadowLooper.idleMainLooper();
        assertTrue(((CheckBox) row(hub, R.id.suggestedContainer, "Pricing").findViewById(R.id.activate)).isChecked());
    }

    @Test
    public void customKeywordReplyIsAddedAndStored() {
        allowTexting();
        Responders hub = openHub();
        click(hub, R.id.CustomTab);
        click(hub, R.id.addCustomResp);
        // A one-letter name is refused and the dialog asks again.
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.groupName)).setText("P");
        dialogButton(R.id.positiveButton);
        assertEquals("Invalid title!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.groupName)).setText("Parking");
        dialogButton(R.id.positiveButton);
        AutoReply added = replies.getAutoReply(service.getMainDb(), "Parking");
        assertEquals(2, added.getType());

        Intent edit = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(added.getId(), edit.getLongExtra("ResponseIndex", -1));
        ReplyEditor editor = open(ReplyEditor.class, edit);
        typeInEditor(editor, R.id.respResponseTextBox, "Park behind the shop, it is free.");
        typeInEditor(editor, R.id.respKeywordsTextBox, "Park, Parking lot");
        click(editor, R.id.respSave);
        assertTrue(editor.isFinishing());
        AutoReply stored = replies.getAutoReply(service.getMainDb(), "Parking");
        assertEquals("Park behind the shop, it is free.", stored.getMessage());
        // Keywords are stored lower-cased, split on commas.
        assertEquals("park", stored.getKeywords().get(0));
        assertEquals("parking lot", stored.getKeywords().get(1).trim());

        shadowOf(hub).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
        // A new reply with a message and keywords comes back active, and is stored so.
        assertTrue(((CheckBox) row(hub, R.id.customRespContainer, "Parking").findViewById(R.id.activate)).isChecked());
        assertTrue(replies.getAutoReply(service.getMainDb(), "Parking").isActive());
    }

    @Test
    public void editOneAutoReplyAndSave() {
        AutoReply thanks = replies.getAutoReply(service.getMainDb(), "Thank You");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyEditor.class)
                .putExtra("ResponseType", ReplyEditor.RespType.STANDARD_RESP.ordinal())
                .putExtra("ResponseIndex", thanks.getId());
        ReplyEditor editor = open(ReplyEditor.class, intent);
        assertEquals(thanks.getMessage(), ((TextView) editor.findViewById(R.id.respResponseTextBox)).getText().toString());
        typeInEditor(editor, R.id.respResponseTextBox, "Thanks, see you soon!");
        click(editor, R.id.respSave);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Thanks, see you soon!", replies.getAutoReply(service.getMainDb(), "Thank You").getMessage());

        // The New Contacts reply returns its "treat all texts as opt-ins" box, not its activate box.
        ReplyEditor newContacts = open(ReplyEditor.class, new Intent(RuntimeEnvironment.getApplication(), ReplyEditor.class)
                .putExtra("ResponseType", ReplyEditor.RespType.MAIN_RESP.ordinal())
                .putExtra("ResponseIndex", DBConst.NEW_CONTACTS_REPLY_ID));
        CheckBox optIns = newContacts.findViewById(R.id.allTextOptInCheck);
        assertEquals(View.VISIBLE, optIns.getVisibility());
        optIns.setChecked(!((CheckBox) newContacts.findViewById(R.id.respActivateReply)).isChecked());
        click(newContacts, R.id.respSave);
        assertTrue(newContacts.isFinishing());
        assertEquals(optIns.isChecked(), shadowOf(newContacts).getResultIntent()
                .getBooleanExtra(ReplyEditor.treat_all_texts_as_opt_ins_ACTIVE, !optIns.isChecked()));
    }

    @Test
    public void advancedRepliesAndResponderTime() {
        allowTexting();
        Responders hub = openHub();
        click(hub, R.id.advancedTab);
        click(hub, R.id.catchAllActivate);
        assertTrue(replies.getAutoReply(service.getMainDb(), "Catch All").isActive());
        click(hub, R.id.respOnceCheck);
        assertTrue(replies.getAutoReply(service.getMainDb(), "Second Response").isActive());
        click(hub, R.id.respTwiceEdit);
        Intent edit = shadowOf(hub).getNextStartedActivity();
        assertEquals(ReplyEditor.MainType.RESP_TWICE.ordinal(), edit.getIntExtra("MainResponderType", -1));

        ResponderTime time = open(ResponderTime.class, null);
        click(time, R.id.set_responder_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(2, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Responder Time: 02 Hour : 30 Minutes", ((TextView) time.findViewById(R.id.set_responder_time_lab)).getText().toString());
        click(time, R.id.respActivateReply);
        click(time, R.id.respSave);
        SharedPreferences prefs = time.getSharedPreferences("AB_Prefs", 0);
        assertTrue(prefs.getBoolean(time.getString(R.string.key_is_res_active), false));
        assertEquals(2, prefs.getInt(time.getString(R.string.key_res_hours), -1));
        assertEquals(30, prefs.getInt(time.getString(R.string.key_res_minuts), -1));
    }

    @Test
    public void templatesAddEditReuseDelete() {
        Messaging screen = open(Messaging.class, null);
        click(screen, R.id.msgTabTmplt);
        click(screen, R.id.msgAddNew);
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        ((EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).setText("Open late tonight");
        dialogButton(R.id.positiveButton);
        ArrayList<Template> stored = TemplateUtil.getInstance().getTemplates(service.getMainDb());
        assertEquals(1, stored.size());
        assertEquals("Open late tonight", stored.get(0).getMessage());

        ListView list = screen.findViewById(R.id.templateList);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("17", ((TextView) row.findViewById(R.id.count)).getText().toString());
        // Tapping the text edits the template in the TextEditor.
        typeInEditor(screen, row.findViewById(R.id.text), "Open late tonight, until 10");
        assertEquals("Open late tonight, until 10", TemplateUtil.getInstance().getTemplates(service.getMainDb()).get(0).getMessage());
        // Re-use puts the template into the message box.
        shadowOf(list).populateItems();
        row = list.getChildAt(0);
        click(row.findViewById(R.id.reuse));
        assertEquals("Open late tonight, until 10", ((EditText) screen.findViewById(R.id.msgMessageBox)).getText().toString());
        click(row.findViewById(R.id.delete));
        dialogButton(R.id.positiveButton);
        assertEquals(0, TemplateUtil.getInstance().getTemplates(service.getMainDb()).size());
    }

    /** The phone's contacts, as the contact picker's result points into them. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ann Lee", "5551234567"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void leavingAnEditedCampaignWithoutSavingKeepsIt() {
        ScheduledCampaign sale = new ScheduledCampaign();
        sale.setName("Monday sale");
        sale.setMessage("Half price on Monday");
        long id = sale.insert(service.getMainDb());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduledMessageEditor.class)
                .putExtra(ScheduledMessageEditor.FUP_TYPE, ScheduledMessageEditor.SCHEDULED)
                .putExtra(ScheduledMessageEditor.TYPE_INDEX, id);
        ScheduledMessageEditor editor = open(ScheduledMessageEditor.class, intent);
        typeInEditor(editor, R.id.fEditMessageBox, "Half price on Tuesday");
        editor.onBackPressed();
        ShadowLooper.idleMainLooper();
        press("No");
        assertTrue(editor.isFinishing());
        ScheduledCampaign kept = SchedUtil.getInstance().getScheduledCampaign(service.getMainDb(), id);
        assertNotNull(kept);
        assertEquals("Half price on Monday", kept.getMessage());
    }

    @Test
    public void createScheduledMessage() {
        allowTexting();
        service.getStorage().StoreBoolean("prefsSleepTimerActive", false);
        ContactGroup vip = new ContactGroup();
        vip.setName("VIP");
        vip.setUserCreated(true);
        vip.insert(service.getMainDb());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduledMessageEditor.class)
                .putExtra(ScheduledMessageEditor.FUP_TYPE, ScheduledMessageEditor.SCHEDULED)
                .putExtra(ScheduledMessageEditor.TYPE_INDEX, -1L).putExtra(ScheduledMessageEditor.F_NEW, true);
        ScheduledMessageEditor editor = open(ScheduledMessageEditor.class, intent);
        typeInEditor(editor, R.id.fEditTitleEditBox, "Friday sale");
        typeInEditor(editor, R.id.fEditMessageBox, "Everything 20% off this Friday");

        // A time already past today is refused.
        click(editor, R.id.fEditSetTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(0, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("You have selected invalid time, please choose another time", ShadowToast.getTextOfLatestToast());

        // Send to a group picked from the list, then to a phone contact instead.
        click(editor, R.id.fEditGroup);
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(groups).clickOnItem(GroupUtil.getInstance().getAllContactGroupNames(editor, service.getMainDb()).indexOf("VIP"));
        ShadowLooper.idleMainLooper();
        assertEquals("VIP", ((TextView) editor.findViewById(R.id.fEditCurGroupLabel)).getText().toString());
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);
        click(editor, R.id.fEditContact);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        ShadowLooper.idleMainLooper();
        assertEquals("Ann Lee", ((TextView) editor.findViewById(R.id.fEditCurGroupLabel)).getText().toString());

        click(editor, R.id.fEditSave);
        assertTrue(editor.isFinishing());
        ScheduledCampaign saved = SchedUtil.getInstance().getScheduledCampaign(service.getMainDb(), "Friday sale");
        assertEquals("Everything 20% off this Friday", saved.getMessage());
        assertEquals("5551234567", saved.getContactNumber());
        assertEquals(-2, saved.getSendGroupId());
        assertTrue(saved.isActive());
    }
}
