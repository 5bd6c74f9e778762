/*
 * Backs up and restores the app's SQLite databases, shared preferences and misc data files through
 * zip archives on external storage. A backup ends any pending batch and closes each database, then
 * copies its file into the BackedupData folder under a fixed name. It writes the preferences and
 * misc data, zips everything under a timestamped name, and deletes the loose copies only after
 * zipping succeeds. A restore runs on a worker thread: it unzips into a tmp folder beside the main
 * database and overwrites each database file byte by byte. A TempBackup.db snapshot is kept so a
 * failed copy or reopen can be rolled back. Several entry points serialize on the static
 * CoreService.bigOperation flag, waiting in 50 ms sleeps until it clears, setting it, and clearing
 * it when done.
 */
package com.belvivan.belvivan.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;

import com.melvevo.api.EZipFile;
import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.conversion.ConvertTo32;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.Template;
import com.belvivan.belvivan.data.TemplateUtil;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.ThreadTimer;
import com.belvivan.framework.Zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated, and the two
 * static flags carry state between calls of restoreOldDataBase.
 */
public class BRUtil {

    /**
     * Set in restoreOldDataBase from Util.needsGroupDBConversion after the main database is
     * reopened; read at the end of that restore to decide whether to show the groups-conversion
     * message.
     */
    private static boolean groupsConverting;
    /**
     * Set to true when restoreOldDataBase finds timed followups not yet converted and starts
     * converting them; while true, the groups-conversion message at the end of a restore is not
     * posted.
     */
    private static boolean followConverting;

    private BRUtil() {
    }

