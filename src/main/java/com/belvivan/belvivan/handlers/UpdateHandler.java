package com.belvivan.belvivan.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvevo.api.APIUtil;
import com.melvevo.api.GcmStatus;
import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.HomeScreen;
import com.belvivan.belvivan.LicenseService;
import com.belvivan.belvivan.account.AccountUtil;
import com.belvivan.belvivan.affiliate.AffiliateUtil;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.sms.MMS;
import com.belvivan.belvivan.sms.Msg;
import com.belvivan.belvivan.sms.SMS;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.ThreadSms;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.EncUtil;
import com.belvivan.belvivan.util.ImportUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.StatsUtil;
import com.belvivan.belvivan.util.SyncData;
import com.belvivan.belvivan.util.SyncUtil;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizImportProgressDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.BTService;
import com.belvivan.framework.Convert;
import com.belvivan.framework.EncWeb;
import com.belvivan.framework.ThreadTimer;
import com.belvivan.framework.Zip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// what this class does is keep track of the number of texts sent since last check in, and updates the web server
public class UpdateHandler extends ThreadTimer {
	public static int curMaintCount;
	public static int maxMaintCount;
	public static final int ARCHIVE_TRIGGER = 75000; // the maximum amount of SMS messages allowed in the main database before some are archived
	
	/**
	 * Set true while removeDuplicates runs its delete and set false again in that method's finally
	 * block, so it is true exactly for the span of a duplicate sweep.
	 */
	public static boolean running;
	/**
	 * Live texts sent but not yet confirmed by the server. Static, so every caller shares one
	 * count; it is restored from the LiveTextCount key in the constructor and written back by
	 * saveCounts after each change.
	 */
	public static int textsSinceUpdate;
	/**
	 * Debug counterpart of textsSinceUpdate, persisted under DebugTextCount and reported in the
	 * same request.
	 */
	public static int debugTextsSinceUpdate;
	private final CoreService service;
	/**
	 * Consecutive failed login replies, counted by checkAcctWeb and checkOldPwWeb. The third
	 * failure in a row (a value above 2) sets NO_LOGIN and alerts the user; any successful reply
	 * resets it to 0.
	 */
	private byte badLoginAttempts = 0;
	/**
	 * Guard shared by push and pull web syncs: set when either starts and cleared by both stop
	 * methods, so a second sync started meanwhile returns at once.
	 */
	private boolean isPulling = false;
	private DataStore storage;

    public static final int INFO_COUNT = 2;
    /**
     * Copy of the two counts taken when a report is sent: index 0 live, index 1 debug. A confirmed
     * report subtracts only these amounts, so texts sent while the request was in flight stay
     * counted for the next report.
     */
    private int[] tmpCounts = new int[INFO_COUNT];
    /**
     * False until the first tick completes; dispatchTimerEvent resets the main databases only on
     * later ticks.
     */
    private boolean ranOnce = false;
    /**
     * Set when an automatic backup reports failure, which lets the next tick try again even when
     * the backup frequency setting is not one of the known values.
     */
    private boolean backupRetry;
    
    /**
     * Reused for the periodic account check and the line-number login retry; its headers and AES
     * key are set again before each post.
     */
    private EncWeb checkAcctWeb;
    /**
     * Reused by every account update post (updateWPServer, updateWPServerLevel,
     * updateWPAfterPurchase, pushUserInfo and the resend in updateAcctWeb); each sets the URL,
     * headers and a fresh AES key before posting.
     */
    private EncWeb updateAcctWeb;    
    private EncWeb pullUserInfoWeb;
    Context context;
    
    /**
     * Time in milliseconds of the last user interaction. canBackUp compares it with
     * INACTIVITY_DIFFERENCE to allow a backup while a form is showing but the user is idle.
     */
    public static long LAST_INTERACTION;                                            // application wide public timer for user interaction
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms.
	 */
	public static final long INACTIVITY_DIFFERENCE = (30 * (1000 * 60));            // 30 minute inactivity timer

    /**
     * Restores the unsent counts written by saveCounts, so a restart does not lose texts that were
     * never reported, and builds the three reusable SSL clients. The current-user flag is static
     * and is read from storage only when no instance has loaded it yet.
     */
    public UpdateHandler(CoreService service) {
        super(service);

        this.service = service;
        this.storage = new DataStore(this.service);
        textsSinceUpdate = this.storage.getInt("LiveTextCount", 0); // the live text count since last resync
        debugTextsSinceUpdate = this.storage.getInt("DebugTextCount", 0); // the debug text count since last resync
        
        checkAcctWeb = new EncWeb(this.service);
        checkAcctWeb.SSL(true);
        updateAcctWeb = new EncWeb(this.service);
        updateAcctWeb.SSL(true);
        pullUserInfoWeb = new EncWeb(this.service);
        pullUserInfoWeb.SSL(true);

        if (current_User == null) {
            current_User = this.storage.getBoolean("IsCurrentUser", false);
        }
    }

    /**
     * Boxed so that null can mean not loaded yet. dispatchTimerEvent and pullUserInfo unbox it, so
     * the constructor or setCurrentUser must have set it before either runs.
     */
    private static Boolean current_User;
    /**
     * Only sets the static flag; the timer is disabled at the next checkShutDown, so a tick
     * already running stops at its next checkpoint rather than at once.
     */
    public void shutdown() {
        shutdown = true;
    }
	/**
	 * Called after every count change and from onDestroy, so the stored values always follow the
	 * static fields.
	 */
	private void saveCounts() {
		storage.StoreInt("LiveTextCount", textsSinceUpdate);
		storage.StoreInt("DebugTextCount", debugTextsSinceUpdate);
	}
    
    /**
     * Reads the sleep begin and end settings as hour:minute strings and compares them with the
     * current local time. A window whose end is earlier than its begin crosses midnight: for 22:00
     * to 06:00, 23:15 is after begin and 05:00 is before end, so both count, while 12:00 is
     * neither. For 01:00 to 05:00 the time must be after begin and before end, so 03:30 counts.
     * The begin minute and the end minute themselves fall outside the window.
     */
    private boolean isInSleepMode() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        String sleep_begin = storage.getString(service.getString(R.string.key_sleep_begin));
        String[] parts = sleep_begin.split(":");
        int begin_hour = Convert.toInt(parts[0]);
        int begin_min = Convert.toInt(parts[1]);

        String sleep_end = storage.getString(service.getString(R.string.key_sleep_end));
        parts = sleep_end.split(":");
        int end_hour = Convert.toInt(parts[0]);
        int end_min = Convert.toInt(parts[1]);

        // valid begin time process
        boolean after_begin = (hour == begin_hour && min > begin_min) || hour > begin_hour;
        // valid end time process
        boolean before_end = (hour == end_hour && min < end_min) || hour < end_hour;
        // a window whose end is earlier than its begin runs past midnight
        boolean wraps = end_hour < begin_hour || (end_hour == begin_hour && end_min < begin_min);
        boolean is_sleep_mode = wraps ? (after_begin || before_end) : (after_begin && before_end);

