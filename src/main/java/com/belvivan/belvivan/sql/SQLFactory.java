/*
 * Builds and opens SqlDb handles for each database file the app uses. Each getter fills a DBSchema
 * with named tables and column sets, sets a file name and that schema on a new SqlDb, and calls
 * initialize; some then add indexes. The getOld methods open other layouts, mostly with a
 * Customers table, and two of them share a file name with a current getter. getOldGroupsDb opens
 * through tryInit, raising the version after each downgrade error. Each getter call returns a new
 * SqlDb; only the factory itself is kept as one shared instance.
 */
package com.belvivan.belvivan.sql;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.belvivan.belvivan.util.SBTConstants;

/**
 * Simple abstract factory, returns references to all databases used by the application
 * Also has methods to abstract conversion of legacy databases
 *
 */
public class SQLFactory {


    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static SQLFactory mFact = null;

    /**
     * Private, so getInstance is the only way to obtain the factory.
     */
    private SQLFactory() {}

    public static SQLFactory getInstance() {
        if (mFact == null) {
            mFact = new SQLFactory();
        }
        return mFact;
    }

    /**
     * Returns false only when opening fails with a "downgrade database from" error, which callers
     * take as a cue to raise the version. Any other SQLiteException is passed on to the caller.
     */
    public boolean tryInit(SqlDb db) {
        try {
            db.initialize(true);
        } catch (SQLiteException sqle) {
            if (sqle.getMessage().contains("downgrade database from")) {
                return false;
            }
            throw sqle;
        }
        return true;
    }