    /**
     * Restores from a new-format backup archive at backupPath. It returns at once and does the
     * work on a ThreadTimer thread. customers selects the contacts database, otherData the
     * preferences, misc data and non-contact tables, accountInfo is passed on to the preferences
     * loader, and timed selects the auto-followup database. Progress text goes to p through
     * service.post. removedDB receives the opt-out database when the archive is not the older
     * group layout. done runs on the worker thread at the end, and also after an unzip failure.
     */
    public static void restoreNewDataBase(String backupPath, boolean customers, boolean otherData,
                                          boolean accountInfo, boolean timed,
                                          ProgressDialog p, CoreService service, SqlDb removedDB, Runnable done) {
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {

                DataStore storage = service.getStorage();
                SqlDb timedDB = service.getAutoFollowDB();
                SqlDb mainDB = service.getMainDb();
                SqlDb smsdb = service.getSMSDB();

                // The current backup frequency is saved and replaced with "Manual Only" for the
                // length of the restore. The saved value is written back on the unzip-failure path
                // and again just before done at the end.
                String currentBackup = storage.getString(service.getString(R.string.key_backup_freq));
                storage.StoreString(service.getString(R.string.key_backup_freq), "Manual Only");

                String dbpath = mainDB.getDBPath();
                File tempDir;
                // The tmp folder sits beside the main database file. If it already exists it is
                // emptied first, because getBFile matches by substring and would otherwise pick up
                // leftover files from an earlier restore.
                tempDir = new File(new File(dbpath).getParentFile(), "tmp");
                if(!tempDir.exists()){
                    tempDir.mkdirs();
                }else{
                    File[] listFiles = tempDir.listFiles();
                    if(listFiles != null && listFiles.length > 0){
                        for (File listFile : listFiles) {
                            listFile.delete();
                        }
                    }
                }

                // This body runs on a worker thread, so each progress-dialog update is wrapped in
                // a Runnable and handed to service.post rather than set directly here.
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        p.setMessage("Unzipping archive file...");
                    }
                });
                // On unzip failure the user is alerted, the backup frequency and bigOperation are
                // reset, the dialog is dismissed through service.post, and done still runs before
                // returning, so callers get their callback on both paths.
                if (!Zip.Unzip(backupPath, tempDir.getAbsolutePath())) {
                    BizNote confirmDialog = new BizNote(service);
                    confirmDialog.ShowAlert("Restore Failed: Error unzipping backup file!");
                    storage.StoreString(service.getString(R.string.key_backup_freq), currentBackup);
                    CoreService.bigOperation = false;
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            p.dismiss();
                        }
                    });
                    if (done != null) {
                        done.run();
                    }
                    return;
                }
                // The presence of BackedupGroupTables.db marks the archive as the older group
                // layout. That sets groups, which reroutes the opt-out restore, adds a full
                // main-database copy, and triggers ConvertTo32 near the end.
                boolean groups = false;
                File[] files = tempDir.listFiles();
                File oldDBFile = getBFile(files, "BackedupGroupTables.db");
                if(oldDBFile != null && oldDBFile.exists()){
                    groups = true;
                    // In the group layout with customers selected, the current main database file
                    // is deleted. mainDB is replaced by a fresh instance from SQLFactory, and that
                    // new instance is what the copy helpers below receive. The backed-up group
                    // tables are copied into the database returned by getOldGroupsDb.
                    if (customers) {
                        DBUtil.deleteDBFile(mainDB);
                        mainDB = SQLFactory.getInstance().getMainDb(service);
                        File backupFile = getBFile(files, "BackedupGroupTables.db");
                        DBUtil.copyNewGroupsDb(SQLFactory.getInstance().getOldGroupsDb(service), backupFile, service);
                    }
                }
                // The message database is restored whenever AllMessages.db is in the archive,
                // independent of the customers, otherData and timed flags.
                File file = getBFile(files, "AllMessages.db");
                if(file != null) {
                    restoreSMSDatabase(file, smsdb);
                }
                // Opt-outs from a group-layout archive go into the database returned by
                // getOldOptOutDb, where ConvertTo32 can pick them up. Otherwise they overwrite
                // removedDB directly.
                File optOutFile = getBFile(files, "BackedupOptOuts.db");
                if(optOutFile != null){
                    if(groups){
                        SqlDb oldOptOutDB = SQLFactory.getInstance().getOldOptOutDb(service);
                        restoreRemovedDatabase(optOutFile, oldOptOutDB);
                    }else {
                        restoreRemovedDatabase(optOutFile, removedDB);
                    }
                }

                // Choice of main-database handling. With customers and otherData both set, the
                // whole file is replaced. With customers only, copyBackedUpCustomers replaces the
                // file and then puts back the current non-contact tables. With customers false,
                // copyBackedUpData runs whether or not otherData is set, keeping contacts and
                // replacing the five other tables from the backup.
                if (customers && otherData) {
                    performMainDbCopy(service, p, groups, mainDB, dbpath, files, storage, currentBackup);
                }else {

                    // For a group-layout archive with either option selected, the full file copy
                    // runs first. With customers only, copyBackedUpCustomers then calls
                    // performMainDbCopy a second time.
                    if(groups && (customers || otherData)){
                        performMainDbCopy(service, p, groups, mainDB, dbpath, files, storage, currentBackup);
                    }

                    if (customers) {

                        copyBackedUpCustomers(service, p, groups, mainDB, dbpath, files, storage, currentBackup);
                    } else {

                        copyBackedUpData(service, p, groups, mainDB, dbpath, files);
                    }
                }

                //Copy over timed followups
                if (timed) {
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            p.setMessage("Copying over timed followup database...");
                        }
                    });

                    // The auto-followup database is filled from BackedupAutoFollowups.db by
                    // DBUtil.copyNewAutoDb; the lookup returns null if the archive has no such
                    // file.
                    DBUtil.copyNewAutoDb(timedDB, getBFile(files, "BackedupAutoFollowups.db"), service);
                }

                //Sets the preferences, and settings
                if (otherData) {
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            p.setTitle("Restoring Data");
                            p.setMessage("Restoring preferences, and data...");
                        }
                    });

                    // Preferences are read back from PrefsData.bkp under the "AB_Prefs" name and,
                    // on success, pushed into storage. Misc data is restored separately from
                    // MiscData.bkp, and each failure only shows an alert without stopping the
                    // restore.
                    if (Util.loadSharedPreferencesFromSD(service, "AB_Prefs", accountInfo, getBFile(files, "PrefsData.bkp"))) {
                        storage.PushPreferences(service);
                    } else {
                        BizNote alertBox = new BizNote(service);
                        alertBox.ShowAlert("Restore of prefs failed.");
                    }

                    if (!storage.RestoreMiscFilesFromSD(getBFile(files, "MiscData.bkp"))) {
                        BizNote alertBox = new BizNote(service);
                        alertBox.ShowAlert("Restore of misc data failed.");
                    }
                } else if(customers) {
                    if(groups) {
                        if (LegacyUtil.loadGroupDataFromSD(service, "AB_Prefs", getBFile(files, "PrefsData.bkp"))) {
                            storage.PushPreferences(service);
                        } else {
                            BizNote alertBox = new BizNote(service);
                            alertBox.ShowAlert("Restore of contact group data failed.");
                        }
                        if (!storage.RestoreGroupsFromSD(getBFile(files, "MiscData.bkp"))) {
                            BizNote alertBox = new BizNote(service);
                            alertBox.ShowAlert("Restore of contact groups failed.");
                        }
                    }
                }

                if(groups) {
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            p.setTitle("Updating");
                            p.setMessage("Updating data to new version...");
                        }
                    });

                    // The pre-3.2 conversion runs synchronously on this worker thread with the
                    // same three flags, so the cleanup and done callback below wait for it to
                    // finish.
                    ConvertTo32.getInstance().convertPre32DBNoThreadOnRestore(service, customers, otherData, timed);
                }

                service.post(new Runnable() {
                    @Override
                    public void run() {
                        p.setTitle("Finishing up");
                        p.setMessage("Cleaning temporary directory...");
                    }
                });
                //Clean up the tmp dirs
                for (File tmpFile : files) {
                    tmpFile.delete();
                }
                tempDir.delete();
                storage.StoreString(service.getString(R.string.key_backup_freq), currentBackup);
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    /**
     * Keeps the current contacts and replaces five other tables with rows read from the backup.
     * BackedupContacts.db is opened as a separate SqlDb, and each table is cleared in mainDB and
     * refilled from the objects loaded out of that working copy. bigOperation is set on entry
     * without waiting and cleared on exit.
     */
    private static void copyBackedUpData(final CoreService service, final ProgressDialog p,
                                         boolean groups, SqlDb mainDB,
                                         String dbpath, File[] files) {
        service.post(new Runnable() {
            @Override
            public void run() {
                p.setTitle("Restoring data");
                p.setMessage("Restoring data from backup file...");
            }
        });

        CoreService.bigOperation = true;
        File backup = getBFile(files, "BackedupContacts.db");
        SqlDb workingDB = new SqlDb(service);
        workingDB.openDBFile(backup.getAbsolutePath());

        // The "Groups" table is cleared and refilled with the AutoReply objects that ReplyUtil
        // reads. Each table is deleted only after nothing else in this method still needs its old
        // rows, since all reads come from workingDB.
        mainDB.delete("Groups", null, null);
        ArrayList<AutoReply> collection = ReplyUtil.getInstance().getAllAutoReplies(workingDB);
        insertObjects(collection, mainDB);

        mainDB.delete("Scheduled_Messages", null, null);
        ArrayList<ScheduledCampaign> sched = SchedUtil.getInstance().getScheduledCampaigns(workingDB);
        insertObjects(sched, mainDB);

        mainDB.delete("Timed_Followups", null, null);
        TimedFollowup[] timedFollowups = TimedUtil.getInstance().getTimedFollowups(workingDB);
        insertObjects(timedFollowups, mainDB);

        mainDB.delete("Daily_Specials", null, null);
        DailySpecial[] dailySpecials = DailyUtil.getInstance().getDailySpecials(workingDB);
        insertObjects(dailySpecials, mainDB);

        mainDB.delete("Templates", null, null);
        ArrayList<Template> templates = TemplateUtil.getInstance().getTemplates(workingDB);
        insertObjects(templates, mainDB);

        // The working copy is closed before clearing memory and releasing bigOperation, so the
        // backup file is no longer held open once other operations may proceed.
        workingDB.closeDb();
        SqlDb.clearMemory();
        CoreService.bigOperation = false;
    }

    /**
     * Inserts every object through its own insert call inside a single startBatch/endBatch pair.
     * An empty list still opens and closes one empty batch. Two overloads exist because the loader
     * utilities return some tables as ArrayLists and others as arrays.
     */
    private static void insertObjects(ArrayList<? extends DBObject> objects, SqlDb db) {
        int size = objects.size();
        db.startBatch();
        for (int x = 0; x < size; x++) {
            objects.get(x).insert(db);
        }
        db.endBatch();
    }

    private static void insertObjects(DBObject[] objects, SqlDb db) {
        int length = objects.length;
        db.startBatch();
        for (int x = 0; x < length; x++) {
            objects[x].insert(db);
        }
        db.endBatch();
    }

    /**
     * Restores contacts while keeping everything else. The five non-contact tables are read from
     * the live main database into memory, the whole main file is replaced from the backup, and
     * those tables are then cleared and refilled from the in-memory snapshot. For example, a
     * template added since the backup survives, while contacts revert to the backup's.
     */
    private static void copyBackedUpCustomers(final CoreService service, final ProgressDialog p,
                                              boolean groups, SqlDb mainDB,
                                              String dbpath, File[] files,
                                              DataStore storage, String currentBackup) {
        service.post(new Runnable() {
            @Override
            public void run() {
                p.setTitle("Restoring Contacts");
                p.setMessage("Restoring contacts from backup file...");
            }
        });

        CoreService.bigOperation = true;
        ArrayList<AutoReply> autoReplies = ReplyUtil.getInstance().getAllAutoReplies(mainDB);
        ArrayList<ScheduledCampaign> scheduled = SchedUtil.getInstance().getScheduledCampaigns(mainDB);
        TimedFollowup[] followups = TimedUtil.getInstance().getTimedFollowups(mainDB);
        DailySpecial[] specials = DailyUtil.getInstance().getDailySpecials(mainDB);
        ArrayList<Template> templates = TemplateUtil.getInstance().getTemplates(mainDB);

        // bigOperation must be false before performMainDbCopy, because that method spins until the
        // flag clears. Leaving it true here would make it wait forever. It is set again afterwards
        // because performMainDbCopy clears it in its finally block.
        CoreService.bigOperation = false;
        performMainDbCopy(service, p, groups, mainDB, dbpath, files, storage, currentBackup);
        CoreService.bigOperation = true;

        // performMainDbCopy can return with the main database still closed, for example when the
        // byte copy fails, so it is initialized again before the tables are rewritten.
        if(!mainDB.isOpen()){
            mainDB.initialize();
        }

        mainDB.delete("Groups", null, null);
        insertObjects(autoReplies, mainDB);

        mainDB.delete("Scheduled_Messages", null, null);
        insertObjects(scheduled, mainDB);

        mainDB.delete("Timed_Followups", null, null);
        insertObjects(followups, mainDB);

        //Copy the daily specials to the main database
        mainDB.delete("Daily_Specials", null, null);
        insertObjects(specials, mainDB);

        mainDB.delete("Templates", null, null);
        insertObjects(templates, mainDB);
        SqlDb.clearMemory();
        CoreService.bigOperation = false;
    }

    /**
     * Replaces a main database file with BackedupContacts.db. It waits for bigOperation, claims
     * it, and snapshots the target to TempBackup.db. On a failed copy the snapshot is copied back
     * and the backup frequency is restored. After the copy mainDB is reopened at dbpath, and an
     * SQLiteException rolls back from the snapshot and alerts the user. The finally block always
     * clears bigOperation and deletes the snapshot once the reopen is reached.
     */
    private static void performMainDbCopy(final CoreService service, final ProgressDialog p, boolean groups, SqlDb mainDB, String dbpath, File[] files, DataStore storage, String currentBackup) {
        service.post(new Runnable() {
            @Override
            public void run() {
                p.setTitle("Copying files");
                p.setMessage("Copying over the database files...");
            }
        });

        // Busy-wait in 50 ms steps until no other large operation holds the flag. An interrupt is
        // swallowed, so the loop keeps waiting.
        while (CoreService.bigOperation) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        CoreService.bigOperation = true;

        // Without the group layout the live main database is the copy target and must be closed
        // before its file is overwritten. In the group layout it was already recreated, and the
        // target is the old main database below instead.
        if(!groups) {
            mainDB.closeDb();
        }

        File mainDBFile;
        // In the group layout the backup is written over the file of SQLFactory's old main
        // database, after closing it, so ConvertTo32 can later convert it. Otherwise the target is
        // the live main database at dbpath.
        if(groups){
            SqlDb oldesMainDb = SQLFactory.getInstance().getOldMainDb(service);
            String oldPath = oldesMainDb.getDBPath();
            oldesMainDb.closeDb();
            mainDBFile = new File(oldPath);
        }else {
            mainDBFile = new File(dbpath);
        }
        // The same TempBackup.db path on external storage is used as the rollback snapshot by the
        // other restore helpers. Within one restore they run one after another, so each takes a
        // fresh snapshot before overwriting its database.
        File tempBkp = new File(Environment.getExternalStorageDirectory(), "TempBackup.db");
        Util.copyFile(mainDBFile.getAbsolutePath(), tempBkp);

        if (!copyMainDb(getBFile(files, "BackedupContacts.db"), mainDBFile)) {
            Util.copyFile(tempBkp.getAbsolutePath(), mainDBFile);
            CoreService.bigOperation = false;
            storage.StoreString(service.getString(R.string.key_backup_freq), currentBackup);
            return;
        }
        try {
            mainDB.openDBFile(dbpath);
        } catch (android.database.sqlite.SQLiteException e) {
            e.printStackTrace();
            mainDB.closeDb();
            Util.copyFile(tempBkp.getAbsolutePath(), mainDBFile);
            BizNote errorBox = new BizNote(service);
            errorBox.ShowAlert("Invalid file. Db import failed. Try a different file.");
            p.dismiss();
            CoreService.bigOperation = false;
            storage.StoreString(service.getString(R.string.key_backup_freq), currentBackup);
        } finally {
            CoreService.bigOperation = false;
            tempBkp.delete();
        }
    }

    /**
     * Streams src into des through a 1 KB buffer and returns true only when the whole copy, flush
     * and close succeed. It returns false if either stream cannot be opened or an IOException
     * occurs mid-copy. des is truncated as soon as its output stream opens, so callers roll back
     * from their own snapshot on false.
     */
    private static boolean copyMainDb(File src, File des) {

        BufferedInputStream bufferedInputStream;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(src));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        BufferedOutputStream bufferedOutputStream;
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(des));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                bufferedInputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        byte[] buff = new byte[1024];

        try {
            int len;
            // read returns -1 only at end of stream, which ends the loop; each chunk writes
            // exactly len bytes, so a short final chunk of, say, 300 bytes writes 300, not 1024.
            while ((len = bufferedInputStream.read(buff)) >= 0) {
                bufferedOutputStream.write(buff, 0, len);
            }

            bufferedInputStream.close();
            bufferedOutputStream.flush();
            bufferedOutputStream.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Util.closeStreams(bufferedInputStream, bufferedOutputStream);
            return false;
        }
    }

    /**
     * Swaps the message database file for restoreFile. The database is closed, its current file is
     * snapshotted to TempBackup.db, the backup bytes are streamed over it, and the database is
     * reopened at its original path. If the reopen throws SQLiteException the database is closed
     * and the snapshot copied back. After a mid-copy IOException the snapshot is copied back and
     * the database reopened.
     */
    protected static void restoreSMSDatabase(File restoreFile, SqlDb smsdb) {
        String dbPath = smsdb.getDBPath();
        smsdb.closeDb();
        File newDBFile = new File(dbPath);
        File tempBkp = new File(Environment.getExternalStorageDirectory(), "TempBackup.db");
        Util.copyFile(newDBFile.getAbsolutePath(), tempBkp);

        BufferedInputStream bufferedInputStream;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(restoreFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        BufferedOutputStream bufferedOutputStream;
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(newDBFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                bufferedInputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        byte[] buff = new byte[1024];

        try {
            int len;
            while ((len = bufferedInputStream.read(buff)) >= 0) {
                bufferedOutputStream.write(buff, 0, len);
            }
            bufferedInputStream.close();
            bufferedOutputStream.flush();
            bufferedOutputStream.close();

            try {
                smsdb.openDBFile(dbPath);
            } catch (android.database.sqlite.SQLiteException e) {
                e.printStackTrace();
                smsdb.closeDb();
                Util.copyFile(tempBkp.getAbsolutePath(), newDBFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Util.closeStreams(bufferedInputStream, bufferedOutputStream);
            Util.copyFile(tempBkp.getAbsolutePath(), newDBFile);
            smsdb.openDBFile(dbPath);
        } finally {
            tempBkp.delete();
        }
    }

    /**
     * Same file swap as restoreSMSDatabase, done while holding removedDB's lock object. Any other
     * code that synchronizes on that lock waits until the close, overwrite, reopen and any
     * rollback have all finished.
     */
    public static void restoreRemovedDatabase(File restoreFile, SqlDb removedDB) {
        synchronized (removedDB.getLock()) {
            String dbPath = removedDB.getDBPath();
            removedDB.closeDb();
            File newDBFile = new File(dbPath);
            File tempBkp = new File(Environment.getExternalStorageDirectory(), "TempBackup.db");
            Util.copyFile(newDBFile.getAbsolutePath(), tempBkp);

            BufferedInputStream bufferedInputStream;
            try {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(restoreFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }

            BufferedOutputStream bufferedOutputStream;
            try {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(newDBFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                try {
                    bufferedInputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
            }

            byte[] buff = new byte[1024];

            try {
                int len;
                while ((len = bufferedInputStream.read(buff)) >= 0) {
                    bufferedOutputStream.write(buff, 0, len);
                }
                bufferedInputStream.close();
                bufferedOutputStream.flush();
                bufferedOutputStream.close();

                try {
                    removedDB.openDBFile(dbPath);
                } catch (android.database.sqlite.SQLiteException e) {
                    e.printStackTrace();
                    removedDB.closeDb();
                    Util.copyFile(tempBkp.getAbsolutePath(), newDBFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Util.closeStreams(bufferedInputStream, bufferedOutputStream);
                Util.copyFile(tempBkp.getAbsolutePath(), newDBFile);
                removedDB.openDBFile(dbPath);
            } finally {
                tempBkp.delete();
            }
        }
    }

    /**
     * Synchronous six-file backup into BackedupData, zipped as "<timestamp>_BackupData.btb". It
     * waits for and claims bigOperation, then closes the main, message, opt-out and auto-followup
     * databases before copying their files. It returns true only when the preferences, misc data
     * and zip steps all succeed, and in that case records LastBackupTime. The flag is cleared
     * before done runs.
     */
    public static boolean AutobackupToSDCard(final CoreService service, String fileName, boolean auto, final Runnable done) {
        while (CoreService.bigOperation) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        CoreService.bigOperation = true;

        final String timeStamp = Util.getTimeStamp();

        final DataStore storage = service.getStorage();
        SqlDb mainDB = service.getMainDb();

        SqlDb timedDB = service.getAutoFollowDB();
        SqlDb removedDB = service.getRemovedDB();
        SqlDb smsdb = service.getSMSDB();

        String dbpath = mainDB.getDBPath();

        // endBatch before closeDb finishes any open batch, so its writes are in the file that is
        // about to be copied.
        mainDB.endBatch();
        mainDB.closeDb();

        File dir = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Each fixed-name copy is deleted first if present, so a stale copy from an earlier run is
        // never zipped in place of the fresh one.
        File backup = new File(dir, "BackedupContacts.db");
        if (backup.exists()) {
            backup.delete();
        }
        Util.copyFile(dbpath, backup);
        dbpath = smsdb.getDBPath();

        //Close the db before copying its file
        smsdb.endBatch();
        smsdb.closeDb();

        File backupSMS = new File(dir, "AllMessages.db");
        if(backupSMS.exists()){
            backupSMS.delete();
        }
        Util.copyFile(dbpath, backupSMS);

        // Without an opt-out database the backup stops here and returns false. The contact and
        // message copies already written stay in the folder, and done is not called on this path.
        if(removedDB == null) {
            CoreService.bigOperation = false;
            return false;
        }
        String rpath = removedDB.getDBPath();

        //Close the db before copying its file
        removedDB.endBatch();
        removedDB.closeDb();

        File backupR = new File(dir, "BackedupOptOuts.db");
        if (backupR.exists()) {
            backupR.delete();
        }
        Util.copyFile(rpath, backupR);

        String timedpath = timedDB.getDBPath();

        //Close the db before copying its file
        timedDB.endBatch();
        timedDB.closeDb();

        File backupTD = new File(dir, "BackedupAutoFollowups.db");
        if (backupTD.exists()) {
            backupTD.delete();
        }
        Util.copyFile(timedpath, backupTD);

        File prefsBackup = new File(dir, "PrefsData.bkp");
        // The preferences file is created empty ahead of time so storeSharedPreferencesToSD writes
        // into an existing file. A creation failure is only logged, and the store call's result
        // then decides state.
        if (!prefsBackup.exists()) {
            try {
                prefsBackup.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
            /*
             * Backup the prefs
             */
        boolean state = Util.storeSharedPreferencesToSD(service, "AB_Prefs", prefsBackup);

        //Backup the misc data
        if (!storage.BackupMiscFilesToSD()) {
            state = false;
        }

        //Zip all the files
        String[] paths = {backup.getAbsolutePath(), backupTD.getAbsolutePath(),
                prefsBackup.getAbsolutePath(), storage.getBackupPath(),
                backupR.getAbsolutePath(), backupSMS.getAbsolutePath()};
        // The loose copies and the misc data file at storage.getBackupPath are deleted only after
        // a successful zip. On failure they remain in BackedupData and state becomes false.
        if (!Zip.ZipFiles(paths, new File(dir, timeStamp + "_BackupData.btb").getAbsolutePath())) {
            state = false;
        } else {
            backup.delete();
            backupTD.delete();
            prefsBackup.delete();
            backupSMS.delete();
            new File(storage.getBackupPath()).delete();
            backupR.delete();
        }

        if (state) {
            // LastBackupTime is stored as epoch milliseconds and only when every step succeeded,
            // so a partial backup does not count as the latest one.
            storage.StoreLong("LastBackupTime", System.currentTimeMillis());
        }

        CoreService.bigOperation = false;
        if (done != null) {
            done.run();
        }
        return state;
    }

    /**
     * Same copy steps as AutobackupToSDCard but without the message database. The five files are
     * packed by EZipFile with the given key into "<timestamp>_BackupData_encoded.btb". It returns
     * that archive's absolute path on full success. It returns "" on any failed step or a missing
     * opt-out database, with bigOperation cleared on both paths.
     */
    public static String backupForOnline(final CoreService service, byte[] key){
        while (CoreService.bigOperation) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        CoreService.bigOperation = true;

        final String timeStamp = Util.getTimeStamp();

        final DataStore storage = service.getStorage();
        SqlDb mainDB = service.getMainDb();

        SqlDb timedDB = service.getAutoFollowDB();
        SqlDb removedDB = service.getRemovedDB();

        String dbpath = mainDB.getDBPath();

        mainDB.endBatch();
        mainDB.closeDb();

        File dir = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File backup = new File(dir, "BackedupContacts.db");
        if (backup.exists()) {
            backup.delete();
        }
        Util.copyFile(dbpath, backup);
        if(removedDB == null) {
            CoreService.bigOperation = false;
            return "";
        }
        String rpath = removedDB.getDBPath();

        //Close the db before copying its file
        removedDB.endBatch();
        removedDB.closeDb();

        File backupR = new File(dir, "BackedupOptOuts.db");
        if (backupR.exists()) {
            backupR.delete();
        }
        Util.copyFile(rpath, backupR);

        String timedpath = timedDB.getDBPath();

        //Close the db before copying its file
        timedDB.endBatch();
        timedDB.closeDb();

        File backupTD = new File(dir, "BackedupAutoFollowups.db");
        if (backupTD.exists()) {
            backupTD.delete();
        }
        Util.copyFile(timedpath, backupTD);
        final boolean[] state = { true };

        File prefsBackup = new File(dir, "PrefsData.bkp");
        if (!prefsBackup.exists()) {
            try {
                prefsBackup.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
            /*
             * Backup the prefs
             */
        if (!Util.storeSharedPreferencesToSD(service, "AB_Prefs", prefsBackup)) {
            state[0] = false;
        }

        //Backup the misc data
        if (!storage.BackupMiscFilesToSD()) {
            state[0] = false;
        }

        //Zip all the files into an encrypted archive
        String[] paths = {backup.getAbsolutePath(), backupTD.getAbsolutePath(),
                prefsBackup.getAbsolutePath(), storage.getBackupPath(),
                backupR.getAbsolutePath()};
        // The archive path is built by plain string concatenation on the BackedupData folder, and
        // this same string is returned to the caller on success.
        String uploadFile = dir.getAbsolutePath() + "/" + timeStamp + "_BackupData_encoded.btb";
        ArrayList<File> files = new ArrayList<>();
        File file;
        for(int x = 0; x < paths.length; x++){
            file = new File(paths[x]);
            files.add(file);
        }

        EZipFile zipFile = new EZipFile(uploadFile);
        zipFile.setFilesToZip(files);
        zipFile.setKey(key);
        if (!zipFile.zip()) {
            state[0] = false;
        } else {
            backup.delete();
            backupTD.delete();
            prefsBackup.delete();
            new File(storage.getBackupPath()).delete();
            backupR.delete();
        }

        // returnPath stays empty unless every step succeeded, so callers can treat an empty result
        // as failure without a separate flag.
        String returnPath = "";
        if(state[0]){
            storage.StoreLong("LastBackupTime", System.currentTimeMillis());
            returnPath = uploadFile;
        }

        CoreService.bigOperation = false;
        return returnPath;
    }

    /**
     * Runs the same steps as backupForOnline and writes an archive with the same
     * "_BackupData_encoded.btb" name and key handling. It returns the archive path on success, or
     * "" on failure or when there is no opt-out database.
     */
    public static String backupForEmail(final CoreService service, byte[] key) {
        while (CoreService.bigOperation) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        CoreService.bigOperation = true;

        final String timeStamp = Util.getTimeStamp();

        final DataStore storage = service.getStorage();
        SqlDb mainDB = service.getMainDb();

        SqlDb timedDB = service.getAutoFollowDB();
        SqlDb removedDB = service.getRemovedDB();

        String dbpath = mainDB.getDBPath();

        mainDB.endBatch();
        mainDB.closeDb();

        File dir = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File backup = new File(dir, "BackedupContacts.db");
        if (backup.exists()) {
            backup.delete();
        }
        Util.copyFile(dbpath, backup);
        if(removedDB == null) {
            CoreService.bigOperation = false;
            return "";
        }
        String rpath = removedDB.getDBPath();

        //Close the db before copying its file
        removedDB.endBatch();
        removedDB.closeDb();

        File backupR = new File(dir, "BackedupOptOuts.db");
        if (backupR.exists()) {
            backupR.delete();
        }
        Util.copyFile(rpath, backupR);

        String timedpath = timedDB.getDBPath();

        //Close the db before copying its file
        timedDB.endBatch();
        timedDB.closeDb();

        File backupTD = new File(dir, "BackedupAutoFollowups.db");
        if (backupTD.exists()) {
            backupTD.delete();
        }
        Util.copyFile(timedpath, backupTD);
        final boolean[] state = { true };

        File prefsBackup = new File(dir, "PrefsData.bkp");
        if (!prefsBackup.exists()) {
            try {
                prefsBackup.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
            /*
             * Backup the prefs
             */
        if (!Util.storeSharedPreferencesToSD(service, "AB_Prefs", prefsBackup)) {
            state[0] = false;
        }

        //Backup the misc data
        if (!storage.BackupMiscFilesToSD()) {
            state[0] = false;
        }

        //Zip all the files
        String[] paths = {backup.getAbsolutePath(), backupTD.getAbsolutePath(),
                prefsBackup.getAbsolutePath(), storage.getBackupPath(),
                backupR.getAbsolutePath()};
        String uploadFile = dir.getAbsolutePath() + "/" + timeStamp + "_BackupData_encoded.btb";
        ArrayList<File> files = new ArrayList<>();
        File file;
        for(int x = 0; x < paths.length; x++){
            file = new File(paths[x]);
            files.add(file);
        }

        EZipFile zipFile = new EZipFile(uploadFile);
        zipFile.setFilesToZip(files);
        zipFile.setKey(key);
        if (!zipFile.zip()) {
            state[0] = false;
        } else {
            backup.delete();
            backupTD.delete();
            prefsBackup.delete();
            new File(storage.getBackupPath()).delete();
            backupR.delete();
        }

        String returnPath = "";
        if(state[0]){
            storage.StoreLong("LastBackupTime", System.currentTimeMillis());
            returnPath = uploadFile;
        }

        CoreService.bigOperation = false;
        return returnPath;
    }

    /**
     * Interactive six-file backup, run on a ThreadTimer thread, writing
     * "<timestamp>_BackupData.btb" into BackedupData. It neither waits for nor sets bigOperation.
     * When p is non-null, each failed step dismisses p and shows an alert. After full success with
     * p, showFile, email and share each start a delayed task that posts UI work to the service and
     * dismisses p. done runs once those tasks have been handed to runOneTimeThreadAfter.
     */
    public static void backupToSDCard(final ProgressDialog p, final CoreService service, final SqlDb removedDB,
                                      final boolean showFile, final boolean email, final boolean share, final Runnable done) {
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                SqlDb mainDB = service.getMainDb();
                SqlDb timedDB = service.getAutoFollowDB();
                SqlDb smsdb = service.getSMSDB();
                final DataStore storage = service.getStorage();

                final String timeStamp = Util.getTimeStamp();

                String dbpath = mainDB.getDBPath();

                //Close the db before copying its file
                mainDB.endBatch();
                mainDB.closeDb();

                File dir = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File backup = new File(dir, "BackedupContacts.db");
                if (backup.exists()) {
                    backup.delete();
                }
                Util.copyFile(dbpath, backup);
                dbpath = smsdb.getDBPath();

                //Close the db before copying its file
                smsdb.endBatch();
                smsdb.closeDb();

                File backupSMS = new File(dir, "AllMessages.db");
                if(backupSMS.exists()){
                    backupSMS.delete();
                }
                Util.copyFile(dbpath, backupSMS);

                String rpath = removedDB.getDBPath();

                //Close the db before copying its file
                removedDB.endBatch();
                removedDB.closeDb();

                File backupR = new File(dir, "BackedupOptOuts.db");
                if (backupR.exists()) {
                    backupR.delete();
                }
                Util.copyFile(rpath, backupR);

                String timedpath = timedDB.getDBPath();

                //Close the db before copying its file
                timedDB.endBatch();
                timedDB.closeDb();

                File backupTD = new File(dir, "BackedupAutoFollowups.db");
                if (backupTD.exists()) {
                    backupTD.delete();
                }
                Util.copyFile(timedpath, backupTD);

                // A one-element array so the result can be updated from the failure branches below
                // while the variable itself stays final.
                final boolean[] state = {true};

                File prefsBackup = new File(dir, "PrefsData.bkp");
                if (!prefsBackup.exists()) {
                    try {
                        prefsBackup.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                /*
				 * Backup the prefs
				 *
				 */
                if (!Util.storeSharedPreferencesToSD(service, "AB_Prefs", prefsBackup)) {
                    state[0] = false;
                    if (p != null) {
                        p.dismiss();
                        BizNote alertBox = new BizNote(service);
                        alertBox.ShowAlert("Backup of prefs failed.");
                    }
                }

                //Backup the misc data
                if (!storage.BackupMiscFilesToSD()) {
                    state[0] = false;
                    if (p != null) {
                        p.dismiss();
                        BizNote alertBox = new BizNote(service);
                        alertBox.ShowAlert("Backup of misc data failed.");
                    }
                }

                //On thread, Zip all the files, notify the user, and return
                String[] paths = {backup.getAbsolutePath(), backupTD.getAbsolutePath(),
                        prefsBackup.getAbsolutePath(), storage.getBackupPath(),
                        backupR.getAbsolutePath(), backupSMS.getAbsolutePath()};
                // The archive name is computed once and captured as final, so the email and share
                // tasks attach exactly the file zipped here.
                final String btbFileName = timeStamp + "_BackupData.btb";
                if (!Zip.ZipFiles(paths, new File(dir, btbFileName).getAbsolutePath())) {
                    state[0] = false;
                    if (p != null) {
                        p.dismiss();
                        BizNote alertBox = new BizNote(service);
                        alertBox.ShowAlert("Zipping of backup files failed!");
                    }
                } else {
                    backup.delete();
                    backupTD.delete();
                    prefsBackup.delete();
                    backupSMS.delete();
                    new File(storage.getBackupPath()).delete();
                    backupR.delete();
                }

                // The follow-up UI needs p both for its Context and to dismiss it, so none of the
                // three actions start when p is null. In that case the method finishes silently
                // apart from done.
                if (state[0] && p != null) {
                    if (showFile) {
                        ThreadTimer.runOneTimeThreadAfter(new Runnable() {
                            @Override
                            public void run() {
                                service.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ContextWrapper tempWrapper = (ContextWrapper) p.getContext();
                                        BizDialog.Builder builder = new BizDialog.Builder(tempWrapper);
                                        builder.setTitle("Backup to SD Card successful!");
                                        builder.setMessage("Your backup has been saved to " + Environment.getExternalStorageDirectory() + "/BelviVan/BackedupData");
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setNeutralButton("Open Backedup Data", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                                //means to select a file of any kind
                                                intent.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/BelviVan/BackedupData/"), "file/*");
                                                p.getContext().startActivity(Intent.createChooser(intent, "Open folder"));
                                            }
                                        });
                                        builder.show();
                                        p.dismiss();
                                    }
                                });
                            }
                        }, 10);
                    }
                    if (email) {
                        ThreadTimer.runOneTimeThreadAfter(new Runnable() {
                            // Builds a chooser limited to apps that handle mailto links. It
                            // queries ACTION_SENDTO with a mailto Uri, then copies the ACTION_SEND
                            // source once per matching package. The first copy becomes the
                            // chooser's base, and the rest go in EXTRA_INITIAL_INTENTS. With three
                            // mail apps A, B and C, Stack.remove(0) takes A's copy, and B and C
                            // become the extra entries. With none, a plain chooser over source is
                            // returned.
                            public Intent createEmailOnlyChooserIntent(Context context, Intent source,
                                                                        CharSequence chooserTitle) {

                                Stack<Intent> intents = new Stack<>();
                                Intent i = new Intent(Intent.ACTION_SENDTO,
                                        Uri.fromParts("mailto", "", null));
                                List<ResolveInfo> activities = context.getPackageManager()
                                        .queryIntentActivities(i, 0);

                                for(ResolveInfo ri : activities) {
                                    Intent target = new Intent(source);
                                    target.setPackage(ri.activityInfo.packageName);
                                    intents.add(target);
                                }

                                if(!intents.isEmpty()) {
                                    Intent chooserIntent = Intent.createChooser(intents.remove(0),
                                            chooserTitle);
                                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                            intents.toArray(new Parcelable[intents.size()]));

                                    return chooserIntent;
                                } else {
                                    return Intent.createChooser(source, chooserTitle);
                                }
                            }

                            @Override
                            public void run() {
                                service.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String filePath = Environment.getExternalStorageDirectory().getPath() + "/BelviVan/BackedupData/" + btbFileName;

                                        //Adding file path to email attachment
                                        Uri uri = FileProvider.getUriForFile(service.getApplicationContext(), service.getApplicationContext().getPackageName() + ".provider", new File(filePath));
                                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                        emailIntent.setType("*/*");
                                        // The intent does not have a URI, so add it to the intent extra to be picked up by email app
                                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                        //Adding recipient
                                        emailIntent.putExtra(Intent.EXTRA_EMAIL, "");

                                        //Adding subject
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "BelviVan Backup " + timeStamp);

                                        // The chooser is started from p's Context, which is why
                                        // this step sits inside the posted Runnable. p is
                                        // dismissed only after the activity start has been
                                        // requested.
                                        p.getContext().startActivity(createEmailOnlyChooserIntent(p.getContext(), emailIntent, "Send via email"));

                                        p.dismiss();
                                    }
                                });
                            }
                        }, 10);
                    }
                    if (share) {
                        ThreadTimer.runOneTimeThreadAfter(new Runnable() {
                            @Override
                            public void run() {
                                service.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String filePath = Environment.getExternalStorageDirectory().getPath() + "/BelviVan/BackedupData/" + btbFileName;
                                        Uri emailUri = null;

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                            File fileToShare = new File(filePath);
                                            emailUri = FileProvider.getUriForFile(service.getApplicationContext(),
                                                    service.getApplicationContext().getPackageName() + ".provider", fileToShare);

                                        }else{
                                            emailUri = Uri.parse("file://" + filePath);
                                        }

                                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.setType("*/*");
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, emailUri);
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "BelviVan Backup " + timeStamp);

                                        p.getContext().startActivity(Intent.createChooser(shareIntent, "Share..."));
                                        p.dismiss();
                                    }
                                });
                            }
                        }, 10);
                    }
                }

                if (done != null) {
                    done.run();
                }
            }
        });
    }

    /**
     * Restores from an older backup where backedForSendUpPath names the backed-up main database
     * file itself, with PrefsData.bkp and MiscData.bkp in the same folder. With customers, that
     * file is streamed over the main database with a TempBackup.db rollback and then reopened.
     * Timed followups are then either converted from the restored database or copied from the same
     * path. The work runs on a ThreadTimer thread, and progress goes to p through service.post.
     */
    public static void restoreOldDataBase(final CoreService service, final String backedForSendUpPath, final boolean customers, final boolean otherData, final boolean accountInfo, final ProgressDialog p, final Runnable done) {
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                final DataStore storage = service.getStorage();
                SqlDb mainDB = service.getMainDb();
                SqlDb timedDB = service.getAutoFollowDB();

                String currentBackup = storage.getString(service.getString(R.string.key_backup_freq));
                storage.StoreString(service.getString(R.string.key_backup_freq), "Manual Only");

                //Copy over the main database
                boolean copyTimed;
                // copyTimed starts true only when customers is set. It is turned off again if the
                // restored main database still needs timed-followup conversion, because the
                // conversion then fills timedDB instead.
                if (customers) {
                    copyTimed = true;
                    CoreService.bigOperation = true;
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            p.setTitle("Copying files");
                            p.setMessage("Copying over the database files...");
                        }
                    });

                    String dbpath = mainDB.getDBPath();

                    //Close the db before overwriting its file
                    mainDB.closeDb();

                    File mainDBFile = new File(dbpath);
                    File tempBkp = new File(Environment.getExternalStorageDirectory(), "TempBackup.db");
                    Util.copyFile(mainDBFile.getAbsolutePath(), tempBkp);

                    File newDBFile = new File(backedForSendUpPath);

                    BufferedInputStream bufferedInputStream;
                    try {
                        bufferedInputStream = new BufferedInputStream(new FileInputStream(
                                newDBFile));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        CoreService.bigOperation = false;
                        storage.StoreString(service.getString(R.string.key_backup_freq), currentBackup);
                        return;
                    }

                    BufferedOutputStream bufferedOutputStream;
                    try {
                        bufferedOutputStream = new BufferedOutputStream(
                                new FileOutputStream(mainDBFile));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        try {
                            bufferedInputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        CoreService.bigOperation = false;
                        storage.StoreString(service.getString(R.string.key_backup_freq), currentBackup);
                        return;
                    }

                    byte[] buff = new byte[1024];

                    try {
                        int len;
                        while ((len = bufferedInputStream.read(buff)) >= 0) {
                            bufferedOutputStream.write(buff, 0, len);
                        }
                        bufferedInputStream.close();
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();

                        try {
                            mainDB.openDBFile(dbpath);
                        } catch (android.database.sqlite.SQLiteException e) {
                            e.printStackTrace();
                            mainDB.closeDb();
                            Util.copyFile(tempBkp.getAbsolutePath(), mainDBFile);
                            BizNote errorBox = new BizNote(service);
                            errorBox.ShowAlert("Invalid file. Db import failed. Try a different file.");
                            p.dismiss();
                            CoreService.bigOperation = false;
                            storage.StoreString(service.getString(R.string.key_backup_freq), currentBackup);
                            return;
                        } finally {
                            groupsConverting = Util.needsGroupDBConversion(mainDB);

                            if (!Util.TimedFollowupsConverted(service, mainDB)) {
                                followConverting = true;
                                service.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        p.setTitle("Data Conversion");
                                        p.setMessage("Timed Followups database is being converted to the new format. This may take a few minutes depending on how large your contact database is.");
                                    }
                                });

                                Util.convertTimedFollowups(service, new Util.FinishedListener() {

                                    @Override
                                    public void finished() {

                                    }
                                }, mainDB, timedDB, false);
                                // The converted data now fills timedDB, so the raw copy of the
                                // auto-followup database below is skipped.
                                copyTimed = false;
                            }
                            CoreService.bigOperation = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Util.closeStreams(bufferedInputStream, bufferedOutputStream);
                        Util.copyFile(tempBkp.getAbsolutePath(), mainDBFile);
                        storage.StoreString(service.getString(R.string.key_backup_freq), currentBackup);
                        CoreService.bigOperation = false;
                        return;
                    }
                    // The snapshot is deleted only after the copy and reopen path completes. The
                    // failure branches above return before reaching this line.
                    tempBkp.delete();
                } else {
                    copyTimed = false;
                }

                //Copy over timed followups
                if (copyTimed) {
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            p.setMessage("Copying over auto response database...");
                        }
                    });

                    // DBUtil.copyAutoDb receives the same path as the main database, reading the
                    // auto-followup data for timedDB from that file.
                    DBUtil.copyAutoDb(timedDB, backedForSendUpPath, service);
                }

                //Sets the preferences, and settings
                if (otherData) {
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            p.setTitle("Restoring Data");
                            p.setMessage("Restoring preferences, and data...");
                        }
                    });

                    // The preference and misc backup files are looked up in the parent folder of
                    // backedForSendUpPath rather than inside an archive. Each failed load only
                    // shows an alert.
                    File prefsBackup = new File(backedForSendUpPath).getParentFile();
                    if (!Util.loadSharedPreferencesFromSD(service, "AB_Prefs", accountInfo, new File(prefsBackup, "PrefsData.bkp"))) {
                        BizNote alertBox = new BizNote(service);
                        alertBox.ShowAlert("Restore of prefs failed.");
                    }
                    if (!storage.RestoreMiscFilesFromSD(new File(prefsBackup, "MiscData.bkp"))) {
                        BizNote alertBox = new BizNote(service);
                        alertBox.ShowAlert("Restore of misc data failed.");
                    }
                }
                // Both flags are static, so a followConverting value set by this or an earlier
                // restore suppresses this groups-conversion message.
                if (groupsConverting && !followConverting) {
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            p.setTitle("Data Conversion");
                            p.setMessage("Groups are being converted to a new database. This may take a few minutes depending on how large your database is, and how many groups you have.");
                        }
                    });
                }

                // done runs before the backup frequency is put back and bigOperation cleared, so a
                // callback that checks either still sees the restore's values.
                if (done != null) {
                    done.run();
                }
                storage.StoreString(service.getString(R.string.key_backup_freq), currentBackup);
                CoreService.bigOperation = false;
            }
        });
    }

    /**
     * Returns the first entry whose name contains filename, so the match is a substring test in
     * array order, not an equality test. For example, a listed "BackedupContacts.db-journal"
     * placed before "BackedupContacts.db" would be returned for "BackedupContacts.db". Returns
     * null when nothing matches, and files must not be null.
     */
    private static File getBFile(File[] files, String filename) {
        for (File file : files) {
            if (file.getName().contains(filename)) {
                return file;
            }
        }
        return null;
    }
}