        return is_sleep_mode;
    }

    /**
     * Changes the in-memory flag read by dispatchTimerEvent and pullUserInfo; nothing is written
     * to storage here.
     */
    public static void setCurrentUser(boolean val) {
        current_User = val;
    }

    /**
     * Static, so a shutdown requested through any instance stops every instance, and only
     * Enabled(true) clears it.
     */
    private static boolean shutdown;

    /**
     * Returns the flag and, when it is set, disables the timer so later ticks do not fire.
     * dispatchTimerEvent calls it between steps so a shutdown takes effect part way through a
     * tick.
     */
    private boolean checkShutDown() {
        if (shutdown) {
            this.Enabled(false);
        }

        return shutdown;
    }

    /**
     * Enabling clears the static shutdown flag before the timer restarts, so a timer turned back
     * on after shutdown() is not disabled again on its first tick.
     */
    @Override
    public void Enabled(boolean enabled) {
        if (enabled)
            shutdown = false;

        super.Enabled(enabled);
    }

    /**
     * Reads the force-one preference from the service's own storage, false when unset.
     */
    protected boolean isForceOne() {
        return this.service.getStorage().getBoolean(this.service.getString(R.string.key_force_one), false);
    }

	/**
	 * One tick, in this order: account check for a current user, maintenance once per sleep
	 * window, count report, SMS pruning on a worker thread, automatic backup, main database reset
	 * and cleanup of the do-not-add list. The repeated checkShutDown calls let a shutdown stop the
	 * tick before its next step.
	 */
	@Override
	public void dispatchTimerEvent() {
		if (checkShutDown()){
            return;
        }


		if (current_User) {
			// 12 × 60 × 60 × 1000 = 43,200,000 ms between account checks.
			long diffTime = 1000 * 60 * 60 * 12; // 12 hours in milliseconds
			long currentTime = System.currentTimeMillis();
			if (lastAccountCheck + diffTime < currentTime) {
                // In debug mode the very first check (lastAccountCheck still 0) is skipped but the
                // timestamp is still set, so the first debug check comes 12 hours later; outside
                // debug mode the first tick checks at once.
                if (!service.getDebug() || lastAccountCheck != 0) {
                    checkAccount();
                }
				lastAccountCheck = currentTime;
			}
		}

        if (checkShutDown()){
            return;
        }

		// maintenance work is only done while in sleep mode
        if (isInSleepMode())
        {            
            // updated is set by checkCounts and cleared whenever a tick falls outside sleep mode,
            // so this block runs once per sleep window. It is also skipped while a one-time
            // operation is engaged or while this thread already holds the main database lock. If
            // checkCounts throws, updated stays false and the block runs again on the next tick.
            if (!updated &&
                    !service.isOneTimeEngaged() &&
                    !service.getMainDb().getSQLiteDb().isDbLockedByCurrentThread()) {
                try {
                    // Null means no progress dialog is touched and no Stop button is offered.
                    checkForDuplicates(null);
                } catch(Exception ex) {
                    service.sendLabelText("[Update Handler] Error when checking for duplicates. Error message: " + ex.getMessage());
                }
                
                try {
                    checkCounts();
                } catch(Exception ex) {
                    service.sendLabelText("[Update Handler] Error when checking all counts. Error message: " + ex.getMessage());
                }

                if (checkShutDown()){
                    return;
                }
                
		        /*
		         * Checks if there's 10 or more log files. 
		         * If so - zips them up with a date name. Then
		         * deletes the old status log files.
		         */
		        try {
		    		// Runs its work on its own one-time thread, so this call returns before the
		    		// logs are zipped.
		    		checkLogFiles();
		        } catch(Exception ex) {
		        	service.sendLabelText("[Update Handler] Error when running log maintenance. Error message: " + ex.getMessage());
		        }
                if (checkShutDown()){
                    return;
                }
            }
        }
        else
        {
            // Re-arms the maintenance block for the next sleep window.
            updated = false;
        }

		// Sends the count to the BT servers. 
		sendTextUpdate(false);
        if (checkShutDown()){
            return;
        }
		
		// checks the inbox SMS database and deletes anything that should be deleted.
        checkToDeleteInboxSMS();

        if (checkShutDown()){
            return;
        }

        if (checkShutDown()){
            return;
        }

		// The auto back up of all your account data to your SD card.
		if (!Util.isStorageAvailable()) {
			// Both the timed backup and any pending retry are skipped while external storage is
			// unavailable.
			service.sendLabelText("[Update Handler] External storage is not available. Automatic backup cannot be performed at this time.");
		} else {
			if (canBackUp()) {
				// cTime is -1 for any frequency other than Hourly, Daily or Monthly. With -1 the
				// backup runs only when backupRetry is set, and the due check below then becomes
				// LastBackupTime - 1 <= now, which any stored past time satisfies.
				long cTime = getBackupAmount(this.storage.getString(service.getResources().getString(R.string.key_backup_freq)));
				if (cTime != -1 || backupRetry) {
					// Old .btb files are pruned before a new backup is written, so at most nine
					// old files sit beside the new one.
					checkBackupFiles();
					if (this.storage.getLong("LastBackupTime") + cTime <= System.currentTimeMillis()) {
						// AutobackupToSDCard returns whether it succeeded; a failure sets
						// backupRetry so the next tick tries again.
						backupRetry = !service.AutobackupToSDCard(this.storage.getBackupPath(), true);
					}
				}
			}
		}

        // reset the db.
        if (service != null && !CoreService.bigOperation && ranOnce) {
            // Skipped on the first tick and while a big operation such as the duplicate sweep has
            // bigOperation set.
            service.resetMainDBs();
        }
        if (service != null) {
            service.cleanDontAddList();
        }

        if (!ranOnce) {
            ranOnce = true;
        }
	}


    /**
     * Allows a backup when no big operation is running and either no form is showing or the user
     * has been idle for at least 30 minutes. Example: a form is open and the last interaction was
     * 10 minutes ago, so the result is false; at 31 minutes it becomes true.
     */
    private boolean canBackUp() {
        BTForm curForm = BTForm.getActiveForm();
        boolean showing = curForm != null && curForm.isShowing();
        boolean activity = (System.currentTimeMillis() - LAST_INTERACTION) >= INACTIVITY_DIFFERENCE;
        return !CoreService.bigOperation && (!showing || activity);
    }

    /**
     * Keeps the nine most recently modified .btb files in BelviVan/BackedupData on external
     * storage and deletes the rest, but only once ten or more exist. With 12 files, sorting newest
     * first puts the three oldest at indices 9 to 11, and those are deleted. The folder is created
     * when missing, and a null listing ends the method.
     */
    private void checkBackupFiles() {
        File dirs = new File(Environment.getExternalStorageDirectory(),"BelviVan/BackedupData");
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        File[] files = dirs.listFiles();
        if (files == null)
            return;

        ArrayList<File> realFiles = new ArrayList<>();
        for(File file : files) {
            if (file.getName().endsWith("btb"))
                realFiles.add(file);
        }

        if (realFiles.size() < 10)
            return;

        // newest first
        Collections.sort(realFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });


        // After the newest-first sort, index 9 onward holds every file beyond the nine newest.
        ArrayList<File> toRemove = new ArrayList<File>(realFiles.subList(9, realFiles.size()));

        for(File file : toRemove) {
            file.delete();
        }

    }

    /*
***********************************************************************
*** Automatic Deleting of SMS Functions
***********************************************************************
*/

	/**
	 * Deletes and archives old SMS based on the delete settings and the archive trigger,
	 * then refreshes the thread counts and reopens the SMS database.
	 */
	private void checkToDeleteInboxSMS() {
        // All deletion and archiving runs on a one-time worker thread, so the timer tick does not
        // wait for it.
        runOneTimeThread(new Runnable() {

            @Override
            public void run() {
                boolean del_contacts = storage.getBoolean(getString(R.string.key_delete_contacts), false);
                // The day setting defaults to "90" and is converted to milliseconds: 90 ×
                // 86,400,000 = 7,776,000,000 ms.
                Long del_days = Convert.toInt(storage.
                        getString(getString(R.string.key_delete_days),"90"))
                        * 86400000L;
                // Number of newest messages the count rule keeps; defaults to "500".
                Integer del_msgs = Convert.toInt(storage.
                        getString(getString(R.string.key_delete_msgs), "500"));

                // deleting by day count
                boolean need_update = false;
                // Age-based deletion runs only when its active flag is set. A failure is printed
                // and the remaining steps still run, and the thread counts are refreshed anyway.
                if (storage.getBoolean(getString(R.string.key_delete_days_active), false)) {
                    try {
                        deleteOldSMS(service, del_days, del_contacts);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    need_update = true;
                }

                // Count-based deletion keeps the del_msgs rows with the highest ids and removes
                // older ones.
                if (storage.getBoolean(getString(R.string.key_delete_msgs_active), false)){
                    deleteOldSMSOverCount(service, del_msgs, del_contacts);
                    need_update = true;
                }

                // archiving
                if (SMSUtil.getTotalMessageCount(service.getSMSDB()) > ARCHIVE_TRIGGER) {
                    archiveOldSMSOverCount(service, ARCHIVE_TRIGGER, del_contacts);
                    deleteOldSMSOverCount(service, ARCHIVE_TRIGGER, del_contacts);
                    need_update = true;
                }

                // Per-thread message counts are recomputed after any deletion so they match the
                // remaining rows; a failure on one thread is printed and the loop carries on with
                // the next.
                if (need_update) {
                    ArrayList<SMSThread> list = SMSUtil.getInstance().getAllThreads(service);
                    int size = list.size();
                    for (int i = 0; i < size; ++i) {
                        try {
                            SMSUtil.updateThreadCount(service, list.get(i).getId(), list.get(i).getName());
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }

                // The SMS database is closed and opened again under its lock once all deletes are
                // done, and the shared memory is cleared afterwards.
                SqlDb db = service.getSMSDB();
                synchronized(db.getLock()) {
                    db.closeDb();
                    db.initialize();
                }

                SqlDb.clearMemory();
            }
        });
	}
     /**
      * Deletes rows older than now minus del_days: type 1 rows are compared on date, type 2 and 4
      * rows on date_sent. When del_contacts is false each branch also requires person = -1, so
      * messages linked to contacts stay. The argument array must match the placeholders in order:
      * seven values with the person checks, five without. Example: del_days of 90 days puts the
      * cutoff 7,776,000,000 ms before now.
      */
     private void deleteOldSMS(CoreService service, long del_days, boolean del_contacts){
         long cut_time = System.currentTimeMillis() - del_days;
         SqlDb db = service.getSMSDB();
         StringBuilder query_builder = new StringBuilder();
         query_builder.append("(")
                                 .append("date")
                                 .append("<? AND ")
                                 .append("type")
                                 .append("=?");
         if (!del_contacts) {
             query_builder.append(" AND ")
                                 .append("person")
                                 .append("=?");
         }
         query_builder.append(") OR ")
                 .append("(")
                 .append("date_sent")
                 .append("<? AND (")
                 .append("type")
                 .append("=? OR ")
                 .append("type")
                 .append("=?)");
         if (!del_contacts) {
             query_builder.append(" AND ")
                     .append("person")
                     .append("=?");
         }
         query_builder.append(")");
         String[] query_args;
         if (!del_contacts) {
             query_args = new String[]{
                     String.valueOf(cut_time),
                     String.valueOf(1),
                     "-1",
                     String.valueOf(cut_time),
                     String.valueOf(2),
                     String.valueOf(4),
                     "-1",
             };
         }
         else{
             query_args = new String[]{
                     String.valueOf(cut_time),
                     String.valueOf(1),
                     String.valueOf(cut_time),
                     String.valueOf(2),
                     String.valueOf(4),
             };
         }
         db.delete("SMS", query_builder.toString(), query_args);
     }

    /**
     * Passes every message to its insertWithId inside one batch on the archive database.
     */
    private void insertArchiveMsgs(ArrayList<Msg> sms_list, SqlDb archive_db){
        int list_size = sms_list.size();
        archive_db.startBatch();
        for (int i = 0; i < list_size; ++i){
            sms_list.get(i).insertWithId(archive_db);
        }
        archive_db.endBatch();
    }

    /**
     * Adds each message's thread id to the given set and returns that same set, so ids from
     * several lists can be gathered without duplicates.
     */
    private static Set<Long> getThreadIds(ArrayList<Msg> sms_list, Set<Long> threads_sets){
        int list_size = sms_list.size();
        for (int i = 0; i < list_size; ++i){
            threads_sets.add(sms_list.get(i).getThreadId());
        }
        return threads_sets;
    }

    private void archiveOldSMS(CoreService service, long del_days, boolean del_contacts){
        long cut_time = System.currentTimeMillis() - del_days;
        SqlDb smsdb = service.getSMSDB();
        SqlDb archive_db = SQLFactory.getInstance().getArchiveSMSDb(service);

        //Preform select query for fetching all the inbox messages
        Query select_query = new Query().select().from("SMS")
                .where("date").lessThan(cut_time)
                .and("type").equalTo(1);
        if (!del_contacts) {
            select_query.and("person").equalTo(-1);
        }

        ArrayList<Msg> sms_list = getMessages(select_query, smsdb);
        Set<Long> thread_ids = new HashSet< Long>();
        thread_ids = getThreadIds(sms_list, thread_ids);

        insertArchiveMsgs(sms_list, archive_db);

        // Preform select query for fetching all the sent messages and
        // the outbox messages
        select_query = new Query().select().from("SMS")
                .where("date_sent").lessThan(cut_time)
                .and("( type").equalTo(2)
                .or("type").equalTo(4).clp();

        if (!del_contacts) {
            select_query.and("person").equalTo(-1);
        }

        sms_list = getMessages(select_query, smsdb);

        thread_ids = getThreadIds(sms_list, thread_ids);

        insertArchiveMsgs(sms_list, archive_db);

        insertArchiveThreads(thread_ids, smsdb, archive_db);
        archive_db.closeDb();
    }

    /**
     * Loads the thread row for each id from the source database under its lock, then inserts the
     * collected threads into the target. Ids arrive in a set, so each thread is fetched once. The
     * target batch is ended and restarted once more than 250 inserts have gone into it, and the
     * last batch is ended after the loop.
     */
    private void insertArchiveThreads(Set<Long> thread_ids, SqlDb from_db, SqlDb to_db){
        Iterator<Long> value_iterator = thread_ids.iterator();
        Set <SMSThread> threads = new HashSet<SMSThread>();

        // fetch the threads in the database for each thread id
        while (value_iterator.hasNext()){
            Query select_query = new Query().select().from("Threads")
                    .where("_id").equalTo(value_iterator.next().longValue());

            // Execute the select query
            Cursor c;
            synchronized(from_db.getLock()) {
                c = select_query.executeQuery(from_db);
                if (c != null) {
                    for (boolean valid_row = c.moveToFirst(); valid_row; valid_row = c.moveToNext()) {
                        threads.add(new SMSThread(c));
                    }
                    c.close();
                }
            }
        }
        //inserting the threads in batches of 250

        SMSThread current_sms_thread; //Local variable for holding the current thread in the iteration

        int count = 0;
        to_db.startBatch(); //Batch Start
        synchronized(to_db.getLock()) {
            for (Iterator<SMSThread> thread_iterator = threads.iterator(); thread_iterator.hasNext();){
                if(count > 250){
                    to_db.endBatch(); //Batch Stop
                    to_db.startBatch(); //Batch Start
                    count = 0;
                }
                current_sms_thread = thread_iterator.next();
                current_sms_thread.insertWithId(to_db); //Insert the information
                count++;
            }
        }
        to_db.endBatch(); //Batch Stop
    }

    /**
     * Runs the query under the database lock and builds one object per row: MMS when the result
     * has an mms_code column, SMS otherwise. A null cursor yields an empty list, and the cursor is
     * closed before the lock is released.
     */
    private ArrayList<Msg> getMessages(Query select_query, SqlDb database){
        ArrayList<Msg> msgs_list = new ArrayList<Msg>();

        synchronized(database.getLock()) {
            //Execute the select query
            Cursor c = select_query.executeQuery(database);
            if (c != null) {
                for (boolean valid_row = c.moveToFirst(); valid_row; valid_row = c.moveToNext()) {
                    if (c.getColumnIndex("mms_code") < 0) {
                        msgs_list.add(new SMS(c));
                    } else {
                        msgs_list.add(new MMS(c));
                    }
                }
                c.close();
            }
        }
        return msgs_list;
    }

    /**
     * Builds DELETE FROM SMS WHERE _id NOT IN (SELECT _id FROM SMS ORDER BY _id DESC LIMIT n),
     * which keeps the n rows with the highest ids. When del_contacts is false both the outer
     * filter and the subquery are limited to person = -1, so the n newest non-contact rows survive
     * and contact rows are never touched. Example: n = 500 with 800 non-contact rows deletes the
     * 300 with the lowest ids. The count is appended as text, not bound as a parameter.
     */
    private void deleteOldSMSOverCount(CoreService service, int del_msgs, boolean del_contacts) {
        SqlDb smsdb = service.getSMSDB();

    	StringBuilder query_builder = new StringBuilder();
    	query_builder.append("DELETE FROM ")
        				.append("SMS")
        				.append(" WHERE ");
        //if we are not deleting contacts, then just leave their messages out.
        if (!del_contacts) {
            query_builder.append("person")
                        .append("=-1 AND ");
        }
        query_builder.append("_id NOT IN (")
        				.append("SELECT _id FROM ")
        				.append("SMS");
        if (!del_contacts) {
        	query_builder.append(" WHERE ")
        				.append("person")
        				.append("=-1");
        }
      	query_builder.append(" ORDER BY _id DESC LIMIT ")
      					.append(del_msgs)
      					.append(")");
        // lock the data and clean up the record
        synchronized(smsdb.getLock()) {
            smsdb.execSQL(query_builder.toString());
        }
    }

    /**
     * Selects the rows that deleteOldSMSOverCount with the same count and filter would remove:
     * those whose id is outside the del_msgs highest ids. Calling it first archives the rows the
     * delete then removes, provided nothing changes in between. The messages and their threads are
     * copied to the archive database, which is closed afterwards.
     */
    private void archiveOldSMSOverCount(CoreService service, int del_msgs, boolean del_contacts){
        SqlDb smsdb = service.getSMSDB();
        SqlDb archive_db = SQLFactory.getInstance().getArchiveSMSDb(service);

        Query select_query = new Query().select().from("SMS");

        if (!del_contacts)
        {
            select_query.where("person").equalTo(-1)
                        .and("_id");
        }
        else
        {
            select_query.where("_id");
        }

        select_query.not().in().opp().select("_id").from("SMS");
        if (!del_contacts){
        	select_query.where("person").equalTo(-1);
        }
        // add the order by and limit count to it, and end the query building process
        select_query.orderBy("_id DESC").limit(del_msgs).clp();

        //All the messages from the select are inserted into the archive databases
        ArrayList<Msg> sms_list = getMessages(select_query, smsdb);
        insertArchiveMsgs(sms_list, archive_db);
        //Insert the threads of those messages into the archive database.
        insertArchiveThreads(getThreadIds(sms_list, new HashSet<Long>()), smsdb, archive_db);
        archive_db.closeDb();
    }

    private static void processSMSDelete(BTService service,
                                        ArrayList<ThreadSms> sms_list,
                                        Set<String> white_list) {
        int cnt = sms_list.size();
        for (int i = 0; i < cnt; ++i) {
            if (white_list != null) {
                if (!white_list.contains(sms_list.get(i).getNumber())) {
                    //Delete the message
                    deleteSMS(service, sms_list.get(i).getId());
                }
            } else {
                deleteSMS(service, sms_list.get(i).getId());
            }

            if (i != 0 && i % 5 == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Deletes the SMS message for the given sms_id
     * @param sms_id The SMS id that will be deleted.
    */
    private static void deleteSMS(BTService service, Long sms_id) {
    	try {
    		service.getContentResolver().delete(
    				Uri.parse("content://sms/" + sms_id), null, null);
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * When true, the next account update also carries the profile and preference fields;
     * updateWPServer clears it once that packet is built.
     */
    private boolean prefsUpdate;

    /**
     * Time of the last account check, 0 until the first one; dispatchTimerEvent compares it with a
     * 12-hour gap.
     */
    private long lastAccountCheck = 0;

    public void setPrefsUpdate(boolean val) {
    	prefsUpdate = val;    
    }

    public boolean isPrefsUpdate() {
        return prefsUpdate;
    }

    /**
     * Fetches the full account record for this device and hands the reply to updateUserInfo before
     * running finished. A network error is retried once with the same encrypted bytes; after the
     * second error the user is told and finished still runs. When the current-user flag is false
     * nothing is posted and finished is not run.
     */
    public void pullUserInfo(final Runnable finished) {
        if (current_User) {
            String username = storage.getString("WordPressUserName");
            String password = storage.getString("WordPressUserKey");
            this.pullUserInfoWeb.Url("https://mobile.textservice.example/pull_data_secure");
            Log.e("pullUserInfo", "https://mobile.textservice.example/pull_data_secure");
            this.pullUserInfoWeb.addHeader("api_key", "YOUR_API_KEY");
            this.pullUserInfoWeb.addHeader("PostType", "JsonEncoded");
            JSONObject object = APIUtil.createUserPWDataObject(username, password);

            try {
                object.put("get_all_data", true);
                object.put("device_id", Util.getDeviceId(service));
            } catch (JSONException e) {
                Log.e("Exception", e.getMessage());
            }

            // A fresh AES key is made per request; the same key is set on the client and used to
            // encode the body, and the retry reuses those bytes.
            byte key[] = APIUtil.generateAESKey();
            this.pullUserInfoWeb.setAESKey(key);

            final byte data[] = EncUtil.getEncodedJSON(service, key, object);
            this.pullUserInfoWeb.PostBytes(data, new AltWeb.ResponseListener() {
                boolean retried;

                @Override
                public void Response(String response) {
                    updateUserInfo(response);
                    if (finished != null) {
                        finished.run();
                    }
                }

                @Override
                public void GotError(String error, String stack) {
                    if (retried) {
                        service.sendLabelText("Unable to pull user info from the server. Please try again later.");
                        if (finished!=null) {
                            finished.run();
                        }
                    } else {
                        retried = true;
                        pullUserInfoWeb.PostBytes(data, this, false);                        
                    }
                }
            }, false);
        }
    }

	/*
***********************************************************************
*** Texts Per Day General Functions
***********************************************************************
*/
    private void sendTextUpdate(boolean getUpdate) {
        // Reports only when at least one count is positive. The counts are copied into tmpCounts
        // so textCountWebReturn can subtract exactly what was sent. When the monthly limit is 0
        // and there are no free bonus texts, the counts go in the PaidRollOver fields with
        // LiveTexts and DebugTexts set to 0; otherwise the reverse. Example: limit 0, no free
        // bonus, 12 live and 3 debug gives PaidRollOverLiveTexts 12 and PaidRollOverDebugTexts 3.
        if (debugTextsSinceUpdate > 0 || textsSinceUpdate > 0) {
            tmpCounts[0] = textsSinceUpdate;
            tmpCounts[1] = debugTextsSinceUpdate;
            int liveTextCount = tmpCounts[0];

            final EncWeb web = new EncWeb(this.service);
            web.Url("https://mobile.textservice.example/updatecount_secure");
            web.SSL(true);
            web.addHeader("api_key", "YOUR_API_KEY");
            web.addHeader("PostType", "JsonEncoded");
            int textLimit = service.MonthlyLimit();
            // The plan name comes from the monthly limit, choosing the Credits variant when the
            // stored SubscriptionLevel contains "Credits".
            String plan = SBTConstants.getLevelName(textLimit,
                    this.storage.
                            getString("SubscriptionLevel", "").
                            contains("Credits"));
            JSONObject object;
            if (textLimit == 0 && this.service.getFreeBonusTexts() == 0) {
                object =
                        new UpdateTextCounts(plan, 0, 0, tmpCounts[0], tmpCounts[1]).
                                getJSONObject();
            } else {
                object =
                        new UpdateTextCounts(plan, tmpCounts[0], tmpCounts[1], 0, 0).
                                getJSONObject();
            }

            byte key[] = APIUtil.generateAESKey();
            web.setAESKey(key);
            final byte data[] = EncUtil.getEncodedJSON(service, key, object);

            // With a null object nothing is posted and the counts stay for the next tick.
            if (object != null) {
                web.PostBytes(data, new AltWeb.ResponseListener() {
                    boolean retried;

                    @Override
                    public void Response(String response) {
                        textCountWebReturn(response);
                    }

                    @Override
                    public void GotError(String error, final String stack) {
                        // One retry with the same bytes; after a second error only a message is
                        // shown and the counts wait for the next tick's report.
                        if (retried) {
                            UpdateHandler.this.service.
                                    sendLabelText("Unable to reach server for text count update. Will retry later.");
                        }
                        else{
                            retried=true;
                            web.PostBytes(data, this, false);
                        }
                    }
                }, false);
            } else {
                this.service.sendLabelText("Unable to create JSON object to update text counts with the server. Will retry later.");
            }
        }
    }

	/**
	 * Holds one report's plan and counts and turns them into the request body; sendTextUpdate
	 * fills either the live pair or the rollover pair and passes zeros for the other.
	 */
	private class UpdateTextCounts {
        private String plan;
		private int liveTexts;
		private int debugTexts;
        private int paidRollOverTexts;
        private int paidRollOverDebugTexts;

        public UpdateTextCounts(String plan,
                                int liveTexts,
                                int debugTexts,
                                int paidRollOverTexts,
                                int paidRollOverDebugTexts) {
            this.plan = plan;
            this.liveTexts = liveTexts;
            this.debugTexts = debugTexts;
            this.paidRollOverTexts = paidRollOverTexts;
            this.paidRollOverDebugTexts = paidRollOverDebugTexts;
        }
        /**
         * Returns null rather than a partial object when any put fails.
         */
        public JSONObject getJSONObject() {
            JSONObject result = null;
            try {
                result = new JSONObject();
                result.put("LiveTexts", this.liveTexts);
                result.put("DebugTexts", this.debugTexts);
                result.put("membership_level", this.plan);
                result.put("PaidRollOverLiveTexts", this.paidRollOverTexts);
                result.put("PaidRollOverDebugTexts", this.paidRollOverDebugTexts);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return result;
        }
	}

    public static final int INFO_LEVEL=0;
    public static final int INFO_SUB_DATE=1; //unix timestamp
    public static final int INFO_FNAME=3;
    public static final int INFO_LNAME=4;
    public static final int INFO_COMP_NAME=5;
    public static final int INFO_PHONE=6;
    public static final int INFO_ADDRESS=7;
    public static final int INFO_CITY=8;
    public static final int INFO_STATE=9;
    public static final int INFO_ZIP=10;
    public static final int INFO_COUNTRY=11;
    public static final int INFO_GENDER=12;
    public static final int INFO_REFERRER=13;
    public static final int INFO_SUB_ID=14;
    public static final int INFO_EMAIL=15;
    public static final int INFO_COMP_DESC=16;
    public static final int INFO_IND=17;
    public static final int INFO_NUM_CLIENTS=18;
    public static final int INFO_COMP_PHONE=19;
    public static final int INFO_HOURS_OF_OP=20;
    public static final int INFO_USERNAME=21;

    /**
     * Only a reply containing the completion line changes state; an invalid-key reply is logged
     * and any other reply is ignored, leaving the counts for the next tick. On success the sent
     * amounts are subtracted and floored at 0: 40 reported while 3 more were sent leaves 43 - 40 =
     * 3. The reply's second line is then read as the latest version code, and a higher value than
     * the installed one offers the user an update.
     */
    private void textCountWebReturn(String s) {
        if (s.contains("Error: Invalid Api key")) {
            Log.e("UpdateHandler", "Update count web service reports invalid key!");
        } else if (s.contains("Count update completed successfully.\n")) {
            // the counts were recorded on the server, so remove them from the local counts
            if (tmpCounts.length > 1) {


                textsSinceUpdate -= tmpCounts[0];
                debugTextsSinceUpdate -= tmpCounts[1];
                // The decrease methods can push a count below zero, so both counts are floored
                // before they are saved.
                if (textsSinceUpdate < 0)
                    textsSinceUpdate = 0;
                if (debugTextsSinceUpdate < 0)
                    debugTextsSinceUpdate = 0;
                tmpCounts[0] = 0;
                tmpCounts[1] = 0;
                saveCounts();


                // the second line holds the latest version code
                String[] sss = s.split("\n");
                if (sss.length > 1) {
                    String strVersionCode = sss[1];

                    // -1 marks an unreadable version line; any exception from Convert.toInt is
                    // swallowed and leaves it at -1.
                    int CurrentVersionCode = -1;
                    try {
                        CurrentVersionCode = Convert.toInt(strVersionCode);
                    } catch (Exception ex) {
                    }

                    if (CurrentVersionCode != -1) {
                        int versionCode = -1;
                        try {
                            PackageManager pm = service.getPackageManager();
                            versionCode = pm.getPackageInfo(service.getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        // Both codes must be known and the installed one strictly lower, e.g.
                        // installed 41 with a reply of 42 shows the offer, 42 with 42 does not.
                        if (versionCode != -1)
                            if (versionCode < CurrentVersionCode)
                                showUpdateNotification();
                    }
                }
            }
            else {
                sendTextUpdate(true);
            }

        }
    }

    /**
     * Takes a backup to external storage before telling the user, then shows a status-bar
     * notification when no form is on screen, or a Yes/No dialog on the visible form otherwise.
     * Yes starts a VIEW intent for the listing URI; No just closes the dialog.
     */
    private void showUpdateNotification() {
        checkBackupFiles();
        service.AutobackupToSDCard(this.storage.getBackupPath(), true);
        boolean showUnder = false;
        final BTForm curForm = BTForm.getActiveForm();
        if (curForm != null) {
            showUnder = curForm.isShowing();
        }

        if (!showUnder) {
            BizNote biz = new BizNote(this.service);
            biz.setDataUri(Uri.parse("market://details?id=com.melvevo.telrara2"));
            biz.setNotificationFlag(16);
            biz.ShowStatusBarNotification(R.drawable.ic_launcher, 66, "Upgrade Available", "An update is available for download.", "Update available.");
        } else {
            final BizDialog.Builder updateAvail = new BizDialog.Builder(curForm);
            updateAvail.setTitle("Update available");
            updateAvail.setMessage("A newer version of the app is available. Would you like to update now?");
            updateAvail.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent viewIntent =
                            new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.melvevo.telrara2"));
                    curForm.startActivity(viewIntent);
                }
            });
            updateAvail.setNegativeButton("No", null);
            // The dialog is queued through the form's post rather than shown from the calling
            // thread.
            curForm.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateAvail.show();
                        }
                    });
        }
    }

    /**
     * Handles replies to account update posts. A reply containing Update successful or
     * membership_level counts as success. Otherwise the packet is rebuilt and resent after a
     * one-second pause on a worker thread, up to MAX_RESEND_TRIES times: failures one and two
     * resend, the third resets resends to 0 and stops. A network error on a resend gets one more
     * try of the same bytes and then only a message.
     */
    private void updateAcctWeb(String str, final Update old) {
        if (str.contains("Update successful") || str.contains("membership_level")) {
            // break out of this, we're good
        } else {
            if (resends >= MAX_RESEND_TRIES) {
                // quit, don't keep banging it
                resends = 0;
                return;
            }

            resends ++;
            ThreadTimer.runOneTimeThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        // unable to sleep
                    }
                    // The packet is rebuilt from current storage instead of reused, so values
                    // stored since the first attempt are included and prefsUpdate is read again at
                    // this point; the counts come from the same old snapshot.
                    JSONObject obj = createUpdatePacket(storage, old, service, prefsUpdate);
                    byte key[] = APIUtil.generateAESKey();
                    // update
                    updateAcctWeb.setAESKey(key);
                    final byte data[] =  EncUtil.getEncodedJSON(service, key, obj);

                    updateAcctWeb.PostBytes(data, new AltWeb.ResponseListener() {
                        boolean retried;

                        @Override
                        public void Response(String response) {
                            updateAcctWeb(response, old);
                        }

                        @Override
                        public void GotError(String error, String stack) {
                            if (!retried) {
                                retried = true;
                                updateAcctWeb.PostBytes(data, this, false);
                            } else {
                                // send error to log
                                service.
                                        sendLabelText("Unable to reach WP server to update account status. Will try again later. Error: " + error + "  Stack: " + stack);
                            }
                        }
                    }, false);
                }
            });
        }
    }

    /**
     * True when the last sent update had a count or date (not -1) that differs from the server's
     * reply. A null update, or fields left at -1, never ask for a resend. Example: sent count 120
     * and server 118 gives true; a sent count of -1 leaves only the date to compare.
     */
    private static boolean updateNeedsResend(Update old, long count, long date) {
        boolean result = false;
        if (old != null) {
            if (old.count != -1 && old.count != count)
                return true;
            if (old.date != -1 && old.date != date)
                return true;
        }

        return result;
    }

    /**
     * Marks the bad login globally, then shows a status-bar notification that opens HomeScreen
     * when outside sleep mode; during sleep mode only the service's notification text is changed.
     */
    private void sendIncorrectLoginDetailsNotification() {
        SBTConstants.CUR_BAD_LOGIN = true;
        if (!isInSleepMode()) {
            BizNote biz = new BizNote(this.service);
            biz.setClassToOpen(HomeScreen.class, false);
            biz.setNotificationFlag(24);
            biz.ShowStatusBarNotification(
                    R.drawable.ic_launcher_error,
                    5727, "Attention Needed",
                    "Your account credentials are out of date.", "Account info out of date.");
        } else {
            this.service.updateNotificationText("Account Credentials Need Updating");
        }
    }

    /**
     * Broadcast for an active form to react to. The IncorrectPassword extra is added only when
     * true, so a username failure reaches receivers with the extra absent.
     */
    private void sendIncorrectLoginDetailsBroadcast(boolean pass) {
        Intent intent = new Intent("com.melvevo.telrara.bad_login");
        if (pass) {
            intent.putExtra("IncorrectPassword",pass);
        }
        this.service.sendBroadcast(intent);
    }

    private String getString(int resId) {
        return this.service.getString(resId);
    }

    /**
     * Static counterpart of getString for createUpdatePacket, which has no instance to call.
     */
    private static String getKey(CoreService service, int resId) {
        return service.getString(resId);
    }
    
    /**
     * Set by googleUpdate and cleared again by checkLevel.
     */
    private boolean googleCheck;
    private int googleLimit;

    /**
     * Derives the new monthly limit from the level name, except that for a level not containing
     * "Manual_" a non-zero limit kept in storage replaces it. When the limit changes, a lower new
     * limit sends a downgrade notice, the service limit is set, and the change is logged with -127
     * shown as unlimited. Example: current 5000, level maps to 1000, no stored limit: downgrade
     * notice, limit set to 1000. updateWPServer(null) runs afterwards either way and posts only
     * when prefsUpdate is set.
     */
    private void checkLevel(String currentSubscriptionLevel) {
        String currentTextLimit = String.
                valueOf(this.service.MonthlyLimit());
        String newTextLimit =
                String.valueOf(Util.
                        getLimit(currentSubscriptionLevel));
        // The manual flag is kept both in the static constant and in storage under
        // WPControlledUserLevel.
        SBTConstants.MANUAL_LEVEL =
                currentSubscriptionLevel.
                        contains("Manual_");

        this.storage.StoreBoolean(
                "WPControlledUserLevel",
                SBTConstants.MANUAL_LEVEL);

        if (googleCheck) {
            googleCheck = false;
        }

        googleLimit = this.storage.getInt("GoogleLimit");
        if (!SBTConstants.MANUAL_LEVEL
                && googleLimit != 0) {  // no zero limits
            if (!newTextLimit.equals(String.valueOf(googleLimit))) {
                // changed? then update it
                newTextLimit = String.valueOf(googleLimit);
            }
        }
        
        // Limits are compared as decimal strings, so the update runs only when the two forms
        // differ.
        if (!currentTextLimit.equals(newTextLimit)) {
            int curLimitInt = Convert.toInt(currentTextLimit);
            int newLimitInt = Convert.toInt(newTextLimit);
            if (curLimitInt > newLimitInt) {
                sendDowngradeText(curLimitInt,newLimitInt);
            }
            this.service.MonthlyLimit(Convert.toInt(newTextLimit));
            String tmpUnlimited = String.valueOf(-127);
            if (newTextLimit.equals(tmpUnlimited)) {
                newTextLimit = "unlimited";
            }
            if (currentTextLimit.equals(tmpUnlimited)) {
                currentTextLimit = "unlimited";
            }

            if (SBTConstants.MANUAL_LEVEL) {
                service.
                        manualLog("Monthly text limit updated to match records on master BT server. \nOld Text Limit: "+currentTextLimit+"\nNew Text Limit: "+newTextLimit+"\n\n");
            }
            else {
                service.
                        manualLog("Monthly text limit updated to match records on Google's servers. \nOld Text Limit: "+currentTextLimit+"\nNew Text Limit: "+newTextLimit+"\n\n");
            }
        }
        
            updateWPServer(null);
    }

    /**
     * Gathers the stored name, phone and email plus the old and new level names and hands them to
     * LicenseService through a service intent; nothing is sent from this method itself.
     */
    private void sendDowngradeText(int curLimitInt, int newLimitInt) {
        String user_name =this.storage.getString("FirstName")+" "+
                this.storage.getString("LastName");
        String user_phone =this.storage.getString(this.getString(R.string.key_cell_phone));
        String user_email=this.storage.getString("WordPressUserEmail");
        int prior_level_value =curLimitInt;
        int level_value =newLimitInt;
        String prior_level;
        String level;
        // translate the level names based on what version this data came from
        if (SBTConstants.MANUAL_LEVEL) {
            prior_level = SBTConstants.getLevelName(prior_level_value,
                    this.storage.getString("SubscriptionLevel", "").contains("Credits"));
            level = SBTConstants.getLevelName(level_value, this.storage.getString("SubscriptionLevel", "").contains("Credits"));
        }
        else {
            prior_level = SBTConstants.getManualLevelName(prior_level_value);
            level = SBTConstants.getManualLevelName(level_value);
        }

        // queue it off to LicenseService to process
        Intent msgIntent = new Intent(service, LicenseService.class);
        msgIntent.putExtra("FullName", user_name);
        msgIntent.putExtra("PhoneNumber", user_phone);
        msgIntent.putExtra("Email", user_email);
        msgIntent.putExtra("PriorLevel", prior_level);
        msgIntent.putExtra("NewLevel", level);

        this.service.startService(msgIntent);

    }

    /**
     * On a worker thread, first empties and removes the tmp folder beside the main database. Then,
     * once ten or more rotated status logs exist in BelviVan on external storage, zips them into
     * BelviVan/StatusLog followed by month, day and year and deletes the originals only if zipping
     * succeeded. Calendar.MONTH is zero-based, hence the increment; the parts are joined without
     * separators or padding.
     */
    public void checkLogFiles() {
    	/*
    	 * Deletes the temporary working directory
    	 * and zips up old status logs.
    	 */
        ThreadTimer.runOneTimeThread(new Runnable() {

            @Override
            public void run() {
                String path = service.getMainDb().getDBPath();
                File f = new File(path);
                f = new File(f.getParentFile(), "tmp");
                if (f.exists() && f.isDirectory()) {
                    File[] fls = f.listFiles();
                    for(File fl : fls) {
                        fl.delete();
                    }
                    f.delete();
                }

                File file = new File(Environment.getExternalStorageDirectory(), "BelviVan");
                if (file.exists()) {
                    // Fewer than ten rotated logs are left as they are.
                    String[] toBeZipped = getLogFiles(file);
                    if (toBeZipped.length >= 10) {
                        Calendar cal = Calendar.getInstance();
                        int date = cal.get(Calendar.DATE);
                        int month = cal.get(Calendar.MONTH);
                        month ++;
                        int year = cal.get(Calendar.YEAR);

                        String dName = "BelviVan/StatusLog" + month + date + year + ".zip";

                        file = new File(Environment.getExternalStorageDirectory(), dName);
                        if (Zip.ZipFiles(toBeZipped, file.getAbsolutePath())) {
                            service.
                                    sendLabelText("Maintenance: Old status logs zipped to " + file.getAbsolutePath() + "\n\n");
                            deleteOldFiles(toBeZipped);
                        } else {
                            service.
                                    sendLabelText("Maintenance: WARNING! Failed to zip up old status logs!\n\n");
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Takes absolute paths and skips any that no longer exist.
     */
    private static void deleteOldFiles(String[] files) {
    	for (String file : files) {
    		File f = new File(file);
    		if (f.exists()) {
    			f.delete();
    		}
    	}
    }
    
    /**
     * Collects files whose path contains BelviVan/StatusLog but is not the live StatusLog.txt, and
     * returns their absolute paths; a missing folder gives an empty array.
     */
    private static String[] getLogFiles(File file) {
    	ArrayList<File> logFiles = new ArrayList<File>();
    	if (file.exists()) {
    		File[] files = file.listFiles();
    		for (File f : files) {
    			if (!f.getAbsolutePath().contains("BelviVan/StatusLog.txt") && f.getAbsolutePath().contains("BelviVan/StatusLog")) {    				
    				logFiles.add(f);
    			}
    		}
    	}
    	
        String[] files = new String[logFiles.size()];
        for (int j = 0; j < logFiles.size(); j++) {
        	files[j] =  logFiles.get(j).getAbsolutePath();
        }
        return files;
    }

    /*
    ***********************************************************************
    *** Data Checking
    ***********************************************************************
    */
    
    /**
	  * This method just goes through all the customer counts and updates them for the Main Cust. Counts
	  */
	 private void checkCounts() {
		 // Indexes 0, 1 and 2 hold the sizes of the New Contacts, Second Response and Third
		 // Response reply groups, in that order, as passed to setMainCustCounts.
		 long[] mainCounters = new long[3];
		 ReplyUtil rutil = ReplyUtil.getInstance();
		 mainCounters[0] =
		    		rutil.getAutoReplyGroupSize(service.getMainDb(), "New Contacts");
		 mainCounters[1] =
		    		rutil.getAutoReplyGroupSize(service.getMainDb(), "Second Response");
		 mainCounters[2] =
		    		rutil.getAutoReplyGroupSize(service.getMainDb(), "Third Response");
		   		   
		 service.setMainCustCounts(mainCounters);
		 // Marks this sleep window's maintenance as done; dispatchTimerEvent clears it once a tick
		 // falls outside sleep mode.
		 updated=true;
	}
    /**
     * Set by the Stop button and read and cleared by checkForDuplicates; static, so all instances
     * share it.
     */
    private static boolean stopChecking;
	/**
	 * Optionally retitles the given progress dialog and adds a Stop button, then deletes
	 * duplicates under the main database lock. Returns whether Stop was pressed during the call
	 * and resets the flag. The removal is a single SQL statement, so Stop cannot interrupt it; it
	 * only changes the return value. An OutOfMemoryError is reported and returns early without
	 * logging a count.
	 */
	public boolean checkForDuplicates(final BizProgressDialog progress) {
		if (progress != null) {
            // show the progress bar on the current form.
			service.post(new Runnable() {
    			@Override
    			public void run() {
    				progress.setMessage("Checking for duplicates...\nThis can take a long time with a large database of contacts.");
                    progress.setPositiveButton("Stop", new DialogInterface.OnClickListener() {								
                        @Override
                        public void onClick(DialogInterface dialog, int which) {				
                            stopChecking = true;
                        }
                    });
    			}
    		});
		}
		
		int duplicatesRemoved;
		// Held for the whole delete, so other users of the main database wait until it finishes.
		synchronized(service.getMainDb().getLock()) {
            try {
	            duplicatesRemoved = removeDuplicates(service.getMainDb(), service);
            } catch(OutOfMemoryError error) {
            	service.sendLabelText("[Update Handler] Out of Memory exception when checking for duplicates. Please inform the devs.");
            	boolean stopped = stopChecking;
            	stopChecking = false;
            	return stopped;
            }
            
		}
		service.manualLog(duplicatesRemoved + " contacts removed from the database as they were duplicates.\n\n");
		boolean stopped = stopChecking;
        stopChecking = false;
        return stopped;

	}
    
    /**
     * Deletes contacts with a duplicated phone number, keeping the oldest one.
     * @param db
     * @return the number of removed contacts
     */
	private static int removeDuplicates(SqlDb db, CoreService service) {
        running = true;
        CoreService.bigOperation = true;
        int affected = 0;

        try {
            // The subquery keeps the smallest _id for each Phone_Number: ids 4, 9 and 12 sharing
            // one number keep 4 and delete 9 and 12. The finally block clears both flags even if
            // the delete throws.
            affected =
                    db.delete("Contacts", "_id not in (select min (_id) from Contacts group by Phone_Number)", null);
        } finally {
            CoreService.bigOperation = false;
            running = false;
        }
        return affected;
    }
				
/*
***********************************************************************
*** Accounts/ Web Account Related Updates
***********************************************************************
*/

	/**
	 * Checks the account status with the web server.
	 */
	 private void checkAccount() {
        String wpUsername = this.storage.getString("WordPressUserName");
        String wpUserKey = this.storage.getString("WordPressUserKey");

		 // The client is reused, so its headers are cleared before being set again. Replies go to
		 // checkAcctWeb, and a network error is retried once with the same bytes.
		 this.checkAcctWeb.Url("https://mobile.textservice.example/pull_data_secure");
		 this.checkAcctWeb.clearHeaders();

		 this.checkAcctWeb.addHeader("api_key", "YOUR_API_KEY");
		 this.checkAcctWeb.addHeader("PostType", "JsonEncoded");
			
		 JSONObject obj =
				 APIUtil.createUserPWDataObject(wpUsername, wpUserKey);
        try {
            // The stored email goes with the credentials; a put failure only drops it from the
            // body.
            obj.put("email", this.storage.getString("WordPressUserEmail"));
        } catch (JSONException e) {
        	
        }
        byte key[] = APIUtil.generateAESKey();
        this.checkAcctWeb.setAESKey(key);
        final byte[] data = EncUtil.getEncodedJSON(service, key, obj);

        this.checkAcctWeb.PostBytes(data, new AltWeb.ResponseListener() {
            boolean retried;
            
             @Override
             public void Response(String str) {
                 checkAcctWeb(str);
             }

             @Override
             public void GotError(String error, String stack) {
                 // try again
                 if (!retried) {
                     retried = true;
                     checkAcctWeb.PostBytes(data, this, false);
                 } else {
                     // send error to log
                     service.sendLabelText("Unable to reach EQ server to check account status. Will retry later.");
                 }
             }
         }, false);
	}

	/**
	 * Hourly gives 3,600,000 ms, Daily 86,400,000 ms and Monthly 2,592,000,000 ms (30 days); any
	 * other value gives -1, which turns off timed backups.
	 */
	private static long getBackupAmount(String freq) {
		if (freq.equals("Hourly")) {
			return 3600000L;
		}
		if (freq.equals("Daily")) {
			return 86400000L;
		}
		if (freq.equals("Monthly")) {
			return 2592000000L;
		}
		return -1L;
	}

	/**
	 * Runs the account check on a new thread at once and restarts the 12-hour clock, whatever the
	 * current-user flag says.
	 */
	public void manualAccountCheck() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				checkAccount();
				lastAccountCheck = currentTime;
			}
		}).start();
	}
	
    /**
     * Applies a pull reply to local storage. A disabled-account reply shows a dialog whose Ok
     * sends the user to the home screen and exits the process; bad credentials only log a message.
     * Otherwise each profile field is stored only when present and different, the membership block
     * sets the plan, device list and limit and merges text counts, and extra_info overwrites the
     * synced preferences. PushPreferences is called once after all stores.
     */
    private void updateUserInfo(String str) {
    	if (str.contains("Error: Your account was disabled, please contact us for helping!")) {
    		final String response = str;
    		service.post(new Runnable() {
    			@Override
    			public void run() {
    				BizNote biz = new BizNote(BTForm.getActiveForm());
                    biz.ShowDialog(
                            response, "Error!", new BizNote.NoteButtonListener() {
                        @Override
                        public void buttonClicked(String buttonDesc) {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.startActivity(i);
                            System.exit(0);
                        }
                    }, new String[] { "Ok" });
    			}
    		});
    		return;
    	} else if (str.contains("Error: Incorrect password.") || str.contains("Error: Username not found.")) {
            service.sendLabelText("Unable to pull down user info from server. Try again later by verifying your account.");
            return;
        }


        try {
            JSONObject obj = new JSONObject(str);

            String str_first_name =
                    APIUtil.getJSONString(obj, "first_name");
            if (str_first_name != null && !this.storage.getString("FirstName").equals(str_first_name)) {
                this.storage.StoreString("FirstName", str_first_name);
            }

            String stLastName = APIUtil.getJSONString(obj, "last_name");
            if (stLastName != null && !this.storage.getString("LastName").equals(stLastName)) {
                this.storage.StoreString("LastName", stLastName);
            }

            String str_business_name =
                    APIUtil.getJSONString(obj, "business_name");
            if (str_business_name != null && !this.storage.getString(this.getString(R.string.key_bus_name)).equals(str_business_name)) {
                this.storage.StoreString(this.getString(R.string.key_bus_name), str_business_name);
            }

            String str_phone_number =
                    APIUtil.getJSONString(obj, "phone");
            // An empty phone from the server never replaces the stored one.
            if (str_phone_number != null) {
                String stored_phone = this.storage.getString(this.getString(R.string.key_cell_phone));
                if (!Util.isEmpty(str_phone_number)) {
                    if (!stored_phone.equals(str_phone_number)) {
                        this.storage.StoreString(this.getString(R.string.key_cell_phone), str_phone_number);
                    }
                }
            }

            String str_email =
                    APIUtil.getJSONString(obj, "email");
            if (str_email != null && !this.storage.getString("WordPressUserEmail").equals(str_email)) {
                this.storage.StoreString("WordPressUserEmail", str_email);
            }

            String str_address_1 =
                APIUtil.getJSONString(obj, "address_1");
            if (str_address_1 != null && !this.storage.getString(this.getString(R.string.key_bus_add1)).equals(str_address_1)) {
                this.storage.StoreString(this.getString(R.string.key_bus_add1), str_address_1);
            }

            String str_address_2 =
                    APIUtil.getJSONString(obj, "address_2");
            if (str_address_2 != null && !this.storage.getString(this.getString(R.string.key_bus_add2)).equals(str_address_2)) {
                this.storage.StoreString(this.getString(R.string.key_bus_add2), str_address_2);
            }

            String str_city =
                    APIUtil.getJSONString(obj, "city");
            if (str_city != null && !this.storage.getString(this.getString(R.string.key_bus_city)).equals(str_city)) {
                this.storage.StoreString(this.getString(R.string.key_bus_city), str_city);
            }

            String str_state =
                    APIUtil.getJSONString(obj, "state");
            if (str_state != null && !this.storage.getString(this.getString(R.string.key_bus_state)).equals(str_state)) {
                this.storage.StoreString(this.getString(R.string.key_bus_state), str_state);
            }

            String str_zipcode =
                    APIUtil.getJSONString(obj, "zipcode");
            if (str_zipcode != null && !this.storage.getString(this.getString(R.string.key_bus_zip)).equals(str_zipcode)) {
                this.storage.StoreString(this.getString(R.string.key_bus_zip), str_zipcode);
            }

            String str_business_desc =
                    APIUtil.getJSONString(obj, "business_description");
            if (str_business_desc != null && !this.storage.getString(this.getString(R.string.key_ind_desc)).equals(str_business_desc)) {
                this.storage.StoreString(this.getString(R.string.key_ind_desc), str_business_desc);
            }

            String str_industry =
                    APIUtil.getJSONString(obj, "industry");
            if (str_industry != null && !this.storage.getString(this.getString(R.string.key_ind_indstry)).equals(str_industry)) {
                this.storage.StoreString(this.getString(R.string.key_ind_indstry), str_industry);
            }
            // need additional handling if this was null
            if (Util.isEmpty(str_industry)) {
                // can't say we're a business if we haven't told the server what kind of business
                this.storage.StoreBoolean("IsBusinessUser", false);
            }

            String str_clients =
                    APIUtil.getJSONString(obj, "clients");
            if (str_clients != null && !this.storage.getString(this.getString(R.string.key_ind_clients)).equals(str_clients)) {
                this.storage.StoreString(this.getString(R.string.key_ind_clients), str_clients);
            }

            String str_business_phone =
                    APIUtil.getJSONString(obj, "business_phone");
            if (str_business_phone != null && !this.storage.getString(this.getString(R.string.key_bus_phone)).equals(str_business_phone)) {
                this.storage.StoreString(this.getString(R.string.key_bus_phone), str_business_phone);

            }

            String str_hours =
                    APIUtil.getJSONString(obj, "hours");
            if (str_hours != null && !this.storage.getString(this.getString(R.string.key_ind_hours)).equals(str_hours)) {
                this.storage.StoreString(this.getString(R.string.key_ind_hours), str_hours);
            }

            String apiValue = APIUtil.getJSONString(
                    obj,
                    "api_key");
            if (apiValue != null
                    && !this.storage.getString(this.getString(R.string.key_api_key)).equals(apiValue)) {
                this.storage.
                        StoreString(this.getString(R.string.key_api_key), apiValue);
            }

            // update local twilio data here:
            String sid = APIUtil.getJSONString(obj, "twilio_sid");
            // The sid, auth and caller id phone options follow the same present-and-different rule
            // as the profile fields.
            if (sid != null && !this.storage.getString(this.getString(R.string.key_phone_opts_twilio_sid)).equals(sid)) {
                this.storage.StoreString(this.getString(R.string.key_phone_opts_twilio_sid), sid);
            }

            String auth = APIUtil.getJSONString(obj, "twilio_auth");
            if (auth != null && !this.storage.getString(this.getString(R.string.key_phone_opts_twilio_auth)).equals(auth)) {
                this.storage.StoreString(this.getString(R.string.key_phone_opts_twilio_auth), auth);
            }

            String cid = APIUtil.getJSONString(obj, "twilio_caller_id");
            if (cid != null && !this.storage.getString(this.getString(R.string.key_phone_opts_twilio_callerid)).equals(cid)) {
                this.storage.StoreString(this.getString(R.string.key_phone_opts_twilio_callerid), cid);
            }

            // SIM user
            String str_sim_level = APIUtil.getJSONString(obj, "sim_membership_level");
            // Known sim levels set the local sim limit: Unlimited gives 20000 and Free 1000; other
            // names are stored but leave the limit as it was.
            if (str_sim_level != null) {
                this.storage.StoreString("sim_membership_level", str_sim_level);
                if (str_sim_level.equals("Unlimited")) {
                    this.storage.StoreInt("JSimTextLimit", 20000);
                }
                else if (str_sim_level.equals("Free")) {
                    this.storage.StoreInt("JSimTextLimit", 1000);
                }
            }

            String level = APIUtil.getJSONString(obj, "membership_level");
            if (level != null) {
                if (!level.equals("Free")) {// keep plan so we can recover the license
                    this.storage.StoreString("level_plan", level);// membership plan level which set on the server
                }
                String deviceList = "";
                try { // Get the list of device
                    // Devices is read raw; when it is missing the exception is printed and an
                    // empty list is stored.
                    deviceList = obj.getString("Devices");
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.storage.StoreString("deviceList", deviceList);// devices list
                this.storage.StoreString("SubscriptionLevel", level);
                // The limit is stored before checkLevel runs, and checkLevel compares the level's
                // limit with the service's current limit rather than this stored value.
                int mon_limit = Util.getLimit(level);
                this.storage.StoreInt("TextLimit", mon_limit);
                checkLevel(level);
                SBTConstants.NO_LOGIN = false;
                String referrerId = APIUtil.getJSONString(obj, "referrer_id");
                if (!Util.isEmpty(referrerId)) {
                    AffiliateUtil.getInstance().storeRefId(this.service, referrerId);
                }

                Long datet = APIUtil.getJSONLong(obj, "rollover_time");
                Long t_sent_text = APIUtil.getJSONLong(obj, "monthly_texts");
                Long t_sent_scrub = APIUtil.getJSONLong(obj, "monthly_scrubs");
                Long t_sent_total = APIUtil.getJSONLong(obj, "total_texts");
                Long b_texts = APIUtil.getJSONLong(obj, "bonus_texts");
                Long f_bonus = APIUtil.getJSONLong(obj, "free_bonus_texts");
                Long b_totals = APIUtil.getJSONLong(obj, "total_bonus_texts");
                if (b_texts == null) {
                    b_texts = 0L;
                }
                if (b_totals == null) {
                    b_totals = 0L;
                }
                if (f_bonus == null) {
                    f_bonus = 0L;
                }
                // check to see if we need a new bonus (rollover time has changed or month is over)
                if (datet != null && (t_sent_text != null || t_sent_scrub!=null)) {
                    checkTextCount(
                            datet,
                            t_sent_text,
                            t_sent_total,
                            b_texts,
                            b_totals,
                            f_bonus,
                            t_sent_scrub);
                }
            }
            String referrerId = APIUtil.getJSONString(obj, "referrer_id");
            if (!Util.isEmpty(referrerId)) {
                AffiliateUtil.getInstance().storeRefId(this.service,referrerId);
            }

            String extra_info = APIUtil.getJSONString(obj, "extra_info");            
                        
            // extra_info is a JSON string carrying the same preference keys that
            // createUpdatePacket sends, so preferences pushed from one device come back on a pull.
            // A failure inside this block is printed and the stores already made remain.
            if (!Util.isEmpty(extra_info)) {         
            	try {            		
            		JSONObject extra_info_json = new JSONObject(obj.getString("extra_info"));
            		this.storage.StoreString(this.getString(R.string.key_sleep_begin), APIUtil.getJSONString(extra_info_json, "sleep_begin"));
                    this.storage.StoreString(this.getString(R.string.key_sleep_end), APIUtil.getJSONString(extra_info_json, "sleep_end"));

                    this.storage.StoreString(this.getString(R.string.key_callback_in_url), APIUtil.getJSONString(extra_info_json, "callback_in_url"));
                    this.storage.StoreString(this.getString(R.string.key_callback_out_url), APIUtil.getJSONString(extra_info_json, "callback_out_url"));

                    this.storage.StoreString(this.getString(R.string.key_global_accuracy), APIUtil.getJSONString(extra_info_json, "global_accuracy"));
                    this.storage.StoreString(this.getString(R.string.key_backup_freq), APIUtil.getJSONString(extra_info_json, "backup_freq"));

                    this.storage.StoreString(this.getString(R.string.key_delete_days), APIUtil.getJSONString(extra_info_json, "delete_days"));
                    this.storage.StoreString(this.getString(R.string.key_delete_msgs), APIUtil.getJSONString(extra_info_json, "delete_msgs"));

                    this.storage.StoreBoolean(this.getString(R.string.key_bootup), APIUtil.getJSONBoolean(extra_info_json, "bootup"));
                    this.storage.StoreBoolean(this.getString(R.string.key_add_plussign), APIUtil.getJSONBoolean(extra_info_json, "add_plussign"));
                    this.storage.StoreBoolean(this.getString(R.string.key_force_one), APIUtil.getJSONBoolean(extra_info_json, "force_one"));
                    this.storage.StoreBoolean(this.getString(R.string.key_maint_optins), APIUtil.getJSONBoolean(extra_info_json, "maint_optins"));
                    this.storage.StoreBoolean(this.getString(R.string.key_maint_optouts), APIUtil.getJSONBoolean(extra_info_json, "maint_optouts"));
                    this.storage.StoreBoolean(this.getString(R.string.key_harvest_mode), APIUtil.getJSONBoolean(extra_info_json, "harvest_mode"));
                    this.storage.StoreBoolean(this.getString(R.string.key_batt_saver), APIUtil.getJSONBoolean(extra_info_json, "batt_saver"));

                    this.storage.StoreBoolean(this.getString(R.string.key_delete_days_active), APIUtil.getJSONBoolean(extra_info_json, "delete_days_active"));
                    this.storage.StoreBoolean(this.getString(R.string.key_delete_msgs_active), APIUtil.getJSONBoolean(extra_info_json, "delete_msgs_active"));
                    this.storage.StoreBoolean(this.getString(R.string.key_delete_contacts), APIUtil.getJSONBoolean(extra_info_json, "delete_contacts"));

                    this.storage.StoreBoolean(this.getString(R.string.key_callback_in_active), APIUtil.getJSONBoolean(extra_info_json, "callback_in_active"));
                    this.storage.StoreBoolean(this.getString(R.string.key_callback_out_active), APIUtil.getJSONBoolean(extra_info_json, "callback_out_active"));
                    this.storage.StoreBoolean(this.getString(R.string.key_callback_in_post), APIUtil.getJSONBoolean(extra_info_json, "callback_in_post"));
                    this.storage.StoreBoolean(this.getString(R.string.key_callback_out_post), APIUtil.getJSONBoolean(extra_info_json, "callback_out_post"));

                    this.storage.StoreBoolean(this.getString(R.string.key_sleep_active), APIUtil.getJSONBoolean(extra_info_json, "sleep_active"));

            	} catch (Exception exx) {
            		exx.printStackTrace();
            	}
            }

            // Still runs when extra_info was missing or failed part way.
            this.storage.PushPreferences(this.service);
        } catch (JSONException e) {
            // invalid json object, tell the user
            service.sendLabelText("Unable to pull down user info from server. Try again later by verifying your account.");
        }
    }

    /**
     * Handles the periodic account check reply. On an incorrect-password reply, and only when
     * triedOldPw is false and the device reports its own line number, the login is tried again
     * with that stripped number as the key and the reply goes to checkOldPwWeb. Otherwise a
     * password or unknown-username reply counts as a failure; the third in a row sets NO_LOGIN and
     * alerts by broadcast if a form is active, or by notification if not. Any other reply resets
     * the counter and applies the level and counts.
     */
    private void checkAcctWeb(String str) {
    	boolean didFail = false;
    	boolean bPasswordError = false;
    	if (str.contains("Error: Incorrect password.")) {
    		if (!this.triedOldPw) {
    			String wpUsername = this.storage.getString("WordPressUserName");
                TelephonyManager tMgr =(TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
                String line1Number = tMgr.getLine1Number();
            	if (line1Number != null && !line1Number.equals("")) {
                    final String key = Util.stripNumber(line1Number);
            		this.checkAcctWeb.clearHeaders();
            		this.checkAcctWeb.addHeader("api_key", "YOUR_API_KEY");
            		this.checkAcctWeb.addHeader("PostType", "JsonEncoded");
            				    
            		JSONObject obj =
                            APIUtil.createUserPWDataObject(wpUsername, key);
                    byte aeskey[] = APIUtil.generateAESKey();
                    this.checkAcctWeb.setAESKey(aeskey);
                    final byte[] data = EncUtil.getEncodedJSON(service, aeskey, obj);
                    
            		this.checkAcctWeb.PostBytes(data, new AltWeb.ResponseListener() {
        				boolean retried;
						@Override
                        public void Response(String str) {
							checkOldPwWeb(str, key);
                        }

                        @Override
                        public void GotError(String error, String stack) {
                            if (!retried) {
                                retried = true;
                                checkAcctWeb.PostBytes(data, this, false);
                            }
                            else {
                                // send error to log
                                service.sendLabelText("Unable to reach BT server to check account status. Will retry later." );
                            }
                        }
                    }, false);
            		return;
            	}
            }
    		didFail = true;
    		bPasswordError = true;
    	}
    	
    	if (str.contains("Error: Username not found.")) {
    		didFail = true;
    	}
    	
    	if (didFail) {
    		this.badLoginAttempts++;
            // badLoginAttempts goes 1, 2, 3; only the third and later consecutive failures raise
            // an alert.
            if (this.badLoginAttempts > 2) {
            	SBTConstants.NO_LOGIN = true;
                if (BTForm.getActiveForm()!=null) {
                    sendIncorrectLoginDetailsBroadcast(bPasswordError);
                } else {
                    // send notification
                    SBTConstants.CUR_BAD_PASS = bPasswordError;
                    sendIncorrectLoginDetailsNotification();
                }
            }
        } else {
        	this.badLoginAttempts = 0;
        	// BONUS_UPDATE is cleared by updateNewServer once its post ends; until then this
        	// reply's level and counts are not applied.
        	if (!SBTConstants.BONUS_UPDATE) {
	            // update the information as needed
	        	try {
	                JSONObject obj = new JSONObject(str);
	
	                String level = APIUtil.getJSONString(obj, "membership_level");
	                //First, we override anything that happens to the SubscriptionLevel pref.
	                this.storage.StoreString("SubscriptionLevel", level);
	
	                checkLevel(level);
	                
	                SBTConstants.NO_LOGIN = false;

                    String referrerId = APIUtil.getJSONString(obj, "referrer_id");
	                if (!Util.isEmpty(referrerId)) {
	                    AffiliateUtil.getInstance().storeRefId(this.service,referrerId);
	                }
	
	                Long datet = APIUtil.getJSONLong(obj, "rollover_time");
	                Long t_sent_text = APIUtil.getJSONLong(obj, "monthly_texts");
	                Long t_sent_scrub = APIUtil.getJSONLong(obj, "monthly_scrubs");
	                Long t_sent_total = APIUtil.getJSONLong(obj, "total_texts");
	                Long b_texts = APIUtil.getJSONLong(obj, "bonus_texts");
	                Long free_bonus_texts = APIUtil.getJSONLong(obj, "free_bonus_texts");
	                // The free bonus here is the server value plus 500: 200 from the server
	                // becomes 700 before checkTextCount takes the smaller of it and the local
	                // value.
	                Long f_bonus = free_bonus_texts == null ? null : free_bonus_texts + 500L;
	                Long b_totals = APIUtil.getJSONLong(obj, "total_bonus_texts");
	                if (b_texts == null) {
	                    b_texts = 0L;
	                }
	                if (b_totals == null) {
	                    b_totals = 0L;
	                }
	                if (f_bonus == null) {
	                    f_bonus = 0L;
	                }
	
	                if (datet != null && (t_sent_text != null || t_sent_scrub != null)) {
	                    checkTextCount(datet, t_sent_text, t_sent_total, b_texts, b_totals, f_bonus, t_sent_scrub);
	                }
	
	            } catch (JSONException e) {
	            }
        	}
        }
    }
    
    /**
     * Handles the reply to the login retried with the line number. Failures count toward the same
     * three-strike rule. On success the level and counts are applied as in checkAcctWeb, without
     * the 500 added to the free bonus, and the server password is then changed to one derived from
     * the stored email, using the number as the current key. Only a reply containing Update
     * successful stores the new password and broadcasts the change; a network error gets one retry
     * on a worker thread.
     */
    private void checkOldPwWeb(String str, final String key) {
    	boolean bPasswordError = false;
    	boolean didFail = false;
    	if (str.contains("Error: Incorrect password.")) {
    		didFail = true;
    		bPasswordError = true;
    	}
    	
    	if (str.contains("Error: Username not found.")) {
    		didFail = true;
    	}
    	
    	if (didFail) {
    		this.badLoginAttempts++;
            if (this.badLoginAttempts > 2) {
            	SBTConstants.NO_LOGIN = true;
                if (BTForm.getActiveForm()!=null) {
                    sendIncorrectLoginDetailsBroadcast(bPasswordError);
                } else {
                    // send notification
                    SBTConstants.CUR_BAD_PASS = bPasswordError;
                    sendIncorrectLoginDetailsNotification();
                }
            }
        } else {
        	this.badLoginAttempts = 0;
            // update the information as needed
        	try {
                JSONObject obj = new JSONObject(str);

                String level = APIUtil.getJSONString(obj, "membership_level");
                this.storage.StoreString("SubscriptionLevel", level);

                checkLevel(level);
                
                SBTConstants.NO_LOGIN = false;
                Long datet = APIUtil.getJSONLong(obj, "rollover_time");
                Long t_sent_text = APIUtil.getJSONLong(obj, "monthly_texts");
                Long t_sent_scrub = APIUtil.getJSONLong(obj, "monthly_scrubs");
                Long t_sent_total = APIUtil.getJSONLong(obj, "total_texts");
                Long b_texts = APIUtil.getJSONLong(obj, "bonus_texts");
                Long b_totals = APIUtil.getJSONLong(obj, "total_bonus_texts");
                Long f_bonus = APIUtil.getJSONLong(obj, "free_bonus_texts");
                if (b_texts == null) {
                    b_texts = 0L;
                }
                if (f_bonus == null) {
                    f_bonus = 0L;
                }
                if (b_totals == null) {
                    b_totals = 0L;
                }
                if (datet != null && (t_sent_text != null || t_sent_scrub != null)) {
                    checkTextCount(datet, t_sent_text, t_sent_total, b_texts, b_totals, f_bonus, t_sent_scrub);
                }
            } catch (JSONException e) {
            }
    		
    		// password OK, so let's fix the stored password now
    		final EncWeb changepass = new EncWeb(service);
    		changepass.SSL(true);
    		changepass.Url("https://mobile.textservice.example/data_update_secure");
    		changepass.addHeader("api_key", "YOUR_API_KEY");
    		changepass.addHeader("PostType", "JsonEncoded");

			String wpUsername = this.storage.getString("WordPressUserName");

    		JSONObject obj =
                    APIUtil.createUserPWDataObject(wpUsername, key);
    		final String newPass = Util.convertToPassword(this.storage.getString("WordPressUserEmail"));
    		try {
                obj.put("updated_password", newPass);
                obj.put("return_basic_info", true);
                byte aeskey[] = APIUtil.generateAESKey();
                changepass.setAESKey(aeskey);
                final byte[] data = EncUtil.getEncodedJSON(service, aeskey, obj);

                changepass.PostBytes(data, new AltWeb.ResponseListener() {
                    boolean retried;

                    @Override
                    public void Response(String str) {
                        if (str.contains("Update successful")) {
                            storage.StoreString("WordPressUserKey", newPass);
                            sendPasswordChangedBroadcast();
                        }
                    }

                    @Override
                    public void GotError(String error, String stack) {
                        if (!retried) {
                            retried = true;
                            final AltWeb.ResponseListener listener = this;
                            ThreadTimer.runOneTimeThread(new Runnable() {
                                @Override
                                public void run() {
                                    changepass.PostBytes(data, listener, false);
                                }
                            });
                        }
                    }
                }, false);
    			
    			
    			} catch (JSONException e) {
    			}
    	}
    }

    
    /**
     * Pushes a copy of all current local counts and bonuses and records it as sentUpdate.
     */
    public void manualUpdateBonusTexts() {
       sentUpdate = new Update(service.MonthlyTextCount(), service.MonthlyScrubCount(), service.turnOverTime, service.TotalSentCount(), service.getBonusTexts(), service.getTotalBonusTexts(), service.getFreeBonusTexts());
       updateNewServer(sentUpdate);
    }

    /**
     * Checked in checkAcctWeb before the line-number login retry.
     */
    private boolean triedOldPw;
    /**
     * Sets the global PW_UPDATED flag and then broadcasts the password-updated action.
     */
    private void sendPasswordChangedBroadcast() {
    	SBTConstants.PW_UPDATED = true;
        Intent intent = new Intent(
                "com.melvevo.telrara.action.password_updated");
        this.service.sendBroadcast(intent);    	
    }

    /**
     * Resends allowed after a failed account update reply: failures one and two resend, the third
     * gives up.
     */
    public static final int MAX_RESEND_TRIES = 2;
    /**
     * Counts resends across calls; set back to 0 when the limit is reached.
     */
    private int resends;
    /**
     * Copy of counts sent to the server. count and date start at -1, meaning not set, which
     * updateNeedsResend skips; tCount may be null, and updateNewServer then leaves total_texts
     * out.
     */
    private class Update{
    	private int count = -1;
    	private int scrubCount = -1;
    	private long date = -1;
    	private Long tCount = (long)-1;
    	private long bonus = 0;
    	private long totalBonus = 0;
    	private long freeBonus = 0;
    	public Update(int nC, int scrubC, long nD, Long nTC, long nBon, long nTtlBon, long freeBonus) {
    		count = nC;
    		date = nD;
    		tCount = nTC;
    		bonus = nBon;
            this.freeBonus = freeBonus;
            scrubCount = scrubC;
            totalBonus = nTtlBon;
    	}
    }

    /**
     * Last counts pushed by checkTextCount or manualUpdateBonusTexts; updateLevelAcctWeb compares
     * the server's reply with it.
     */
    private Update sentUpdate;

	/**
	 * Posts the update's counts, rollover time and bonuses with the stored credentials, plus the
	 * referrer id when one is stored. A reply containing Update successful or rollover_time clears
	 * BONUS_UPDATE. Any other reply or a network error gets one retry of the same bytes, and after
	 * that BONUS_UPDATE is cleared anyway, so account checks go back to applying server counts.
	 */
	private void updateNewServer(final Update update) {
		final EncWeb work = new EncWeb(this.service);
		work.Url("https://mobile.textservice.example/data_update_secure");
		work.SSL(true);
		work.addHeader("api_key", "YOUR_API_KEY");
		work.addHeader("PostType", "JsonEncoded");

		JSONObject object = new JSONObject();
		try {
			object.put("username",this.storage.getString("WordPressUserName"));
			object.put("password",this.storage.getString("WordPressUserKey"));
	        object.put("monthly_texts",update.count);
	        object.put("monthly_scrubs",update.scrubCount);
	        if (update.tCount!=null)
	        	object.put("total_texts",update.tCount);
                String refId =
                        AffiliateUtil.getInstance().getRefId(this.service);
                if (!Util.isEmpty(refId)) {
		        	object.put("referrer_id",refId);
		        }
		        object.put("rollover_time",update.date);
		        object.put("bonus_texts",update.bonus);  
		        object.put("total_bonus_texts", update.totalBonus);
                object.put("free_bonus_texts", update.freeBonus);
		} catch (JSONException e) {
			
		}
		
		byte[] key = APIUtil.generateAESKey();
			work.setAESKey(key);
		final byte data[] = EncUtil.getEncodedJSON(service,key,object);
		work.PostBytes(data, new AltWeb.ResponseListener() {
					boolean triedonce = false;
					@Override
                    public void Response(String str) {
						if (str.contains("Update successful") || str.contains("rollover_time")) {
							SBTConstants.BONUS_UPDATE = false;
						} else if (!triedonce) {
							triedonce = true;
							work.PostBytes(data, this, false);
						} else {
							SBTConstants.BONUS_UPDATE = false;
						}
                    }
                    @Override
                    public void GotError(String error, String stack) {
                    	if (!triedonce) {
							triedonce = true;
							work.PostBytes(data, this, false);
						} else {
							SBTConstants.BONUS_UPDATE = false;
						} 
                    }        
				}, false);
	}
	/**
	 * 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms. The long literal on the first factor makes the
	 * whole product long, since the result is larger than the int maximum.
	 */
	private static final long RESET_PERIOD = 1000l*60*60*24*30 /** 30-day cycle*/;
	/**
	 * Merges server counts with local ones and decides whether to push. Bonuses take the smaller
	 * of local and server values, except on a new account where local values are kept; scrub and
	 * total counts take the larger. A changed non-zero rollover time is saved. Then the first
	 * matching case runs: more than 30 days past rollover resets and pushes; no server monthly
	 * count pushes local; server below local pushes local; otherwise a bonus mismatch pushes, or
	 * the higher server count is adopted.
	 */
	private void checkTextCount(Long datet, Long t_sent_text, Long t_sent_total, Long b_texts, Long b_totals, Long f_bonus, Long t_sent_scrubs) {
        long rollover = datet;
        long cur_turnover = service.turnOverTime;
        long time = System.currentTimeMillis();
        long server_bonus = b_texts == null ? 0L : b_texts;

        long tmpBonus;
        long tmpTotal;
        long tmpFrees;
        if (SBTConstants.NEW_ACCOUNT) {
            SBTConstants.NEW_ACCOUNT = false;

            tmpFrees = service.getFreeBonusTexts();
            tmpBonus = service.getBonusTexts();
            tmpTotal = service.getTotalBonusTexts();
        }    // new if
        else {
            // Example: local free bonus 300 and server 250 gives 250.
            tmpFrees = Math.min(service.getFreeBonusTexts(), f_bonus == null ? 0L : f_bonus);
            tmpTotal = Math.min(service.getTotalBonusTexts(), b_totals == null ? 0L : b_totals);
            tmpBonus = Math.min(service.getBonusTexts(), server_bonus);
        }

        long throttle = Math.max(
                service.MonthlyScrubCount(),
                t_sent_scrubs == null ? 0L : t_sent_scrubs);
        // t_sent_total must be non-null here; the larger total is saved on the service straight
        // away.
        long text =
                Math.
                        max(
                                t_sent_total.longValue(),
                                service.TotalSentCount()
                        );
        service.TotalSentCount(text);
        // set turnover time
        if (cur_turnover != rollover && rollover != 0) {
            service.saveTurnOverTime(rollover);
        }
        // Runs only on the first merge recorded in storage: the flag is stored before the check,
        // so a user with a non-zero limit at that point never gets this recount.
        if (!this.storage.getBoolean("CheckedForCreationDate", false)) {
            this.storage.StoreBoolean("CheckedForCreationDate", true);
            if (this.storage.getInt("TextLimit", 0) == 0 && t_sent_text != null) {
                // trial user on first check, so the bonus must reflect the real bonus
                tmpBonus =
                        AccountUtil.
                                checkBonusTexts(
                                        t_sent_text.intValue(), (int) tmpBonus, text);
                this.storage.StoreInt("BonusTexts", (int) tmpBonus);
            }
        }
        service.setFreeBonusTexts(
                (int) tmpFrees);
        service.setTotalBonusTexts(
                (int) tmpTotal);
        service.setBonusTexts(
                (int) tmpBonus);
        service.MonthlyScrubCount(
                (int)throttle
        );
        // Example: rollover at day 0 and now at day 31 is past the 30-day period, so the turnover
        // becomes now, monthly text and scrub counts drop to 0, and zeros are pushed with the
        // merged totals and bonuses.
        if (time > RESET_PERIOD + rollover) { // 30 day period crossed! reset everything!
            service.saveTurnOverTime(time);
            service.MonthlyTextCount(0);
            service.MonthlyScrubCount(0);

            sentUpdate = new Update(0, 0, time, text, tmpBonus, tmpTotal, tmpFrees);
            updateNewServer(sentUpdate);
        } else if (t_sent_text == null) { // update the server
            sentUpdate = new Update(service.MonthlyTextCount(), service.MonthlyScrubCount(), rollover, text, tmpBonus, tmpTotal, tmpFrees);
            updateNewServer(sentUpdate);
        } else if (t_sent_text < service.MonthlyTextCount()) {    // update the server: service has more texts than the remote server does
            sentUpdate = new Update(service.MonthlyTextCount(), service.MonthlyScrubCount(), rollover, text, tmpBonus, tmpTotal, tmpFrees);
            updateNewServer(sentUpdate);
        } else if (t_sent_text.longValue() != service.MonthlyTextCount() || server_bonus != tmpBonus) {
            if (server_bonus != tmpBonus) {
                sentUpdate = new Update(service.MonthlyTextCount(), service.MonthlyScrubCount(), rollover, text, tmpBonus, tmpTotal, tmpFrees);
                updateNewServer(sentUpdate);
            } else {
                // The server count is higher here, since the lower case was handled above, so the
                // local monthly count is raised to match. Example: server 120, local 100 and equal
                // bonuses leaves 120 locally; a push follows only when the totals disagree.
                service.MonthlyTextCount(t_sent_text.intValue());    // new text count is from server
                if (t_sent_total.longValue() != text) {
                    sentUpdate = new Update(service.MonthlyTextCount(), service.MonthlyScrubCount(), rollover, text, tmpBonus, tmpTotal, tmpFrees);
                    updateNewServer(sentUpdate);
                }
            }
        }
	}

    /**
     * Writes IsSyncing to its own preferences file with commit, so the value is on disk before the
     * broadcast announces the start.
     */
    private void pullFromWebSyncStart() {
        service.getSharedPreferences("IsSyncing", 0).edit().putBoolean("IsSyncing", true).commit();
        Intent intent = new Intent("com.melvevo.telrara.action.pull_from_web_sync");
        intent.putExtra("com.melvevo.telrara.action.pull_from_web_sync", true);
        service.sendBroadcast(intent);
    }

    /**
     * Also clears isPulling, which push and pull share, so a new sync can start.
     */
    private void pullFromWebSyncStop() {
        service.getSharedPreferences("IsSyncing", 0).edit().putBoolean("IsSyncing", false).commit();
        Intent intent = new Intent("com.melvevo.telrara.action.pull_from_web_sync");
        intent.putExtra("com.melvevo.telrara.action.pull_from_web_sync", false);
        service.sendBroadcast(intent);
        isPulling = false;
    }

    /**
     * Same preference and broadcast pattern as the pull start, on the push action.
     */
    private void pushToWebSyncStart() {
        service.getSharedPreferences("IsSyncing", 0).edit().putBoolean("IsSyncing", true).commit();
        Intent intent = new Intent("com.melvevo.telrara.action.push_to_web_sync");
        intent.putExtra("com.melvevo.telrara.action.push_to_web_sync", true);
        service.sendBroadcast(intent);
    }

    /**
     * Also clears isPulling, so a finished or failed push lets either sync start again.
     */
    private void pushToWebSyncStop() {
        service.getSharedPreferences("IsSyncing", 0).edit().putBoolean("IsSyncing", false).commit();
        Intent intent = new Intent("com.melvevo.telrara.action.push_to_web_sync");
        intent.putExtra("com.melvevo.telrara.action.push_to_web_sync", false);
        service.sendBroadcast(intent);
        isPulling = false;
    }

    /**
     * Returns without calling finished or acknowledging when a push or pull sync is running.
     * Otherwise a stored registration id is required; without one the user is alerted, the ack
     * fails and the sync flags are cleared on the main thread. The reply is applied by SyncUtil,
     * the outcome is shown and acknowledged, the sync is stopped and finished is posted to the
     * main thread. A network error fails the ack without calling finished.
     */
    public void onlinePullFromWebSync(final Runnable finished, final int ackId) {
        if (isPulling)
            return;

        isPulling = true;
        pullFromWebSyncStart();
        byte key[] = APIUtil.generateAESKey();
        EncWeb wf = new EncWeb(this.service);
        wf.Url("https://mobile.textservice.example/pull_from_web_secure");
        wf.SSL(true);
        wf.addHeader("api_key", "YOUR_API_KEY");
        wf.addHeader("PostType", "JsonEncoded");
        wf.setAESKey(key);
        JSONObject object = new JSONObject();
        try {
            object.put("username", this.service.getStorage().getString("WordPressUserName"));
            String deviceId = this.service.GetStoredFCMId();
            if (deviceId == null || deviceId.length() == 0) {
                // The early return leaves isPulling set until pullFromWebSyncStop runs in the
                // posted block.
                ThreadTimer.runOneTimeThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateHandler.this.service.post(new Runnable() {
                            @Override
                            public void run() {
                                BizNote.ShowAlert(UpdateHandler.this.service,
                                        "GCM registration not found, please try again after restarting the app.");
                                GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                                pullFromWebSyncStop();
                            }
                        });
                    }
                });
                return;
            }
            object.put("reg_code", deviceId);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        wf.PostReturnBytes(
                EncUtil.getEncodedJSON(service, key, object),
                new AltWeb.ResponseListener() {
                    @Override
                    public void Response(String str) {


                        boolean success = true;
                        String message = "Data pulled from web successfully!";
                        try {
                            SyncUtil.getInstance().pullFromWebSync(UpdateHandler.this.service, new JSONObject(str));
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                            service.sendLabelText("[Web Sync] Error when trying to pull from web: " + ex.getLocalizedMessage());
                            success = false;
                            message = "Data pull from web failed.";
                        }

                        BizNote.ShowAlert(UpdateHandler.this.service, message);

                        if (success) {
                            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.COMPLETED, null);
                        }
                        else {
                            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                        }

                        storage.StoreBoolean("HasWebSynced", true);
                        pullFromWebSyncStop();
                        if (finished != null) {
                            service.post(new Runnable() {
                                @Override
                                public void run() {
                                    finished.run();
                                }
                            });
                        }
                    }

                    @Override
                    public void GotError(String error, String stack) {
                        service.sendLabelText("[Web Sync] Unable to reach EQ server to perform sync.");
                        BizNote.ShowAlert(UpdateHandler.this.service, "Pulling data from web failed!");
                        GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                        pullFromWebSyncStop();
                    }
                },
                false
        );
    }

    /**
     * True once this sleep window's maintenance has run.
     */
    private boolean updated;

    /**
     * Parses a server-pushed contact command on a worker thread and dispatches on Function.
     * delete_contact, add_group and delete_group acknowledge inside their handlers and return;
     * add_contact, sync_with_web and any unrecognised function fall through to a COMPLETED ack
     * here, and sync_with_web is acknowledged before its download finishes. Any exception,
     * including bad JSON, fails the ack.
     */
    public void onlineContactSync(final String data, final int ackId) {
        runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jData = new JSONObject(data);
                    String function = APIUtil.getJSONString(jData, "Function");

                    if (function == null) {
                        // send error to logs & return
                        sendOnlineBadJSONtoLog("No function listed.");
                        GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                        return;
                    }

                    if (function.equals("add_contact")) {
                        String group = APIUtil.getJSONString(jData, "group_name");
                        JSONArray array = APIUtil.getJSONArray(jData, "data");

                        if (array == null || group==null) {
                            // send error to logs & return
                            if (group==null) {
                                sendOnlineBadJSONtoLog("No group specified.");
                            } else {
                                sendOnlineBadJSONtoLog("No data found.");
                            }

                            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                            return;
                        }

                        onlineAddContacts(array, group);
                    } else if (function.equals("delete_contact")) {
                        String group = APIUtil.getJSONString(jData, "group_name");
                        JSONArray array = APIUtil.getJSONArray(jData, "data");
                        // reomve_from_main and reomve_permanently are read as spelled, so the
                        // sender must use the same keys.
                        String removePhoneString = APIUtil.getJSONString(jData, "reomve_from_main");
                        boolean removePhoneFromDB = APIUtil.getJSONBoolean(jData, "reomve_permanently");

                        if (array == null || group==null || removePhoneString==null) {
                            // send error to logs & return
                            if (group==null) {
                                sendOnlineBadJSONtoLog("No group specified.");
                            } else if (array == null) {
                                sendOnlineBadJSONtoLog("No data found.");
                            } else {
                                sendOnlineBadJSONtoLog("Remove from main not specified.");
                            }

                            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                            return;
                        }

                        // The remove-from-main value arrives as a string and is converted here,
                        // while the permanent flag is read as a JSON boolean.
                        boolean removePhoneOK = Convert.toBoolean(removePhoneString);

                        onlineDeleteContacts(array, group, removePhoneOK, removePhoneFromDB, ackId);
                        return;
                    }
                    else if (function.equals("add_group")) {
                        JSONArray array = APIUtil.getJSONArray(jData, "data");

                        if (array == null) {
                            // send error to logs & return
                            sendOnlineBadJSONtoLog("No data found.");
                            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                            return;
                        }

                        onlineAddGroup(array, ackId);
                        return;
                    } else if (function.equals("delete_group")) {
                        JSONArray array = APIUtil.getJSONArray(jData, "data");

                        if (array == null) {
                            // send error to logs & return
                            sendOnlineBadJSONtoLog("No data found.");
                            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                            return;
                        }

                        onlineDeleteGroup(array, ackId);
                        return;
                    } else if (function.equals("sync_with_web")) {
                        String file = APIUtil.getJSONString(jData, "file");
                        String group_name  = APIUtil.getJSONString(jData, "group_name");
                        getImportedData(file, group_name);
                    }

                    GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.COMPLETED, null);
                } catch (Exception e) {
                    sendOnlineBadJSONtoLog("Malformed, or corrupt JSON data.");
                    GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                }
            }
        });
    }

    /**
     * Asks the server for an imported file by name through AltWeb.Post with a plain JSON object,
     * unlike the encrypted byte posts used elsewhere, and passes the reply with the target group
     * to webImportResponse. A connection error is only logged.
     */
    private void getImportedData(String file, final String group_name) {
        AltWeb alt = new AltWeb(this.service);
        alt.Url("https://mobile.textservice.example/get_import_data");
        alt.SSL(true);
        alt.addHeader("api_key", "YOUR_API_KEY");
        JSONObject data = new JSONObject();
        try {
            data.put("file",file);
            alt.Post(data, new AltWeb.ResponseListener() {
                @Override
                public void Response(String message) {
                    webImportResponse(message, group_name);
                }

                @Override
                public void GotError(String errorMessage, String stackTrace) {
                    service.sendLabelText("[Web Sync] Unable to connect to server to retreive web imported contacts. Error: " + errorMessage + "\n" + stackTrace);
                }
            }, false);
        } catch (JSONException ex) {

        }
    }

    /**
     * Parses the reply as a JSON array of contacts and imports them into the named group. An
     * unreadable array logs a message and an empty one does nothing. If a form is showing, a
     * non-cancelable progress dialog is built on the main thread and handed to the import;
     * otherwise the import runs with no dialog. Either way the refresh runnable is handed to the
     * import.
     */
    private void webImportResponse(final String message, final String group_name) {
        JSONArray array = null;
        try {
            array = new JSONArray(message);
        }
        catch(JSONException ex) {
            ex.printStackTrace();
            this.service.sendLabelText("[Web Sync] Import failed. Unable to read incoming JSON Object!");
            array = null;
        }
        if (array != null && array.length() != 0) {
            final Runnable toRunInUIThread = new Runnable() {
                @Override
                public void run() {
                    UpdateHandler.this.service.ForceFullUpdate();
                    UpdateHandler.this.service.sendLabelText("[Web Sync] Completed Web import.");
                }
            };
            // The group id is looked up once; it is wrapped in an array because the import takes
            // several groups.
            final long[] groupIds = new long[]{DBUtil.getGroupId(this.service.getMainDb(), group_name)};
            final BTForm form = BTForm.getActiveForm();
            final JSONArray data = array;
            if (form != null && form.isShowing()) {
                this.service.post(new Runnable() {
                    @Override
                    public void run() {
                        BizImportProgressDialog dialog = new BizImportProgressDialog(form);
                        dialog.setTitle("Loading Contact File");
                        dialog.setMessage("Please wait while the contacts are loaded from the web...");
                        dialog.setCancelable(false);
                        dialog.show();

                        ImportUtil.getInstance().importFromWebArrayToGroups(service, form, groupIds, data, dialog, toRunInUIThread);
                    }
                });
            } else {
                ImportUtil.getInstance().importFromWebArrayToGroups(service, form, groupIds, data, null, toRunInUIThread);
            }
        }
    }

    /**
     * Applies one follow-up change. The flags are checked in the order timed, scheduled, daily,
     * and only the first true one is handled. Timed and daily entries are updated only when they
     * already exist; a scheduled campaign can also be deleted or created. A name with no match, or
     * no flag at all, still acknowledges COMPLETED; any exception fails the ack.
     */
    public void onlineFollowupsSync(String data, int ackId) {
        // updates a follow-up sent from the server.
        try {
            JSONObject jData = new JSONObject(data);

            boolean isTimed = APIUtil.getJSONBoolean(jData, "timed_followup");
            boolean isScheduled = APIUtil.getJSONBoolean(jData, "scheduled_message");
            boolean isDaily = APIUtil.getJSONBoolean(jData, "daily_message");

            String name = APIUtil.getJSONString(jData, "name");
            String message = APIUtil.getJSONString(jData, "message");

            boolean active = APIUtil.getJSONBoolean(jData, "active");

            if (isTimed) {
                TimedFollowup followup = TimedUtil.getInstance().
                        getTimedFollowup(this.service.getMainDb(), name);
                if (followup != null) {
                    followup.setActive(active);
                    followup.setMessage(message);
                    followup.update(this.service.getMainDb());
                }
            } else if (isScheduled) {
                ScheduledCampaign campaign =
                        SchedUtil.
                                getInstance().
                                getScheduledCampaign(this.service.getMainDb(), name);
                if (campaign != null) {
                    boolean wantToDelete = APIUtil.getJSONBoolean(jData, "delete_scheduled");
                    if (wantToDelete) {
                        SchedUtil.
                                getInstance().
                                deleteScheduledCampaign(this.service.getMainDb(), campaign.getId());
                        return;
                    }
                    fillScheduledFollowupInfo(jData, message, campaign, active);
                    campaign.update(this.service.getMainDb());
                } else {
                    boolean wantToDelete = APIUtil.getJSONBoolean(jData, "delete_scheduled");
                    if (wantToDelete) {
                        return;
                    }
                    campaign = new ScheduledCampaign();
                    campaign.setName(name);
                    fillScheduledFollowupInfo(jData, message, campaign, active);
                    campaign.insert(this.service.getMainDb());
                }
            } else if (isDaily) {
                DailySpecial special =
                        DailyUtil.
                                getInstance().
                                getDailySpecial(this.service.getMainDb(), name);
                if (special != null) {
                    special.setActive(active);
                    special.setMessage(message);
                    String sendGroup = APIUtil.getJSONString(jData, "send_group");
                    String contact = APIUtil.getJSONString(jData, "contact_number");
                    // A send group takes precedence over a single contact number; with a group the
                    // contact name is cleared.
                    if (sendGroup != null && !sendGroup.isEmpty()) {
                        special.setSendGroupId(
                                GroupUtil.
                                        getInstance().
                                        getContactGroupId(
                                                this.service.getMainDb(),
                                                sendGroup));
                        special.setContactName("");
                    } else if (contact != null && !contact.isEmpty()) {
                        special.setContactNumber(contact);
                        special.setContactName("Manual");
                    }
                    special.update(this.service.getMainDb());
                }
            }
            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.COMPLETED, null);
        } catch (Exception e) {
            e.printStackTrace();
            this.sendOnlineBadJSONtoLog("Error syncing follow-up. " + e.getMessage());
            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
        }
    }

    /**
     * Copies the shared fields onto the campaign. A group target clears the contact fields; a
     * contact number sets the name Manual and group id -2 instead. The date block only formats the
     * time for the log, treating time as seconds, hence the × 1000; the campaign itself stores the
     * raw day and time values.
     */
    private void fillScheduledFollowupInfo(JSONObject jData, String message, ScheduledCampaign campaign, boolean active) {

        Log.e("fillScheduledFollow", jData.toString());

        campaign.setActive(active);
        campaign.setMessage(message);
        String sendGroup = APIUtil.getJSONString(jData, "send_group");
        String contact = APIUtil.getJSONString(jData, "contact_number");
        // we can schedule follow-ups to go out manually
        if (sendGroup != null && !sendGroup.isEmpty()) {
            campaign.setSendGroupId(
                    GroupUtil.
                            getInstance().getContactGroupId(
                            this.service.getMainDb(),
                            sendGroup)
            );
            campaign.setContactNumber("");
            campaign.setContactName("");
        } else if (contact != null && !contact.isEmpty()) {
            campaign.setContactNumber(contact);
            campaign.setContactName("Manual");
            campaign.setSendGroupId(-2L);
        }
        try {


            Date d = new Date(APIUtil.getJSONLong(jData, "time") * 1000);
            Date f = new Date(APIUtil.getJSONLong(jData, "time") * 1000);


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

            TimeZone tz = TimeZone.getDefault();
            Log.e("Time-zone", tz.getDisplayName(false, TimeZone.SHORT));
            sdf.setTimeZone(TimeZone.getTimeZone(tz.getDisplayName(false, TimeZone.SHORT)));
            String formattedDate = sdf.format(d);
            String formattedsDate = sdf.format(f);
            System.out.println(formattedDate);

            Log.e("fillScheduledFollow", APIUtil.getJSONLong(jData, "day") + " " + APIUtil.getJSONLong(jData, "time") + " formattedDate " + formattedDate + " formattedDate1 " + formattedsDate);
        } catch (Exception e) {
            Log.e("fillScheduledFollow", e.toString());
        }

        campaign.setDate(APIUtil.getJSONLong(jData, "day"));
        campaign.setTime(APIUtil.getJSONLong(jData, "time"));

    }

    /**
     * add_reply creates a custom auto reply with the next priority and match length 64 when no
     * group of that name exists, and can link it to a contact group of the same name, creating an
     * empty one when needed. delete_reply removes each listed reply's priority slot and then the
     * reply, removing its group and members when reomve_from_main is set. The ack is sent before
     * updateWPServer(null), which posts only when prefsUpdate is set.
     */
    public void onlineReplyGroupSync(String data, int ackId) {
        // add or delete auto reply here
        try {
            JSONObject jData = new JSONObject(data);
            String function = APIUtil.getJSONString(jData, "Function");

            if ("add_reply".equals(function)) {
                jData = jData.getJSONObject("data");

                String name = APIUtil.getJSONString(jData, "name");

                if (!DBUtil.getInstance().
                        groupExists(this.service.getMainDb(), name)) {
                    AutoReply reply = new AutoReply();
                    reply.setType(AutoReply.CUSTOM);
                    reply.setPriority(
                            DBUtil.
                                    getInstance().
                                    getNextPriority(this.service.getMainDb()));
                    reply.setMatchLength(64);
                    reply.setName(name);
                    reply.insert(this.service.getMainDb());
                    boolean wantsContactGroup =
                            APIUtil.getJSONBoolean(
                                    jData, "create_group");

                    if (wantsContactGroup) {
                        ContactGroup group =
                                GroupUtil.
                                        getInstance().
                                        getContactGroup(
                                                this.service.getMainDb(),
                                                reply.getName());
                        if (group == null) {
                            group = new ContactGroup();
                            group.setName(reply.getName());
                            group.setUserCreated(true);
                            group.setContactCount(0L);
                            group.insert(this.service.getMainDb());
                        }
                        // The reply was inserted before the group lookup, so it is updated here
                        // with the group id and the group's contact count.
                        reply.setLinkedGroupId(group.getId());
                        reply.setContactCount((int) group.getContactCount());
                        reply.update(this.service.getMainDb());
                    }
                }
            } else if ("delete_reply".equals(function)) {
                JSONArray list = jData.getJSONArray("data");

                if (list != null) {
                    int length = list.length();
                    for(int i = 0; i < length; i++) {
                        jData = list.getJSONObject(i);
                        String name = APIUtil.getJSONString(jData, "name");
                        boolean deleteGroup =
                                APIUtil.
                                        getJSONBoolean(
                                                jData, "delete_group");
                        boolean removeAllPhone = APIUtil.
                                getJSONBoolean(
                                        jData, "reomve_from_main");
                        ReplyUtil rutil = ReplyUtil.getInstance();
                        AutoReply reply = rutil.getAutoReply(this.service.getMainDb(), name);
                        rutil.deletePriorityItem(this.service.getMainDb(), reply.getPriority());
                        if (removeAllPhone) {
                            rutil.
                                    deleteAutoReply(this.service.getMainDb(), reply.getId(), true, true);
                        } else {
                            rutil.
                                    deleteAutoReply(this.service.getMainDb(), reply.getId(), false, deleteGroup);
                        }
                    }
                }

            }
            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.COMPLETED, null);
        } catch (Exception e) {
            this.sendOnlineBadJSONtoLog("Error syncing reply group. " + e.getMessage());
            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
        }
        this.updateWPServer(null);
    }

    /**
     * Failures, including an unknown field type, fail the ack; a name with no reply still
     * completes.
     */
    public void onlineReplySync(String data, int ackId) {
        // update group here
        try {
            JSONObject jData = new JSONObject(data);
            String name = APIUtil.getJSONString(jData, "name");
            saveOtherReplyGroup(name, jData);
            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.COMPLETED, null);
        } catch (Exception e) {
            this.sendOnlineBadJSONtoLog("Error syncing reply group. " + e.getMessage());
            GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
        }
    }

    /**
     * Sets only the fields whose keys are present, so a partial message leaves the rest as stored,
     * and ignores a name with no matching reply. List fields arrive as strings and go through
     * Util.toList.
     */
    private void saveOtherReplyGroup(String name, JSONObject data) {
        ReplyUtil rutil = ReplyUtil.getInstance();
        AutoReply reply = rutil.
                getAutoReply(this.service.getMainDb(), name);

        if (reply != null) {// if the auto reply is not there, then we can't save it.
            if (data.has("active")) {
                reply.setActive(APIUtil.getJSONBoolean(data, "active"));
            }

            if (data.has("block_keywords")) {
                reply.setBlockKeywords(Util.toList(APIUtil.getJSONString(data, "block_keywords")));
            }

            if (data.has("block_patterns")) {
                reply.setBlockPatterns(Util.toList(APIUtil.getJSONString(data, "block_patterns")));
            }

            if (data.has("keywords")) {
                reply.setKeywords(Util.toList(APIUtil.getJSONString(data, "keywords")));
            }

            if (data.has("match_length")) {
                reply.setMatchLength(APIUtil.getJSONLong(data, "match_length", 1l).intValue());
            }

            if (data.has("reply")) {
                reply.setMessage(APIUtil.getJSONString(data, "reply"));
            }

            if (data.has("sent_count")) {
                reply.setSentCount(APIUtil.getJSONLong(data, "sent_count", 0l).intValue());
            }

            if (data.has("isForwarding")) {
                reply.setForwarding(APIUtil.getJSONBoolean(data, "isForwarding"));

            }

            if (data.has("forward_address")) {
                reply.setForwardAddress(APIUtil.getJSONString(data, "forward_address"));
            }

            reply.update(this.service.getMainDb());
        }
    }

    /**
     * Stores the pushed password as given, without checking it against the server.
     */
    public void onlinePWSync(String data) {
        this.storage.StoreString("WordPressUserKey", data);
        this.service.sendLabelText("[Web Sync] Received password change notification from server.");
    }

    /**
     * Example: "No data found." gives the fixed prefix followed by " Error: No data found."; a
     * null or empty argument adds nothing.
     */
    private void sendOnlineBadJSONtoLog(String append) {
        String suffix = "";

        if (append != null && append.length() > 0) {
            suffix = " Error: " + append;
        }
        String str = "[Web Sync] Received error in JSON data from BT server for contact sync." + suffix;
        this.service.sendLabelText(str);        
    }

    /**
     * Processes every item even after a failure; a bad item only marks the batch as failed. A
     * found group is deleted, with its members when reomve_from_main is true, and its auto reply
     * is deleted too when delete_reply is set and an id other than -1 comes back. The ack is
     * COMPLETED only if every item succeeded, falling back to FAIL if sending COMPLETED throws
     * IllegalStateException.
     */
    private void onlineDeleteGroup(JSONArray data, long ackId) {
         boolean valid_metrics = true;
         int data_size = data.length();

         for (int i = 0; i < data_size; ++i){
             JSONObject data_obj;
             try {
                 data_obj = data.getJSONObject(i);
                 String group_name = data_obj.getString("group_name").trim();
                 boolean delete_reply = data_obj.optBoolean("delete_reply", false);
                 boolean remove_members = data_obj.optBoolean("reomve_from_main", false);

                GroupUtil group_util = GroupUtil.getInstance();
                 ContactGroup group = group_util.getContactGroup(service.getMainDb(), group_name);
                 if (group != null) {
                     group_util.deleteContactGroup(service.getMainDb(), group.getId(), remove_members);
                 }

                 if (delete_reply) {
                     ReplyUtil rutil = ReplyUtil.getInstance();
                     long reply_id = rutil.getAutoReplyId(service.getMainDb(), group_name);

                     if (reply_id != -1) {
                         rutil.deleteAutoReply(service.getMainDb(), reply_id, remove_members, true);
                     }
                 }
             } catch (Exception excpt) {
                 valid_metrics = false;
                 sendOnlineBadJSONtoLog("Invalid, or missing parameters for delete group.");
             }
         }
         if (valid_metrics){
             try{
                GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.COMPLETED, null);
             }
             catch (IllegalStateException e){
                 GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
             }
             service.sendLabelText("[Web Sync] Group deletion successful.");
         }
         else {
             GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
         }
    }

    /**
     * Apostrophes are removed from each name, so Bob's becomes Bobs. All Contacts in any letter
     * case, and names that already exist, are rejected and mark the batch failed while later items
     * still run. With create_reply, the reply is inserted linked to the new group, and the group
     * is updated afterwards so it can store the reply's id.
     */
    private void onlineAddGroup(JSONArray data, long ackId) {
        boolean valid_metrics = true;
        int data_size = data.length();
        for (int i = 0; i < data_size; ++i){
            JSONObject data_obj;
            try {
                data_obj = data.getJSONObject(i);
                String group_name = data_obj.getString("group_name").trim();

                if (group_name.contains("'")) {
                    group_name = group_name.replace("'", "");
                }
                boolean exists =
                        group_name.equalsIgnoreCase("All Contacts");
                if (!exists) {
                    exists = GroupUtil.
                            getInstance().
                            contactGroupExists(this.service.getMainDb(), group_name);
                }

                if (!exists) {
                    ContactGroup group = new ContactGroup();
                    group.setName(group_name);
                    group.setUserCreated(true);
                    group.insert(this.service.getMainDb());
                    if (APIUtil.getJSONBoolean(data_obj, "create_reply")) {
                        AutoReply reply = new AutoReply();
                        reply.setType(AutoReply.CUSTOM);
                        reply.setName(group_name);
                        reply.
                                setPriority(
                                        DBUtil.getInstance().getNextPriority(service.getMainDb()));
                        reply.setLinkedGroupId(group.getId());
                        reply.insert(this.service.getMainDb());
                        group.setReplyGroupId(reply.getId());
                        group.update(this.service.getMainDb());
                    }
                }
                else {
                    sendOnlineBadJSONtoLog("Group \"" + group_name + "\" already exists.");
                    valid_metrics = false;
                }
            } catch (JSONException jex) {
                sendOnlineBadJSONtoLog("Bad data format for adding groups.");
                valid_metrics = false;
            }
        }

        if (valid_metrics){
            try{
                GCMACKHandler.getInstance(service).
                        UpdateServerStatus(
                                ackId,
                                GcmStatus.COMPLETED,
                                null);
            }
            catch (IllegalStateException e){
            }
            service.sendLabelText("[Web Sync] Group add successful.");
        }
        else{
            GCMACKHandler.getInstance(service).
                    UpdateServerStatus(
                            ackId,
                            GcmStatus.FAIL,
                            null);
        }
    }

    /**
     * Strips each phone number before removal and forces a full refresh after each one.
     * remove_from_main and remove_permanent go straight to ManualRemoveCustomer. The ack rules
     * match onlineDeleteGroup.
     */
    private void onlineDeleteContacts(JSONArray data, String group_name, boolean remove_from_main, boolean remove_permanent, long ackId) {
        boolean valid_metrics = true;
        int data_size = data.length();
        for (int i = 0; i < data_size; ++i){
            JSONObject data_obj;
            try {
                data_obj = data.getJSONObject(i);
                String phone = Util.stripNumber(data_obj.getString("phone"));
                service.ManualRemoveCustomer(group_name, phone, remove_from_main, remove_permanent);
                service.ForceFullUpdateNoThread();
            } catch (JSONException jex) {
                sendOnlineBadJSONtoLog("Bad data format for removing contacts.");
                valid_metrics = false;
            }
        }
        if (valid_metrics){
            try{
                GCMACKHandler.getInstance(service).
                        UpdateServerStatus(
                                ackId,
                                GcmStatus.COMPLETED,
                                null);
            }
            catch (IllegalStateException e){
                GCMACKHandler.getInstance(service).
                        UpdateServerStatus(
                                ackId,
                                GcmStatus.FAIL,
                                null);
            }
            service.sendLabelText("[Web Sync] Contact deletion successful.");
        }
        else{
            GCMACKHandler.getInstance(service).
                    UpdateServerStatus(
                            ackId,
                            GcmStatus.FAIL,
                            null);
        }
    }

    /**
     * Adds each contact unless its number is in the removed database, which the log calls the
     * opt-out list. Failures are logged and skip only that item. No ack is sent here;
     * onlineContactSync sends COMPLETED afterwards, and the success message appears only when no
     * item failed.
     */
    private void onlineAddContacts(JSONArray data, String group_name) {
        boolean valid_metrics = true;
        int data_size = data.length();
        for (int i = 0; i < data_size; ++i){
            JSONObject data_obj;
            try {
                data_obj = data.getJSONObject(i);
                String phone = APIUtil.getJSONString(data_obj, "phone");
                if (phone != null) {
                    // see if we can add it or not
                    if (!DBUtil.inRDb(this.service.getRemovedDB(), phone)) {
                        String name = APIUtil.getJSONString(data_obj, "contact_name").trim();
                        addContact(phone.trim(), name, group_name);
                    } else {
                        sendOnlineBadJSONtoLog("Phone is in opt-outs list.");
                        valid_metrics = false;
                    }
                }
                else {
                    sendOnlineBadJSONtoLog("No phone listed for contact.");
                    valid_metrics = false;
                }
            } catch (JSONException jex) {
                sendOnlineBadJSONtoLog("Bad JSONObject in data array.");
                valid_metrics = false;
            }
        }

        if (valid_metrics){
            service.sendLabelText("[Web Sync] Contact addition successful.");
        }
    }

    /**
     * Numbers with an invalid stripped length are ignored. An existing contact only gains the
     * named group. A new contact gets the name (first word, then the rest) and joins All Contacts
     * plus the named group, when it exists (-1 means missing).
     */
    private void addContact(String number, String name, String group_name) {
        // The length check uses the stripped number, while lookup uses the trimmed input and
        // storage uses stripOne. Example: a name "A B C" gives first name A and last name B C; a
        // single word leaves the last name unset.
        if (Util.validNumberLength(Util.stripNumber(number))) {
            Contact c = ContactUtil.
                    getInstance().
                    getContact(this.service.getMainDb(), number);

            long grpId = GroupUtil.
                    getInstance().
                    getContactGroupId(this.service.getMainDb(), group_name);

            if (c != null) {
                if (grpId != -1) {
                    c.addGroup(grpId);
                    c.update(this.service.getMainDb());
                }
            } else {
                c = new Contact();
                c.setPhone(Util.stripOne(number));
                String[] names = name.split(" ", 2);
                c.setFirstName(names[0]);
                if (names.length > 1) c.setLastName(names[1]);
                c.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
                if (grpId != -1) {
                    c.addGroup(grpId);
                }
                c.insert(this.service.getMainDb());
            }
        }
    }

	/**
	 * Pushes a monthly count with scrubs -1, rollover time now and no total, so total_texts is
	 * left out; bonuses come from the service.
	 */
	public void manualTextUpdate(final int count) {
		 updateNewServer(new Update(count,-1,System.currentTimeMillis(),null, service.getBonusTexts(),service.getTotalBonusTexts(), service.getFreeBonusTexts()));
	}
	
	/**
	 * Passes no update, so it posts only when prefsUpdate is set.
	 */
	public void manualUpdate() {
		updateWPServer(null);
	}

    /**
     * Runs the account check on the calling thread right away and restarts the 12-hour clock.
     */
    public void googleUpdate(int googleLimit) {
        googleCheck = true;
        this.googleLimit = googleLimit;
        // perform account check manually
        long currentTime = System.currentTimeMillis();
        checkAccount();
        lastAccountCheck = currentTime;    
    }

    /**
     * Builds the account update body. Credentials and device id are always included, first and
     * last names only when non-empty. With andProfile the non-empty profile fields are added and
     * every synced preference goes under extra_info. The level name is sent only for non-manual
     * levels, and counts with rollover time only when update is not null. A JSONException stops
     * filling and returns what was put so far.
     */
    private static JSONObject createUpdatePacket(DataStore storage, Update update, CoreService service, boolean andProfile) {
    	JSONObject object = new JSONObject();
    	try {
            String wpUsername = storage.getString("WordPressUserName");
            String wpUserKey = storage.getString("WordPressUserKey");
            String firstName = storage.getString("FirstName");
            String lastName = storage.getString("LastName");
            String referrerId =
                    AffiliateUtil.getInstance().getRefId(service);
            if (!Util.isEmpty(referrerId)) {
                object.put("referrer_id",referrerId);
            }
            int mon_limit = storage.getInt("TextLimit");
            object.put("username",wpUsername);
            object.put("password",wpUserKey);
            if (andProfile) {
                String cellPhone =
                        storage.getString(getKey(service, R.string.key_cell_phone));
                String busName =
                        storage.getString(getKey(service, R.string.key_bus_name));
                String busDesc =
                        storage.getString(getKey(service, R.string.key_bus_description));
                String busPhone =
                        storage.getString(getKey(service, R.string.key_bus_phone));
                String busAddr1 =
                        storage.getString(getKey(service, R.string.key_bus_add1));
                String busAddr2 =
                        storage.getString(getKey(service, R.string.key_bus_add2));
                String busCity =
                        storage.getString(getKey(service, R.string.key_bus_city));
                String busState =
                        storage.getString(getKey(service, R.string.key_bus_state));
                String busZipCode =
                        storage.getString(getKey(service, R.string.key_bus_zip));

                String busIndus =
                        storage.getString(getKey(service, R.string.key_ind_indstry));
                String busClients =
                        storage.getString(getKey(service, R.string.key_ind_clients));
                String busHours =
                        storage.getString(getKey(service, R.string.key_ind_hours));

                if (!cellPhone.equals(""))
                    object.put("phone",cellPhone);
                if (!busName.equals(""))
                    object.put("business_name",busName);
                if (!busPhone.equals(""))
                    object.put("business_phone",busPhone);
                if (!busAddr1.equals(""))
                    object.put("address_1",busAddr1);
                if (!busAddr2.equals(""))
                    object.put("address_2",busAddr2);
                if (!busCity.equals(""))
                    object.put("city",busCity);
                if (!busState.equals(""))
                    object.put("state",busState);
                if (!busZipCode.equals(""))
                    object.put("zipcode",busZipCode);

                if (!busIndus.equals(""))
                    object.put("industry", busIndus);
                if (!busDesc.equals(""))
                    object.put("business_description",busDesc);
                if (!busClients.equals(""))
                    object.put("clients",busClients);
                if (!busHours.equals(""))
                    object.put("hours",busHours);

                // the preferences are sent as extra_info
                JSONObject extra_info = new JSONObject();
                extra_info.put("sleep_begin", storage.getString(getKey(service, R.string.key_sleep_begin)));
                extra_info.put("sleep_end", storage.getString(getKey(service, R.string.key_sleep_end)));
                extra_info.put("sleep_active", storage.getBoolean(getKey(service, R.string.key_sleep_active)));
                extra_info.put("bootup", storage.getBoolean(getKey(service, R.string.key_bootup)));

                extra_info.put("global_accuracy", storage.getString(getKey(service, R.string.key_global_accuracy)));
                extra_info.put("backup_freq", storage.getString(getKey(service, R.string.key_backup_freq)));

                extra_info.put("add_plussign",storage.getBoolean(getKey(service, R.string.key_add_plussign)));
                extra_info.put("force_one", storage.getBoolean(getKey(service, R.string.key_force_one)));
                extra_info.put("maint_optins", storage.getBoolean(getKey(service, R.string.key_maint_optins)));
                extra_info.put("maint_optouts", storage.getBoolean(getKey(service, R.string.key_maint_optouts)));
                extra_info.put("harvest_mode", storage.getBoolean(getKey(service, R.string.key_harvest_mode)));
                extra_info.put("batt_saver", storage.getBoolean(getKey(service, R.string.key_batt_saver)));

                extra_info.put("delete_days", storage.getString(getKey(service, R.string.key_delete_days)));
                extra_info.put("delete_msgs", storage.getString(getKey(service, R.string.key_delete_msgs)));

                extra_info.put("delete_days_active", storage.getBoolean(getKey(service, R.string.key_delete_days_active)));
                extra_info.put("delete_msgs_active", storage.getBoolean(getKey(service, R.string.key_delete_msgs_active)));

                extra_info.put("delete_contacts", storage.getBoolean(getKey(service, R.string.key_delete_contacts)));

                extra_info.put("callback_in_active", storage.getBoolean(getKey(service, R.string.key_callback_in_active)));
                extra_info.put("callback_out_active", storage.getBoolean(getKey(service, R.string.key_callback_out_active)));

                extra_info.put("callback_in_url", storage.getString(getKey(service, R.string.key_callback_in_url)));
                extra_info.put("callback_out_url", storage.getString(getKey(service, R.string.key_callback_out_url)));

                extra_info.put("callback_in_post", storage.getBoolean(getKey(service, R.string.key_callback_in_post)));
                extra_info.put("callback_out_post", storage.getBoolean(getKey(service, R.string.key_callback_out_post)));
                object.put("extra_info", extra_info);
            }
            if (!firstName.equals(""))
                object.put("first_name",firstName);
            if (!lastName.equals(""))
                object.put("last_name",lastName);

            if (!SBTConstants.MANUAL_LEVEL) {
            	Log.e("MANUAL_LEVEL", storage.getString("sim_membership_level",""));
            	object.put("membership_level",
            			SBTConstants.getLevelName(mon_limit,
	                            storage.getString("SubscriptionLevel", "").
	                            contains("Credits")));
            	
            	// sim membership level.
            	if (storage.getString("sim_membership_level","").equals("Unlimited - $29.99"))
            		object.put("sim_membership_level", "Unlimited");
            	else 
            		object.put("sim_membership_level", storage.getString("sim_membership_level","") );
            }
        	
            if (update != null) {
            	object.put("monthly_texts",update.count);
                object.put("monthly_scrubs",update.scrubCount);
                object.put("rollover_time",update.date);
            }
            
            object.put("device_id", Util.getDeviceId(service));
    	} catch (JSONException e) {
    	}
    	return object;
    }
    
    /**
     * Pushes the current counts without profile fields. The snapshot is passed to updateAcctWeb,
     * so any resend carries the same counts.
     */
    public void updateWPAfterPurchase() {
    	final Update update = new Update(service.MonthlyTextCount(), service.MonthlyScrubCount(), service.turnOverTime, service.TotalSentCount(), service.getBonusTexts(),service.getTotalBonusTexts(), service.getFreeBonusTexts());
    	updateAcctWeb.Url("https://mobile.textservice.example/data_update_secure");
        updateAcctWeb.addHeader("api_key", "YOUR_API_KEY");
        updateAcctWeb.addHeader("PostType", "JsonEncoded");
        
		JSONObject object = createUpdatePacket(this.storage, update, service, false);
		byte key[] = APIUtil.generateAESKey();
		// update 
		updateAcctWeb.setAESKey(key);
		final byte[] data = EncUtil.getEncodedJSON(service, key, object);
        updateAcctWeb.PostBytes(data, new AltWeb.ResponseListener() {
                boolean retried;

                @Override
                public void Response(String str) {
                    updateAcctWeb(str, update);
                }
                @Override
                public void GotError(String error, String stack) {
                    if (!retried) {
                        retried = true;
                        updateAcctWeb.PostBytes(data, this, false);
                    } else {
                        // send error to log
                        service.
                                sendLabelText("Unable to reach WP server to update account. Will try again later. Error: " + error + "  Stack: " + stack);
                    }
                }
            }, false);
    }
    
    /**
     * Posts the level and credentials with no counts; the reply goes to updateLevelAcctWeb.
     */
    public void updateWPServerLevel() {
    	updateAcctWeb.Url("https://mobile.textservice.example/data_update_secure");
        updateAcctWeb.addHeader("api_key", "YOUR_API_KEY");
        updateAcctWeb.addHeader("PostType", "JsonEncoded");

		JSONObject object = createUpdatePacket(this.storage, null, service, false);
		
		byte key[] = APIUtil.generateAESKey();
		// update 
		updateAcctWeb.setAESKey(key);
		final byte[] data = EncUtil.getEncodedJSON(service, key, object);
        updateAcctWeb.PostBytes(data, new AltWeb.ResponseListener() {
                boolean retried;

                @Override
                public void Response(String str) {
                    updateLevelAcctWeb(str);
                }
                @Override
                public void GotError(String error, String stack) {
                    if (!retried) {
                        retried = true;
                        updateAcctWeb.PostBytes(data, this, false);
                    } else {
                        // send error to log
                        service.
                                sendLabelText("Unable to reach WP server to update account. Will try again later. Error: " + error + "  Stack: " + stack);
                    }
                }
            }, false);
    }

    /**
     * Compares the reply's monthly count and rollover time with sentUpdate. A mismatch posts the
     * level again after one second, up to MAX_RESEND_TRIES times; a match pulls the full user
     * info. Replies that are not JSON are ignored.
     */
    private void updateLevelAcctWeb(String str) {
         try {
                 JSONObject obj = new JSONObject(str);
                 Long tsentText = APIUtil.getJSONLong(obj, "monthly_texts");
                 Long date = APIUtil.getJSONLong(obj, "rollover_time");

                 if (updateNeedsResend(sentUpdate, tsentText,date)) {
                     if (resends >= MAX_RESEND_TRIES) {
                         // quit, don't keep banging it
                         resends = 0;
                         return;
                     }
                     resends ++;
                     ThreadTimer.runOneTimeThread(new Runnable() {
                         @Override
                         public void run() {
                             try {
                                 Thread.sleep(1000);
                             } catch (InterruptedException ex) {
                                 // unable to sleep
                             }

                             updateWPServerLevel();
                         }
                     });

                 } else {
                     pullUserInfo(null);
                 }
             } catch (JSONException ex) {
             }
    }
    
	
	/**
	 * Posts only when given an update or when prefsUpdate is set. The flag is cleared right after
	 * the packet is built, so a second call before the next preference change sends nothing.
	 */
	private void updateWPServer(final Update update) {
		if (update != null || prefsUpdate) {
			updateAcctWeb.Url("https://mobile.textservice.example/data_update_secure");
	        updateAcctWeb.addHeader("api_key", "YOUR_API_KEY");
	        updateAcctWeb.addHeader("PostType", "JsonEncoded");

			JSONObject object = createUpdatePacket(this.storage, update, service, prefsUpdate);
			// lets clear preference update here to prevent more updates from happening
			if (prefsUpdate) {
				prefsUpdate = false;
			}
			
			byte key[] = APIUtil.generateAESKey();
			// update 
			updateAcctWeb.setAESKey(key);
			final byte[] data = EncUtil.getEncodedJSON(service, key, object);
            updateAcctWeb.PostBytes(data, new AltWeb.ResponseListener() {
                    boolean retried;

                    @Override
                    public void Response(String str) {
                        updateAcctWeb(str, update);
                    }
                    @Override
                    public void GotError(String error, String stack) {
                        if (!retried) {
                            retried = true;
                            updateAcctWeb.PostBytes(data, this, false);
                        } else {
                            // send error to log
                            service.
                                    sendLabelText("Unable to reach WP server to update account. Will try again later. Error: " + error + "  Stack: " + stack);
                        }
                    }
                }, false);
		}
	}

    /*************************/
    /* Text Sent Listeners */
    /***********************/
    public void TextSent() {
        // 1 live text sent
        textsSinceUpdate++;
        // Saved on every change so the count survives the service being stopped before the next
        // report.
        saveCounts();
    }

    public void TextSent(int debugTexts) {
        /*
         * several live texts sent
         */
        textsSinceUpdate += debugTexts;
        // The argument is added to the live count, not the debug count.
        saveCounts();
    }

    public void DebugTextSent(int debugTexts) {
        /*
         * several debug texts sent
         */
        debugTextsSinceUpdate += debugTexts;
        saveCounts();
    }

    public void DebugTextSent() {
        /*
         * 1 debug text sent
         */
        debugTextsSinceUpdate++;
        saveCounts();
    }

    /**
     * May go below zero; textCountWebReturn floors both counts after the next confirmed report.
     */
    public void DecreaseTextSent() {
        textsSinceUpdate--;
        saveCounts();
    }

    public void DecreaseDebugTextSent() {
        debugTextsSinceUpdate--;
        saveCounts();
    }

    /**
     * Final save of both counts when the timer is destroyed.
     */
    @Override
    public void onDestroy() {
        saveCounts();
    }

    /**
     * Posts the full profile and preferences with no counts and runs finished after either a reply
     * or an error, with no retry. finished is called without a null check, so callers must pass
     * one.
     */
    public void pushUserInfo(final Runnable finished) {
        updateAcctWeb.Url("https://mobile.textservice.example/data_update_secure");
        Log.e("pushUserInfo", "https://mobile.textservice.example/data_update_secure");
        updateAcctWeb.addHeader("api_key", "YOUR_API_KEY");
        updateAcctWeb.addHeader("PostType", "JsonEncoded");
        Log.e("pushUserInfo", "PostType JsonEncoded");
        JSONObject object = createUpdatePacket(this.storage, null, service, true);

        byte key[] = APIUtil.generateAESKey();
        // update
        updateAcctWeb.setAESKey(key);
        final byte[] data = EncUtil.getEncodedJSON(service, key, object);

        updateAcctWeb.PostBytes(data, new AltWeb.ResponseListener() {
            boolean retried;

            @Override
            public void Response(String str) {
                Log.e("pushUserInfo response", str);
                finished.run();
            }

            @Override
            public void GotError(String error, String stack) {
                finished.run();
            }
        }, false);

    }

    /**
     * Applies a partial profile pushed by the server: only present keys are read, and a value is
     * stored only when it differs. total_texts goes to TotalTextsSent and bonus_texts to
     * TotalBonusTexts, a missing number counting as 0. Any exception stops the remaining fields
     * and is printed.
     */
    public void updateBasicUserInfoFromFCM(String str_info) {
        try {
            JSONObject obj = new JSONObject(str_info);
            if (obj.has("first_name")) {
                String str_first_name =
                        APIUtil.getJSONString(obj, "first_name");
                if (str_first_name != null && !this.storage.getString("FirstName").equals(str_first_name)) {
                    this.storage.StoreString("FirstName", str_first_name);
                }
            }
            if (obj.has("last_name")) {
                String stLastName = APIUtil.getJSONString(obj, "last_name");
                if (stLastName != null && !this.storage.getString("first_name").equals(stLastName)) {
                    this.storage.StoreString("LastName", stLastName);
                }
            }
            if (obj.has("business_name")) {
                String str_business_name =
                        APIUtil.getJSONString(obj, "business_name");
                if (str_business_name != null &&
                        !this.storage.getString(this.getString(R.string.key_bus_name)).equals(str_business_name)) {
                    this.storage.StoreString(this.getString(R.string.key_bus_name), str_business_name);
                }
            }


            if (obj.has("phone")) {
                String str_phone_number =
                        APIUtil.getJSONString(obj, "phone");
                if (str_phone_number != null) {
                    String str = this.storage.getString(this.getString(R.string.key_cell_phone));
                    if (!Util.isEmpty(str_phone_number)) {
                        if (!str.equals(str_phone_number)) {
                            this.storage.StoreString(this.getString(R.string.key_cell_phone), str_phone_number);
                        }
                    }
                }
            }

            if (obj.has("address_1")) {
                String str_address_1 =
                        APIUtil.getJSONString(obj, "address_1");

                if (str_address_1 != null &&
                        !this.storage.getString(this.getString(R.string.key_bus_add1)).equals(str_address_1)) {
                    this.storage.StoreString(this.getString(R.string.key_bus_add1), str_address_1);
                }
            }

            if (obj.has("address_2")) {
                String str_address_2 =
                        APIUtil.getJSONString(obj, "address_2");
                if (str_address_2 != null && !this.storage.getString(this.getString(R.string.key_bus_add2)).equals(str_address_2)) {
                    this.storage.StoreString(this.getString(R.string.key_bus_add2), str_address_2);
                }
            }

            if (obj.has("city")) {
                String str_city = APIUtil.getJSONString(obj, "city");

                if (str_city != null && !this.storage.getString(this.getString(R.string.key_bus_city)).equals(str_city)) {
                    this.storage.StoreString(this.getString(R.string.key_bus_city), str_city);
                }
            }

            if (obj.has("state")) {
                String str_state =
                        APIUtil.getJSONString(obj, "state");
                if (str_state != null &&
                        !this.storage.getString(this.getString(R.string.key_bus_state)).equals(str_state)) {
                    this.storage.StoreString(this.getString(R.string.key_bus_state), str_state);
                }
            }


            if (obj.has("zipcode")) {
                String str_zipcode = APIUtil.getJSONString(obj, "zipcode");
                if (str_zipcode != null && !this.storage.getString(this.getString(R.string.key_bus_zip)).equals(str_zipcode)) {
                    this.storage.StoreString(this.getString(R.string.key_bus_zip), str_zipcode);
                }
            }

            if (obj.has("business_description")) {
                String str_business_desc = APIUtil.getJSONString(obj, "business_description");
                if (str_business_desc != null && !this.storage.getString(this.getString(R.string.key_bus_description)).equals(str_business_desc)) {
                    this.storage.StoreString(this.getString(R.string.key_bus_description), str_business_desc);
                }
            }

            if (obj.has("industry")) {
                String str_industry = APIUtil.getJSONString(obj, "industry");
                if (str_industry != null && !this.storage.getString(this.getString(R.string.key_ind_indstry)).equals(str_industry)) {
                    this.storage.StoreString(this.getString(R.string.key_ind_indstry), str_industry);
                }
            }

            if (obj.has("hours")) {
                String str_hours = APIUtil.getJSONString(obj, "hours");
                if (str_hours != null && !this.storage.getString(this.getString(R.string.key_ind_hours)).equals(str_hours)) {
                    this.storage.StoreString(this.getString(R.string.key_ind_hours), str_hours);
                }
            }

            if (obj.has("business_phone")) {
                String str_business_phone = APIUtil.getJSONString(obj, "business_phone");
                if (str_business_phone != null && !this.storage.getString(this.getString(R.string.key_bus_phone)).equals(str_business_phone)) {
                    this.storage.StoreString(this.getString(R.string.key_bus_phone), str_business_phone);
                }
            }

            if (obj.has("api_key")) {
                String apiValue = APIUtil.getJSONString(obj, "api_key");
                if (apiValue != null && !this.storage.getString(this.getString(R.string.key_api_key)).equals(apiValue)) {
                    this.storage.StoreString(this.getString(R.string.key_api_key), apiValue);
                }
            }

            if (obj.has("twilio_sid")) {
                String sid = APIUtil.getJSONString(obj, "twilio_sid");
                if (sid != null && !this.storage.getString(this.getString(R.string.key_phone_opts_twilio_sid)).equals(sid)) {
                    this.storage.StoreString(this.getString(R.string.key_phone_opts_twilio_sid), sid);
                }
            }
            if (obj.has("referrer_id")) {
                String referrerId = APIUtil.getJSONString(obj, "referrer_id");
                if (!Util.isEmpty(referrerId)) {
                    AffiliateUtil.getInstance().storeRefId(this.service,referrerId);
                }
            }
            if (obj.has("total_texts")) {
                long t_sent_total =
                        APIUtil.getJSONLong(obj, "total_texts");
                if(this.storage.getLong("TotalTextsSent") != t_sent_total){
                    this.storage.StoreLong("TotalTextsSent",t_sent_total);
                }
            }

            if (obj.has("bonus_texts")) {
                Long t_b_bonus =
                        APIUtil.getJSONLong(obj, "bonus_texts");
                String mon_bonus;

                if (t_b_bonus == null) {
                    t_b_bonus = 0L;
                }
                mon_bonus = t_b_bonus != null ? t_b_bonus + "" : "0";
                if(this.storage.getInt("TotalBonusTexts") != t_b_bonus.longValue()){
                    this.storage.StoreInt("TotalBonusTexts",Integer.parseInt(mon_bonus));
                }
            }
        } catch (Exception jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Builds the device chooser: this device's name goes in the text view and every other
     * registered device's name in the spinner, with pulling data checked by default. Continue with
     * replace-old checked looks up the chosen name's id and, if it differs from this device, asks
     * the server to switch on a worker thread, pulling data on Success and alerting and running
     * finished otherwise. Continue without it just pulls; Skip only runs finished.
     */
    private void bulidSwitchDeviceUI(final Context context, final  Runnable finished, final JSONArray jDevs, final int count) {
        BizDialog.Builder builder = new BizDialog.Builder(context);
        builder.setTitle("Select what to sync");
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.switch_device_dialog, null);

        final String currentDevId = Util.getDeviceId(context);
        final Spinner devices = (Spinner) layout.findViewById(R.id.spinnerDevices);
        final ArrayList<String> arrDevices = new ArrayList<>();
        String currentDevName = "";

        for(int i = 0; i < count; i ++) {
            try {
                JSONObject jDev = jDevs.getJSONObject(i);
                String devId = jDev.optString("device_id", "");
                if (!devId.equals(currentDevId)) {
                    arrDevices.add(jDev.optString("device_name", ""));
                } else {
                    currentDevName = jDev.optString("device_name", "");
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final TextView currentDevice = (TextView) layout.findViewById(R.id.textViewCurrentDevice);
        currentDevice.setText(currentDevName);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>
                        (context, R.layout.spinner_row_green, arrDevices);
        devices.setAdapter(adapter);
        if (arrDevices.size() > 0) {
            devices.setSelection(0);
        }

        RadioButton radioButtonPullingData = (RadioButton) layout.findViewById(R.id.radioButtonPullingData);
        radioButtonPullingData.setChecked(true);

        builder.setContentView(layout);
        // Sets the Continue button value
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

            // Returns the first id whose name matches, so devices sharing a name resolve to the
            // first one listed; an empty string when none match.
            public String getDeviceIdByName(String devName) {
                for(int i = 0; i < count; i ++) {
                    try {
                        JSONObject jDev = jDevs.getJSONObject(i);
                        if (jDev.optString("device_name", "").equals(devName)) {
                            return jDev.optString("device_id", "");
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return "";
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                RadioButton switchingDeIdButton = (RadioButton) layout.findViewById(R.id.radioButtonReplaceOld);
                if (switchingDeIdButton.isChecked()) {
                    final String newDevId = getDeviceIdByName(arrDevices.get(devices.getSelectedItemPosition()));
                    if (newDevId.equals(currentDevId)) {
                        BizNote.ShowAlert(context, "Please select a different device you want to replace.");
                    } else {
                        dialog.dismiss();
                        runOneTimeThread(new Runnable() {
                            @Override
                            public void run() {
                                byte key[] = APIUtil.generateAESKey();
                                final EncWeb switchDeviceIdWeb = new EncWeb(service);
                                switchDeviceIdWeb.Url(String.format("https://mobile.textservice.example/device_secure?action=switchDevice&oldDevice=%s&newDevice=%s", currentDevId, newDevId));
                                switchDeviceIdWeb.SSL(true);
                                switchDeviceIdWeb.addHeader("api_key", "YOUR_API_KEY");
                                switchDeviceIdWeb.addHeader("PostType", "JsonEncoded");
                                switchDeviceIdWeb.setAESKey(key);

                                JSONObject object = new JSONObject();
                                try {
                                    object.put("username", service.getStorage().getString("WordPressUserName"));
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Blocking post, made on the one-time worker thread started above.
                                String ret = switchDeviceIdWeb.PostReturnBytesNoThread(EncUtil.getEncodedJSON(service, key, object));
                                if ("Success".equalsIgnoreCase(ret)) {
                                    normalPullingData(finished);
                                }else {
                                    BizNote.ShowAlert(context, "Cannot switch device, please try again");
                                    if (finished!=null) {
                                        service.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finished.run();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                } else {
                    normalPullingData(finished);
                }
            }
        });


        builder.setNegativeButton("Skip", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finished!=null) {
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            finished.run();
                        }
                    });
                }
            }
        });
        builder.show();
    }

    /**
     * Pulls the account info first and starts the web sync from its callback with ack id -1;
     * finished is handed on to the sync. If pullUserInfo does not call back, neither the sync nor
     * finished runs.
     */
    private void normalPullingData(final Runnable finished) {
        pullUserInfo(new Runnable() {

            @Override
            public void run() {
                // And then do the backup to sync stuff.
                onlinePullFromWebSync(finished, -1);
            }

        });
    }

    /**
     * Loads the devices registered to the account with a blocking post on the calling thread. No
     * devices alerts and runs finished, exactly one pulls data directly, and more than one opens
     * the device chooser on the main thread. A null reply or malformed JSON shows a server error
     * and runs finished.
     */
    public void advancePullingData(final Context context, final Runnable finished) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        byte key[] = APIUtil.generateAESKey();
        final EncWeb loadDevicesWeb = new EncWeb(service);
        loadDevicesWeb.Url("https://mobile.textservice.example/device_secure?action=loadDevicesInfo");
        loadDevicesWeb.SSL(true);
        loadDevicesWeb.addHeader("api_key", "YOUR_API_KEY");
        loadDevicesWeb.addHeader("PostType", "JsonEncoded");
        loadDevicesWeb.setAESKey(key);

        JSONObject object = new JSONObject();
        try {
            object.put("username", service.getStorage().getString("WordPressUserName"));
        }catch (JSONException e) {
            e.printStackTrace();
        }

        String jData = loadDevicesWeb.PostReturnBytesNoThread(EncUtil.getEncodedJSON(service, key, object));

        if (jData!=null) {
            Log.e("pullUserInfo", "jData");
            try {
                final JSONObject jObj = new JSONObject(jData);
                // get throws JSONException when data is absent, so that case reaches the catch
                // below rather than the else branch.
                if (jObj.get("data") != null) {
                    final JSONArray jDevs = (JSONArray) jObj.get("data");
                    final int count = jDevs.length();
                    if (count == 0) {
                        // Error
                        runOneTimeThread(new Runnable() {
                            @Override
                            public void run() {
                                service.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        BizNote.ShowAlert(context, "Cannot find any device registered on server, please restart app and try again.");
                                        if (finished!=null) {
                                            service.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finished.run();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });

                    } else if (count == 1) {
                        // Restore data for it.
                        normalPullingData(finished);
                    } else {
                        runOneTimeThread(new Runnable() {
                            @Override
                            public void run() {
                                service.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bulidSwitchDeviceUI(context, finished, jDevs, count);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    runOneTimeThread(new Runnable() {
                        @Override
                        public void run() {
                            service.post(new Runnable() {
                                @Override
                                public void run() {
                                    BizNote.ShowAlert(context, "Cannot find any device registered on server, please restart app and try again.");
                                    if (finished!=null) {
                                        service.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finished.run();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }catch (JSONException e) {
                e.printStackTrace();
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        BizNote.ShowAlert(context, "Server error, please try again.");
                        if (finished!=null) {
                            finished.run();
                        }
                    }
                });
            }
        } else {
            Log.e("pullUserInfo", "else");
            runOneTimeThread(new Runnable() {
                @Override
                public void run() {
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            BizNote.ShowAlert(service, "Server error, please try again.");
                            if (finished!=null) {
                                service.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finished.run();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the backup in chunks. The isPulling guard applies only to the first chunk (id 0 or
     * -1), so follow-up chunks pass while the flag stays set. Each chunk's JSON is gzipped, then
     * encrypted, and sent with PostType Zip. Acknowledgements are sent only for ackId above 0.
     */
    public void onlinePushToWebSync(final long backupNextId, final String retId, final int ackId) {

        if ((backupNextId == 0 || backupNextId == -1) && isPulling)
            return;

        isPulling = true;
        pushToWebSyncStart();

        byte key[] = APIUtil.generateAESKey();
        final EncWeb df = new EncWeb(this.service);
        df.Url("https://mobile.textservice.example/redesign_backup_data_secure");
        df.SSL(true);
        df.addHeader("api_key", "YOUR_API_KEY");
        df.addHeader("PostType", "Zip");
        df.setAESKey(key);
        final SyncData sdata = SyncUtil.getInstance().newBackupForOnline(service, backupNextId, retId);
        df.PostBytes(EncUtil.getEncodedJSON(this.service, key, zipJSONData(sdata.packet.toString())), new AltWeb.ResponseListener() {
            @Override
            public void Response(String s) {
                Log.e("onlinePushToWebSync", s+" response");
                // Each acknowledged chunk is followed by the next one until nextId is -1. Only the
                // last chunk marks HasWebSynced, clears the sync flags and sends the ack. Any other
                // reply ends the sync as failed.
                if (s.contains("Backup File successfully transfered to BT server.")) {
                    if (sdata.nextId != -1) {
                        // send the next part
                        service.post(new Runnable() {
                            @Override
                            public void run() {
                                onlinePushToWebSync(sdata.nextId, sdata.groupName, ackId);
                            }
                        });
                    } else {
                        storage.StoreBoolean("HasWebSynced", true);
                        BizNote.ShowAlert(service, "Online backup sync complete!");       
                        pushToWebSyncStop();
                        if (ackId > 0) {
                        	GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.COMPLETED, null);
                        }
                    }
                } else {
                    BizNote.ShowAlert(service, "Online backup sync failed!");
                    pushToWebSyncStop();
                    if (ackId > 0) {
                        GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                    }
                }
            }

            @Override
            public void GotError(String s, String s2) {
            	BizNote.ShowAlert(service, "Online backup sync failed!");
                pushToWebSyncStop();
                if (ackId > 0) {
                	GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                }
            }
        }, false);

    }

    /**
     * Closing the writer finishes the gzip stream before the bytes are read; the writer uses the
     * platform default charset. Returns null on any failure.
     */
    private byte[] zipJSONData(String zipMe) {
        try {
            // Compress the bytes
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Writer os2 = new OutputStreamWriter(new GZIPOutputStream(os));
            os2.write(zipMe);
            os2.close();
            os.close();
            return os.toByteArray();
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads the message log and stats with the user name and device id; only an exact Success
     * reply counts as success. Acknowledgements are sent only for ackId above 0. An exception
     * while building the body is printed and nothing is sent.
     */
    public void statsSync(final int ackId) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("log", service.getMsgLog());
            obj.put("stats", StatsUtil.loadStats(service));
            obj.put("username", this.storage.getString("WordPressUserName"));
            obj.put("device_id", Util.getDeviceId(service));
            byte key[] = APIUtil.generateAESKey();
            EncWeb exw = new EncWeb(this.service);
            exw.Url("https://mobile.textservice.example/stats_sec");
            exw.SSL(true);
            exw.addHeader("api_key", "YOUR_API_KEY");
            exw.addHeader("PostType", "JsonEncoded");
            exw.setAESKey(key);
            exw.PostBytes(EncUtil.getEncodedJSON(service,key,obj), new AltWeb.ResponseListener() {
                @Override
                public void Response(String s) {
                    if ("Success".equals(s)) {
                        BizNote.ShowAlert(service, "Online stats sync complete!");
                        if (ackId > 0) {
                        	GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.COMPLETED, null);
                        }
                    } else {
                        BizNote.ShowAlert(service, "Online stats sync failed!");           
                        if (ackId > 0) {
                        	GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                        }
                    }
                }

                @Override
                public void GotError(String s, String s2) {
                	BizNote.ShowAlert(service, "Error: Online stats sync failed!");
                    if (ackId > 0) {
                    	GCMACKHandler.getInstance(service).UpdateServerStatus(ackId, GcmStatus.FAIL, null);
                    }
                }
            }, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void emailBackupSync(final long backupNextId, final String retId) {
        runOneTimeThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");
                String emails = new DataStore(service).getString("WordPressUserEmail");
                intent.putExtra(Intent.EXTRA_EMAIL, emails);
                intent.putExtra(android.content.Intent.EXTRA_STREAM, retId);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Belvivan Backup File");
            }
        });

    }
}
