package com.belvivan.belvivan;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.conversion.ConvertTo32;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.TemplateUtil;
import com.belvivan.belvivan.handlers.UpdateHandler;
import com.belvivan.belvivan.receivers.BTMMSReceiver;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.BRUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.GroupData;
import com.belvivan.belvivan.util.ImportUtil;
import com.belvivan.framework.FilePicker;
import com.belvivan.framework.FilePickerActivity;

import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.sms.SMSUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.belvivan.Ui.dialogText;
import static com.belvivan.Ui.first;
import static com.belvivan.Ui.open;
import static com.belvivan.Ui.press;
import static com.belvivan.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The jobs that run through outside libraries (opencsv, libphonenumber, smsmms) and the SD card backup. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {
    private CoreService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static File[] archives(File dir) {
        File[] found = dir.listFiles((d, name) -> name.endsWith("_BackupData.btb"));
        return found == null ? new File[0] : found;
    }

    private long group(String name) {
        ContactGroup g = new ContactGroup();
        g.setName(name);
        g.setUserCreated(true);
        g.insert(service.getMainDb());
        return g.getId();
    }

    @Test
    public void csvImportFormatsNumbersAndExportWritesThem() throws Exception {
        long vip = group("VIP");
        app.getSharedPreferences("AB_Prefs", 0).edit().putString(app.getString(R.string.country_code), "US").commit();
        File csv = new File(app.getCacheDir(), "contacts.csv");
        try (FileWriter w = new FileWriter(csv)) {
            w.write("Name,Phone\nAnn,(212) 765-4321\nBob,212.765.4322\n\"Lee, Jo\",12\n");
        }
        // The group's editor imports the CSV file picked in the file picker.
        ContactGroupEditor editor = open(ContactGroupEditor.class, new Intent().putExtra("ContactGroupName", "VIP")
                .putExtra("OpenAddContactsDialog", true));
        press("CSV File");
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(FilePicker.FILE_RESULT, csv.getPath()));
        waitFor(() -> dialogText().contains("Import Finished"));
        assertTrue(dialogText(), dialogText().contains("2 total contacts imported."));
        assertTrue(dialogText(), dialogText().contains("1 invalid length"));
        // libphonenumber formats the numbers for the SIM's country, in international form.
        Contact ann = ContactUtil.getInstance().getContact(service.getMainDb(), "+1 212-765-4321");
        assertEquals("Ann", ann.getFirstName());
        assertTrue(ann.getGroups().contains(vip));
        // A vCard imported with no progress dialog, past the batch step of 10 numbers.
        StringBuilder card = new StringBuilder();
        for (int i = 10; i < 22; i++)
            card.append("BEGIN:VCARD\nTEL;CELL:55512300").append(i).append("\nEND:VCARD\n");
        File vcf = new File(app.getCacheDir(), "contacts.vcf");
        Files.write(vcf.toPath(), card.toString().getBytes(StandardCharsets.UTF_8));
        boolean[] done = {false};
        ImportUtil.getInstance().importFromVCFWithAction(service, null, vcf.getPath(), null, null, false, () -> done[0] = true, null);
        waitFor(() -> done[0]);
        assertTrue(ContactUtil.getInstance().getContact(service.getMainDb(), "5551230021") != null);

        // The contacts screen exports the checked group to a CSV file.
        ContactsManager contacts = open(ContactsManager.class, null);
        ViewGroup rows = contacts.findViewById(R.id.contactManagerContainer);
        waitFor(() -> row(rows, "VIP") != null);
        ((CheckBox) row(rows, "VIP").findViewById(R.id.check)).setChecked(true);
        shadowOf(contacts).clickMenuItem(R.id.action_exportCsv);
        waitFor(() -> "All contacts successfully exported.".equals(ShadowToast.getTextOfLatestToast()));
        File out = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData/VIP.csv");
        String written = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertEquals("\"+1 212-765-4321\"\n\"+1 212-765-4322\"\n", written);
    }

    private static View row(ViewGroup rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (title.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText()))
                return rows.getChildAt(i);
        return null;
    }

    /** The device's MMS store, as far as the receiver writes to it. */
    public static class MmsStore extends ContentProvider {
        static final List<Uri> INSERTED = new ArrayList<>();
        static final List<ContentValues> VALUES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            if (uri.getPath().contains("threadID"))
                c.addRow(new Object[]{7L});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            INSERTED.add(uri);
            VALUES.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(INSERTED.size()));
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

    @Test
    public void mmsNotificationPushIsStoredInTheInbox() throws Exception {
        Robolectric.setupContentProvider(MmsStore.class, "mms");
        Robolectric.setupContentProvider(MmsStore.class, "mms-sms");
        MmsStore.INSERTED.clear();
        MmsStore.VALUES.clear();
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{(byte) 0x8C, (byte) 0x82}); // m-notification-ind
        pdu.write(0x98); // transaction id
        pdu.write("T42\0".getBytes(StandardCharsets.US_ASCII));
        pdu.write(new byte[]{(byte) 0x8D, (byte) 0x92}); // MMS 1.2
        byte[] from = "+12127654321/TYPE=PLMN\0".getBytes(StandardCharsets.US_ASCII);
        pdu.write(new byte[]{(byte) 0x89, (byte) (from.length + 1), (byte) 0x80});
        pdu.write(from);
        pdu.write(new byte[]{(byte) 0x8A, (byte) 0x80}); // personal
        pdu.write(new byte[]{(byte) 0x8E, 0x02, 0x10, 0x00}); // 4096 bytes
        pdu.write(new byte[]{(byte) 0x88, 0x04, (byte) 0x81, 0x02, 0x0E, 0x10}); // expires in 1 h
        pdu.write(0x83);
        pdu.write("http://mmsc.example/m42\0".getBytes(StandardCharsets.US_ASCII));

        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .setType("application/vnd.wap.mms-message").putExtra("data", pdu.toByteArray());
        app.sendBroadcast(push.setClassName(app, BTMMSReceiver.class.getName()));
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("content://mms/inbox"), MmsStore.INSERTED.get(0));
        assertEquals("http://mmsc.example/m42", MmsStore.VALUES.get(0).getAsString("ct_l"));
        assertEquals("T42", MmsStore.VALUES.get(0).getAsString("tr_id"));

        // Unreadable data is dropped.
        MmsStore.INSERTED.clear();
        app.sendBroadcast(new Intent(push).putExtra("data", new byte[]{1, 2, 3}));
        ShadowLooper.idleMainLooper();
        assertTrue(MmsStore.INSERTED.isEmpty());
    }

    @Test
    public void backupToSdCardAndRestoreFromIt() throws Exception {
        long vip = group("VIP");
        Contact ann = new Contact();
        ann.setPhone("5551230001");
        ann.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
        ann.addGroup(vip);
        service.addContactToDatabase(ann, false);
        File dir = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");

        // Menu, Back Up, Save: one archive on the SD card.
        HomeScreen home = open(HomeScreen.class, null);
        shadowOf(home).clickMenuItem(R.id.action_backup);
        press("Save");
        waitFor(() -> dialogText().contains("Backup to SD Card successful!"));
        File[] archives = archives(dir);
        assertEquals(1, archives.length);

        // The contact is lost, then restored from the archive picked in the file picker.
        service.getMainDb().delete("Contacts", null, null);
        assertNull(ContactUtil.getInstance().getContact(service.getMainDb(), "5551230001"));
        shadowOf(home).clickMenuItem(R.id.action_restore);
        press("OK");
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = open(FilePickerActivity.class, pick);
        ListView files = picker.getListView();
        // It opens in the backup folder: the parent folder, then the archive.
        assertEquals(archives[0].getName(), files.getAdapter().getItem(1));
        shadowOf(files).performItemClick(1);
        assertTrue(picker.isFinishing());
        shadowOf(home).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> ContactUtil.getInstance().getContact(service.getMainDb(), "5551230001") != null);
        assertTrue(ContactUtil.getInstance().getContact(service.getMainDb(), "5551230001").getGroups().contains(vip));

        // The backup for an email is an archive encrypted with the given key.
        String mailed = BRUtil.backupForEmail(service, new byte[16]);
        assertTrue(mailed, !mailed.isEmpty() && new File(mailed).isFile());

        // An old backup's groups restore takes the saved group data back from the misc data file.
        DataStore data = service.getStorage();
        GroupData saved = new GroupData();
        saved.Name("VIP");
        data.StoreGroupData(new ArrayList<>(Collections.singletonList(saved)));
        assertTrue(data.BackupMiscFilesToSD());
        data.StoreGroupData(new ArrayList<>());
        assertTrue(data.RestoreGroupsFromSD(new File(data.getBackupPath())));
        assertEquals(1, data.GetGroupData().size());
        assertEquals("VIP", data.GetGroupData().get(0).Name());
    }

    /**
     * The settings part of an old backup's restore carries the old scheduled message's contacts
     * over, and keeps the numbers today's daily special has gone to.
     */
    @Test
    public void restoreConvertsTheOldScheduledMessageContacts() {
        ContentValues old = new ContentValues();
        old.put("PhoneNumber", "5551230077");
        SQLFactory.getInstance().getOldScheduledMsgDb(service).insert("Customers", old);
        ContentValues daily = new ContentValues();
        daily.put("Phone_Number", "5551230078");
        SQLFactory.getInstance().getDailyDb(service).insert("Contacts", daily);
        ConvertTo32.getInstance().convertPre32DBNoThreadOnRestore(service, false, true, false);
        SqlDb sched = SQLFactory.getInstance().getScheduledMsgDb(service);
        assertEquals(1, DatabaseUtils.queryNumEntries(sched.getSQLiteDb(), "Contacts", "Phone_Number = ?", new String[]{"5551230077"}));
        SqlDb sent = SQLFactory.getInstance().getDailyDb(service);
        assertEquals(1, DatabaseUtils.queryNumEntries(sent.getSQLiteDb(), "Contacts", "Phone_Number = ?", new String[]{"5551230078"}));
    }

    /** A restore of the data alone (contacts unticked) leaves the next backup free to run. */
    @Test
    public void backupRunsAfterRestoringOnlyTheData() throws Exception {
        TemplateUtil.getInstance().addNewTemplate(service.getMainDb(), "Open on Sunday");
        HomeScreen home = open(HomeScreen.class, null);
        shadowOf(home).clickMenuItem(R.id.action_backup);
        press("Save");
        waitFor(() -> dialogText().contains("Backup to SD Card successful!"));

        service.getMainDb().delete("Templates", null, null);
        shadowOf(home).clickMenuItem(R.id.action_restore);
        shadowOf(first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(0);
        press("OK");
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = open(FilePickerActivity.class, pick);
        shadowOf(picker.getListView()).performItemClick(1);
        shadowOf(home).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> TemplateUtil.getInstance().getTemplates(service.getMainDb()).size() == 1);

        DataStore data = service.getStorage();
        data.StoreLong("LastBackupTime", 0);
        Thread backup = new Thread(() -> service.AutobackupToSDCard(data.getBackupPath(), true));
        backup.setDaemon(true);
        backup.start();
        waitFor(() -> data.getLong("LastBackupTime") > 0);
    }

    @Test
    public void automaticBackupFollowsItsSchedule() throws Exception {
        DataStore data = service.getStorage();
        data.StoreBoolean("prefsSleepTimerActive", false);
        data.StoreString(app.getString(R.string.key_backup_freq), "Daily");
        data.StoreLong("LastBackupTime", System.currentTimeMillis() - 2 * 86400000L);
        File dir = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");

        // No one has touched the app for a while, and the update handler's next round finds the
        // daily backup due.
        UpdateHandler.LAST_INTERACTION = 0;
        ScheduleTest.pass(300000);
        waitFor(() -> archives(dir).length == 1);
        long last = data.getLong("LastBackupTime");
        assertTrue(System.currentTimeMillis() - last < 60000);

        // A day has not passed since: the next round leaves it.
        ScheduleTest.pass(300000);
        assertEquals(last, data.getLong("LastBackupTime"));
    }

    /** A backup closes the SMS database only after a read in progress (as the inbox cleanup's) is done with it. */
    @Test
    public void backupWaitsForAReadOfTheSmsDatabase() throws Exception {
        SqlDb sms = service.getSMSDB();
        Thread backup = new Thread(() -> service.AutobackupToSDCard(service.getStorage().getBackupPath(), true));
        synchronized (sms.getLock()) {
            backup.start();
            backup.join(1000);
            assertTrue(sms.isOpen());
            assertEquals(0, SMSUtil.getTotalMessageCount(sms));
        }
        backup.join(10000);
        assertTrue(archives(new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData")).length == 1);
    }

    /** The device's timing: a text's insert reaches SQLite once a backup has closed the file (2 s at most). */
    @Implements(SQLiteDatabase.class)
    public static class LateInsert {
        static final CountDownLatch REACHED = new CountDownLatch(1);
        @RealObject
        private SQLiteDatabase real;

        @Implementation
        protected long insert(String table, String nullColumnHack, ContentValues values) throws InterruptedException {
            if (table.equals(SMSUtil.TBL_SMS)) {
                REACHED.countDown();
                for (int i = 0; i < 40 && real.isOpen(); i++) Thread.sleep(50);
            }
            return reflector(Door.class, real).insert(table, nullColumnHack, values);
        }

        @ForType(SQLiteDatabase.class)
        interface Door {
            @Direct
            long insert(String table, String nullColumnHack, ContentValues values);
        }
    }

    /** A text written while a backup starts reaches the inbox: the backup closes the SMS database after the write. */
    @Test
    @Config(shadows = LateInsert.class)
    public void textArrivingDuringABackupReachesTheInbox() throws Exception {
        Thread text = new Thread(() -> SMSUtil.getInstance().postToBTInboxThread(service, "", "5551230099", "Open on Sunday?"));
        text.start();
        assertTrue(LateInsert.REACHED.await(10, TimeUnit.SECONDS));
        Thread backup = new Thread(() -> service.AutobackupToSDCard(service.getStorage().getBackupPath(), true));
        backup.start();
        text.join(10000);
        backup.join(10000);
        assertEquals(1, SMSUtil.getTotalMessageCount(service.getSMSDB()));
    }
}