    /**
     * Opens OneTimeBatch.db with a Contacts table; getOldOneTimeDb opens the same file but
     * describes a Customers table.
     */
    public SqlDb getOneTimeDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("Contacts", DBConst.ONE_TIME_COLUMNS);
        SqlDb oneBatch = new SqlDb(c);
        oneBatch.setDBSchema(sch);
        oneBatch.setDBName("OneTimeBatch.db");
        oneBatch.initialize();
        return oneBatch;
    }

    public SqlDb getScheduledMsgDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("Contacts", DBConst.SCHED_MSG_DB_COLUMNS);
        SqlDb oldDb = new SqlDb(c);
        oldDb.setDBName("ScheduledMessagesTemp.db");
        oldDb.setDBSchema(sch);
        oldDb.initialize();
        return oldDb;
    }

    /**
     * Same file name and columns as getOldTimedDb, but the table here is named Contacts rather
     * than Customers.
     */
    public SqlDb getTimedDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("Contacts", DBConst.TIMED_DB_COLUMNS);
        SqlDb oldDb = new SqlDb(c);
        oldDb.setDBSchema(sch);
        oldDb.setDBName("TimedFollowupDB");
        oldDb.initialize();
        return oldDb;
    }

    public SqlDb getMainDb(Context c) {
        DBSchema sch = new DBSchema();
        // Only Contacts passes explicit data types; the other seven tables are given column names
        // alone.
        sch.addTable("Contacts", DBConst.CONTACTS_COLUMNS, DBConst.CONTACTS_DATATYPES);
        sch.addTable("Groups", DBConst.REPLY_GROUP_COLUMNS);
        sch.addTable("Contact_Groups", DBConst.CONTACT_GROUP_COLUMNS);
        sch.addTable("Scheduled_Messages", DBConst.SCHED_COLUMNS);
        sch.addTable("Timed_Followups", DBConst.TIMED_COLUMNS);
        sch.addTable("Daily_Specials", DBConst.DAILY_COLUMNS);
        sch.addTable("Templates", DBConst.TEMPLATE_COLUMNS);
        sch.addTable("BlackList", DBConst.BLACK_LIST_COLUMS);
        SqlDb newDb = new SqlDb(c);
        newDb.setDBName("MainItems.db");
        newDb.setDBSchema(sch);
        newDb.initialize();
        // Indexes are created after initialize, once the Contacts table is in place, so
        // Phone_Number lookups can use idx_contact_phone.
        newDb.createIndex("Contacts", "Phone_Number", "idx_contact_phone");
        return newDb;
    }

    public SqlDb getOptOutDb(Context c) {
        DBSchema sch = new DBSchema();
        // Like Contacts in the main file, this table is given both column names and data types,
        // and it is indexed on Phone_Number below.
        sch.addTable("Contacts", DBConst.RMVD_COLUMNS, DBConst.RMVD_DATATYPES);
        SqlDb newDb = new SqlDb(c);
        newDb.setDBName("OptOuts.db");
        newDb.setDBSchema(sch);
        newDb.initialize();
        newDb.createIndex("Contacts", "Phone_Number", "idx_optout_phone");
        return newDb;
    }

    public SqlDb getSMSDb(Context c) {
        // The SMS, MMS and One_Time_Threads tables come from DBConst's shared schema;
        // getArchiveSMSDb builds the same schema and indexes on ArchiveSmsMmsData.db, so the two
        // files stay separate.
        DBSchema sch = DBConst.getSMSDbSchema();
        SqlDb newDb = new SqlDb(c);
        newDb.setDBSchema(sch);
        newDb.setDBName("SmsMmsData.db");
        newDb.initialize();
        newDb.createIndex("SMS", "thread_id", "idx_sms_thread");
        newDb.createIndex("MMS", "thread_id", "idx_mms_thread");
        newDb.createIndex("One_Time_Threads", "date", "idx_onetime_date");
        return newDb;
    }

    public SqlDb getArchiveSMSDb(Context c) {
    	DBSchema sch = DBConst.getSMSDbSchema();
    	SqlDb newDb = new SqlDb(c);
    	newDb.setDBSchema(sch);
    	newDb.setDBName("ArchiveSmsMmsData.db");
    	newDb.initialize();
    	newDb.createIndex("SMS", "thread_id", "idx_sms_thread");
    	newDb.createIndex("MMS", "thread_id", "idx_mms_thread");
    	newDb.createIndex("One_Time_Threads", "date", "idx_onetime_date");
    	return newDb;
    }
    
    /**
     * The single AI_Hashmap table is indexed on Phrase after initialize.
     */
    public SqlDb getHashMapDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("AI_Hashmap", DBConst.HASHMAP_COLUMNS);
        SqlDb hmapDb = new SqlDb(c);
        hmapDb.setDBName("LargeHashMap.db");
        hmapDb.setDBSchema(sch);
        hmapDb.initialize();
        hmapDb.createIndex("AI_Hashmap", "Phrase", "idx_phrase");
        return hmapDb;
    }

    public SqlDb getDailyDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("Contacts", DBConst.DAILY_DB_COLUMNS);
        SqlDb db = new SqlDb(c);
        db.setDBSchema(sch);
        db.setDBName("DailySpecialsTemp.db");
        db.initialize();
        return db;
    }

    /**
     * Opens FirstRemoved.db with a RemovedCustomers table built from SBTConstants columns, unlike
     * getOptOutDb, which uses OptOuts.db and an indexed Contacts table.
     */
    public SqlDb getOldOptOutDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("RemovedCustomers", SBTConstants.RMVD_NEW_CUST_COLUMNS);
        SqlDb oldDb = new SqlDb(c);
        oldDb.setDBName("FirstRemoved.db");
        oldDb.setDBSchema(sch);
        oldDb.initialize();
        return oldDb;
    }

    /**
     * The pre-3.2 daily file, "DailySpecials.db", with its "Customers" table; getDailyDb opens
     * "DailySpecialsTemp.db".
     */
    public SqlDb getOldDailyDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("Customers", SBTConstants.DAILY_CUST_COLUMNS);
        SqlDb dailyDb = new SqlDb(c);
        dailyDb.setDBSchema(sch);
        dailyDb.setDBName("DailySpecials.db");
        dailyDb.initialize();
        return dailyDb;
    }

    public SqlDb getOldTimedDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("Customers", DBConst.TIMED_DB_COLUMNS);
        SqlDb oldTimed = new SqlDb(c);
        oldTimed.setDBSchema(sch);
        oldTimed.setDBName("TimedFollowupDB");
        oldTimed.initialize();
        return oldTimed;
    }

    /**
     * Opens ScheduleFollowUps.db with a Customers table; getScheduledMsgDb uses
     * ScheduledMessagesTemp.db with a Contacts table instead.
     */
    public SqlDb getOldScheduledMsgDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("Customers", SBTConstants.RMVD_CUST_COLUMNS);
        SqlDb oldScheduled = new SqlDb(c);
        oldScheduled.setDBName("ScheduleFollowUps.db");
        oldScheduled.setDBSchema(sch);
        oldScheduled.initialize();
        return oldScheduled;
    }

    public SqlDb getOldOneTimeDb(Context c) {
        DBSchema sch = new DBSchema();
        sch.addTable("Customers", SBTConstants.DAILY_CUST_COLUMNS);
        SqlDb oldOnes = new SqlDb(c);
        oldOnes.setDBSchema(sch);
        oldOnes.setDBName("OneTimeBatch.db");
        oldOnes.initialize();
        return oldOnes;
    }

    public SqlDb getOldMainDb(Context c) {
        DBSchema sch = new DBSchema();
        // Columns and data types both come from SBTConstants rather than DBConst.
        sch.addTable("Customers", SBTConstants.CUST_COLUMNS2, SBTConstants.DATA_TYPES2);
        SqlDb sqlD = new SqlDb(c);
        // No setDBName call is made, so the file opened is whichever name the SqlDb holds without
        // one.
        sqlD.setDBSchema(sch);
        sqlD.initialize();
        // If initialize leaves the handle in batch mode, the batch is ended so the caller receives
        // it outside a batch.
        if (sqlD.inBatchMode()) {
            sqlD.endBatch();
        }
        return sqlD;
    }

    public SqlDb getOldGroupsDb(Context c) {
        DBSchema sch = new DBSchema();
        // The dummy table gives the schema one table to describe before the file's real tables are
        // known.
        sch.addTable("dummy", SBTConstants.GROUPSDB_COLUMNS);
        SqlDb tabDb = new SqlDb(c);
        tabDb.setDBName("GroupTables.db");
        tabDb.setDBSchema(sch);
        // Counts the version to try next; the first attempt runs before any setDBVersion call.
        int ver = 1;
        // Each downgrade failure bumps the version and retries; for a file whose stored version is
        // 3, if the first attempt fails, tries follow at 2 and then 3, and the loop stops at the
        // first open that succeeds. Any other SQLiteException leaves the loop through tryInit.
        while (!tryInit(tabDb)) {
            ++ver;
            tabDb.setDBVersion(ver);
        }
        // When the schema read with true reports more than the dummy table, the dummy is dropped
        // so only the file's own tables remain.
        if (tabDb.getDBSchema(true).tableCount() > 1) {
            tabDb.deleteTable("dummy");
        }
        return tabDb;
    }
}
