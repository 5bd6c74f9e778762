package com.belvivan.belvivan;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.FilePickerActivity;
import com.helper.PermissionHelperMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
public class ContactsTest {
    /** The phone's address book: the phone rows of ContactsContract (_id, display_name, data1 = number). */
    public static class AddressBook extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("phones", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("phones", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private CoreService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionHelperMethods.getInstance().PERMISSIONS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    private static List<String> rowTitles(ViewGroup container) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            titles.add(((TextView) container.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void browseAndCreateGroups() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.ttr).performClick();
        ContactsManager manager = open(home, ContactsManager.class);
        final ViewGroup groups = (ViewGroup) manager.findViewById(R.id.contactManagerContainer);
        waitFor(() -> groups.getChildCount() > 0);
        assertEquals("[All Contacts, Opt-Outs]", rowTitles(groups).toString());
        // The opt-in keywords dialog opens on the first visit.
        press("Close");

        manager.findViewById(R.id.addGroup).performClick();
        press("New");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.groupName)).setText("a");
        press("Add");
        // Too short: nothing is created and the add dialog comes back.
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Would you like to create a new group, or import?") != null);
        assertTrue(!GroupUtil.getInstance().contactGroupExists(service.getMainDb(), "a"));
        press("New");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.groupName)).setText("VIP Club");
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.createReplyGroup)).setChecked(true);
        press("Add");
        assertTrue(GroupUtil.getInstance().contactGroupExists(service.getMainDb(), "VIP Club"));
        long groupId = GroupUtil.getInstance().getContactGroupId(service.getMainDb(), "VIP Club");
        AutoReply reply = ReplyUtil.getInstance().getAutoReplyFromGroupId(service.getMainDb(), groupId);
        assertEquals("VIP Club", reply.getName());
        ContactGroupEditor editor = open(manager, ContactGroupEditor.class);
        waitFor(() -> "VIP Club (0)".equals(editor.getTitle().toString()));
        waitFor(() -> rowTitles(groups).contains("VIP Club"));
    }

    @Test
    public void groupEditorAddsFromAddressBookAndCsv() throws Exception {
        ContentValues ann = new ContentValues();
        ann.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Ann Lee");
        ann.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "(555) 123-0001");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ann);
        ContactGroup group = new ContactGroup();
        group.setName("VIP Club");
        group.setUserCreated(true);
        group.insert(service.getMainDb());

        // ContactsManager opens a group's editor by name.
        ContactGroupEditor editor = Robolectric.buildActivity(ContactGroupEditor.class,
                new Intent(app, ContactGroupEditor.class).putExtra("ContactGroupName", "VIP Club")).setup().get();
        final ViewGroup rows = (ViewGroup) editor.findViewById(R.id.container);
        editor.findViewById(R.id.addContacts).performClick();
        press("Address Book");
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // Reading denied, writing granted: the picker asks for both instead of going on to load.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        Dialog shown = ShadowDialog.getLatestDialog();
        ContactImportScreen asking = Robolectric.buildActivity(ContactImportScreen.class, request.intent).setup().get();
        waitFor(() -> shadowOf(asking).getLastRequestedPermission() != null || ShadowDialog.getLatestDialog() != shown);
        assertTrue(ShadowDialog.getLatestDialog() == shown);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactImportScreen picker = Robolectric.buildActivity(ContactImportScreen.class, request.intent).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "One List") != null);
        press("One List");
        final ListView book = (ListView) picker.findViewById(R.id.contactListView);
        waitFor(() -> book.getAdapter() != null && book.getAdapter().getCount() == 1);
        View row = book.getAdapter().getView(0, null, book);
        ((CheckBox) row.findViewById(R.id.check)).performClick();
        picker.findViewById(R.id.btnContactOk).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("5551230001", ((TextView) rows.getChildAt(0).findViewById(R.id.number)).getText().toString());

        // A CSV file picked with the file chooser.
        File csv = new File(Environment.getExternalStorageDirectory(), "customers.csv");
        Files.write(csv.toPath(), "5551230002,Bob\n".getBytes(StandardCharsets.UTF_8));
        editor.findViewById(R.id.addContacts).performClick();
        press("CSV File");
        request = shadowOf(editor).getNextStartedActivityForResult();
        FilePickerActivity chooser = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
        ListView files = chooser.getListView();
        int index = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if ("customers.csv".equals(files.getAdapter().getItem(i)))
                index = i;
        files.performItemClick(null, index, 0);
        assertTrue(chooser.isFinishing());
        shadowOf(editor).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitFor(() -> rows.getChildCount() == 2);
        long groupId = GroupUtil.getInstance().getContactGroupId(service.getMainDb(), "VIP Club");
        assertTrue(GroupUtil.getInstance().inGroup(service.getMainDb(), groupId, "5551230002"));
    }

    private void addContact(String number, String groupName) {
        Contact contact = new Contact();
        contact.setPhone(number);
        contact.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
        if (groupName != null)
            contact.addGroup(GroupUtil.getInstance().getContactGroupId(service.getMainDb(), groupName));
        service.addContactToDatabase(contact, false);
    }

    private ContactsManager openManager() throws Exception {
        new Prefs(app).StoreBoolean(ContactsManager.OPEN_KEY_DIALOG, false);
        ContactsManager manager = Robolectric.buildActivity(ContactsManager.class).setup().get();
        ViewGroup groups = (ViewGroup) manager.findViewById(R.id.contactManagerContainer);
        waitFor(() -> groups.getChildCount() > 0);
        return manager;
    }

    @Test
    public void deleteGroupsResetAndExport() throws Exception {
        for (String name : new String[]{"Walk Ins", "Regulars"}) {
            ContactGroup group = new ContactGroup();
            group.setName(name);
            group.setUserCreated(true);
            group.insert(service.getMainDb());
        }
        // "Walk Ins" has its own auto reply, linked both ways as ContactsManager creates it.
        ContactGroup walkIns = GroupUtil.getInstance().getContactGroup(service.getMainDb(), "Walk Ins");
        AutoReply reply = new AutoReply();
        reply.setType(AutoReply.CUSTOM);
        reply.setName("Walk Ins");
        reply.setLinkedGroupId(walkIns.getId());
        reply.insert(service.getMainDb());
        walkIns.setReplyGroupId(reply.getId());
        walkIns.update(service.getMainDb());
        addContact("5551230001", "Walk Ins");
        addContact("5551230002", "Regulars");
        service.ForceFullUpdateNoThread();
        ContactsManager manager = openManager();
        ViewGroup groups = (ViewGroup) manager.findViewById(R.id.contactManagerContainer);
        assertEquals("[All Contacts, Walk Ins, Regulars, Opt-Outs]", rowTitles(groups).toString());

        // Export every contact to CSV (nothing checked).
        shadowOf(manager).clickMenuItem(R.id.action_exportCsv);
        waitFor(() -> "All contacts successfully exported.".equals(ShadowToast.getTextOfLatestToast()));
        File[] exports = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData").listFiles();
        assertEquals(1, exports.length);
        String csv = new String(Files.readAllBytes(exports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("5551230001") && csv.contains("5551230002"));

        // Delete "Walk Ins" with its contacts.
        ((CheckBox) groups.getChildAt(1).findViewById(R.id.check)).setChecked(true);
        shadowOf(manager).clickMenuItem(R.id.action_delete);
        press("Yes");
        // and its auto reply, and its contacts
        press("Yes");
        press("Remove All");
        waitFor(() -> rowTitles(groups).toString().equals("[All Contacts, Regulars, Opt-Outs]"));
        assertEquals(null, ContactUtil.getInstance().getContact(service.getMainDb(), "5551230001"));
        assertTrue(ContactUtil.getInstance().getContact(service.getMainDb(), "5551230002") != null);
        assertEquals(-1, ReplyUtil.getInstance().getAutoReplyId(service.getMainDb(), "Walk Ins"));

        // Reset: every contact goes, the groups stay.
        shadowOf(manager).clickMenuItem(R.id.action_resetAll);
        press("Yes");
        waitFor(() -> service.getMainCount() == 0);
        waitFor(() -> "0".contentEquals(((TextView) groups.getChildAt(1).findViewById(R.id.contactCount)).getText()));
    }

    @Test
    public void optOutsReAddAndOptInKeywords() throws Exception {
        service.RemoveCustomer("5551230003", "STOP", -1, false);
        ContactsManager manager = openManager();
        ViewGroup groups = (ViewGroup) manager.findViewById(R.id.contactManagerContainer);
        View optOuts = groups.getChildAt(groups.getChildCount() - 1);
        assertEquals("1", ((TextView) optOuts.findViewById(R.id.contactCount)).getText().toString());
        optOuts.performClick();
        OptOutEditor editor = open(manager, OptOutEditor.class);
        final ViewGroup rows = (ViewGroup) editor.findViewById(R.id.container);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Opt-Outs (1)", editor.getTitle().toString());
        rows.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.readdOptout).performClick();
        press("Re-Add");
        assertTrue(ContactUtil.getInstance().getContact(service.getMainDb(), "5551230003") != null);
        assertEquals(0, service.getRemovedCount());
        assertEquals(99, service.getStorage().getInt("OptoutRL", 100));

        // Opt-in keywords: the new-contact reply answers only these words from now on.
        manager.findViewById(R.id.optInKeywords).performClick();
        Dialog keywords = ShadowDialog.getLatestDialog();
        ((CheckBox) keywords.findViewById(R.id.allTextOptInCheck)).setChecked(false);
        ((EditText) keywords.findViewById(R.id.keywords)).setText("join");
        press("Save");
        assertEquals("join", Util.toString(ReplyUtil.getInstance().getAutoReply(service.getMainDb(),
                DBConst.NEW_CONTACTS_REPLY_ID).getKeywords()));
    }

    @Test
    public void groupEditorRemovesImportedContactsFromTheGroupOrFromAll() throws Exception {
        ContactGroup group = new ContactGroup();
        group.setName("VIP Club");
        group.setUserCreated(true);
        group.insert(service.getMainDb());
        // Numbers as an import stores them, formatted.
        for (String number : new String[]{"+1 555-987-1101", "+1 555-987-1102"}) {
            Contact contact = new Contact();
            contact.setPhone(number);
            contact.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
            contact.addGroup(group.getId());
            contact.insert(service.getMainDb());
        }
        service.ForceFullUpdateNoThread();
        ContactGroupEditor editor = Robolectric.buildActivity(ContactGroupEditor.class,
                new Intent(app, ContactGroupEditor.class).putExtra("ContactGroupName", "VIP Club")).setup().get();
        final ViewGroup rows = (ViewGroup) editor.findViewById(R.id.container);
        waitFor(() -> rows.getChildCount() == 2);

        ((CheckBox) rows.getChildAt(0).findViewById(R.id.check)).setChecked(true);
        editor.findViewById(R.id.delete).performClick();
        press("From Group");
        waitFor(() -> rows.getChildCount() == 1);
        assertFalse(GroupUtil.getInstance().inGroup(service.getMainDb(), group.getId(), "+1 555-987-1101"));
        assertTrue(ContactUtil.getInstance().getContact(service.getMainDb(), "+1 555-987-1101") != null);

        ((CheckBox) rows.getChildAt(0).findViewById(R.id.check)).setChecked(true);
        editor.findViewById(R.id.delete).performClick();
        press("From All");
        waitFor(() -> rows.getChildCount() == 0);
        assertEquals(null, ContactUtil.getInstance().getContact(service.getMainDb(), "+1 555-987-1102"));
    }
}
