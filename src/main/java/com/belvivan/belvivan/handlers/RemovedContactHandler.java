/*
 * Keeps the opt-out database in rDb and uses it to purge numbers from the main contact store. Each
 * timer tick first does one-time maintenance: restoring a fresh database from the external backup
 * file, and deleting duplicate and placeholder rows. It then drains the removedNumbers queue one
 * number per tick, flushes contacts buffered while rDb was null, and otherwise rechecks removed
 * contacts last checked over six days ago, deleting their matches from the main database. The
 * timer runs at RUNNING_INTERVAL while there is work and returns to idleInterval, which the
 * Interval override remembers.
 */
package com.belvivan.belvivan.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.receivers.SentReceiver;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.PhoneList;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.Convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemovedContactHandler extends BaseHandler {

	/**
	 * Backup location under external storage; backupOptOutDb writes rDb here and checkForBackupDb
	 * restores from it.
	 */
	private static final String DB_SAVE = "/Android/data/com.sec.data/userinfo.db";
	/**
	 * TinyDB key recording that the one-time restore check has already run.
	 */
	private static final String DB_CHECK = "rchkfn.dat";
	private static final int RUNNING_INTERVAL = 100;
	/**
	 * A contact whose Last_Check is older than this becomes eligible for rescanning.
	 */
	private static final long CHECK_TIME = 518400000L; // 6 days
	
	private Set<Contact> addContacts;
	
	private boolean backupChecked;
	private boolean dupChecked;
	
	/**
	 * The last interval set through Interval(int) other than RUNNING_INTERVAL, restored when work
	 * runs out.
	 */
	private int idleInterval;
	private SqlDb rDb;
	private PhoneList removedNumbers;
	/**
	 * -1 means the size of rDb has not been read yet; checkForBackupDb does its work only while it
	 * is -1.
	 */
	private long curCount = -1;
	/**
	 * True while a recheck sweep is spread across ticks, one contact per tick.
	 */
	private boolean checking;
	
	private boolean manualRemoveCheck;
	
	/**
	 * Starts at 0, so the first eligible tick always begins a sweep.
	 */
	private long lastRemovedCheck;
	
	public RemovedContactHandler(CoreService service)
	{
		super(service);
		setupDB();
		removedNumbers = new PhoneList();
		removedNumbers.AllowDupes(false);
		
		addContacts = new HashSet<Contact>();
	}
	
	public void setupDB()
	{
		rDb = SQLFactory.getInstance().getOptOutDb(getService());
	}
	
	public Cursor queryDB(String where, String[] whereArgs)
	{
		return rDb.rawQuery(where, whereArgs);
	}
	
	public void addRemovedNumberToQueue(String number)
	{
		removedNumbers.add(number);
	}
	
	@Override
	public void dispatchTimerEvent()
	{
		// backupChecked is set before the attempt and reset on IllegalStateException, so that
		// failure is retried next tick; other exceptions propagate with the flag left true.
		if (!backupChecked)
		{
			backupChecked = true;
			try
			{
				checkForBackupDb();
			}
			catch (IllegalStateException eso)
			{
				backupChecked = false;
			}
		}
		
		if (!dupChecked)
		{
			dupChecked = true;
			checkForDuplicates();
			checkForBadRequests();
		}
		
		if (removedNumbers.size()>0)
		{
			if (Interval()!=RUNNING_INTERVAL)
				Interval(RUNNING_INTERVAL);
			
			// The newest queued number is taken, and processRemoveFromAll drops it from the queue,
			// so the queue shrinks by one per tick until it is empty.
			int last = removedNumbers.size() - 1;
			String number = removedNumbers.get(last);
			
			processRemoveFromAll(number);
			return;
		}
		else if (addContacts.size() > 0) {
			for (Contact c : addContacts) {
				c.insert(rDb);
			}
			addContacts.clear();
		}

		CoreService service = getService();
		
		SqlDb mainDb = service.getMainDb();
		
		if (checking)
		{
			if (Interval()!=RUNNING_INTERVAL)
				Interval(RUNNING_INTERVAL);
			
			Contact con = pullUncheckedNumber();
			if (con!=null)
			{
				scanOptOuts(service, mainDb, con);
			}
			else
			{
				checking = false;
				Interval(idleInterval);
			}
		}
		else
		{
			// Both default to true, so if reading them throws, the sweep below is skipped this
			// tick.
			boolean locked = true;
			boolean batchMode = true;
			try
			{
				locked = mainDb.getSQLiteDb().isDbLockedByCurrentThread();
				batchMode = mainDb.inBatchMode();
			}
			catch (IllegalStateException eexc)
			{
				//must not exist yet
			}
			
			if (!CoreService.bigOperation && !service.oneTimeTimerEngaged() && !locked && !batchMode) {	
				// The sweep waits while incoming texts are queued or an import is running.
				if (IncomingHandler.incomingQueue.size() > 0 || service.isImpoting()) return;
				
				// 43200000 ms is 12 hours, so a sweep starts at most twice a day unless a manual
				// check was requested. The backup and timestamp below run even when the main
				// database is empty.
				if (lastRemovedCheck + 43200000L < System.currentTimeMillis() || manualRemoveCheck)
				{
					if (service.getMainCount()>0)
					{
						checking = true;
						
						Contact con = pullUncheckedNumber();
						if (con!=null)
						{
							scanOptOuts(service, mainDb, con);
							Interval(RUNNING_INTERVAL);
						}
						else
						{
							SQLiteDatabase.releaseMemory();	
							checking = false;
							Interval(idleInterval);
						}
					}
	
					backupOptOutDb();
					
					lastRemovedCheck = System.currentTimeMillis();
				}
				else
				{
					if (Interval()!=idleInterval)
						Interval(idleInterval);
				}
			}
		}	
	}
	
	private void checkForBadRequests()
	{
		// LIKE without wildcards matches only the literal text in quotes, so this deletes rows
		// whose phone field holds that placeholder word.
		String where = "Phone_Number LIKE ?";
		String[] whereArgs = new String[] {"\"phone\""};
		rDb.delete("Contacts", where, whereArgs);
	}
	
	private void checkForDuplicates()
	{
		// Keeps the lowest _id for each Phone_Number and deletes the rest; for example, ids 3 and
		// 7 for one number leave only 3.
		String where = "_id not in (select min (_id) from Contacts group by Phone_Number)";
		rDb.delete("Contacts", where, null);
	}
	
	@Override
	public void Enabled(boolean enabled)
	{
		super.Enabled(enabled);
	}
	
	private Contact pullUncheckedNumber()
	{
		return getUncheckedNumberFromDb(rDb);
	}
	
	/**
	 * Returns one random contact last checked more than six days ago, or null when there is none.
	 * The query runs under the db lock, and the cursor is closed before returning.
	 */
	private static Contact getUncheckedNumberFromDb(SqlDb db)
	{
		Contact con = null;
		
		long lastCheck = System.currentTimeMillis() - CHECK_TIME;
		
		Query query = new Query()
			.select().from("Contacts")
			.where("Last_Check").lessThan(lastCheck)
			.orderBy("RANDOM()").limit(1);
		
		synchronized(db.getLock())
		{
			Cursor cursor = query.executeQuery(db);
			
			if (cursor!=null)
			{
				if (cursor.moveToFirst())
				{
					con = new Contact(cursor);	
				}
				cursor.close();
			}
			
		}
		return con;
	}

	/**
	 * Does nothing when the number is already in rDb; otherwise inserts it and purges it
	 * elsewhere, and queues it for the timer if either step throws.
	 */
	public void removeNumber(final String number)
	{
		if (ContactUtil.getInstance().getContact(rDb, number) == null) {
		
			Contact contact = new Contact();
			contact.setCreateDate(new Date().getTime());
			contact.setPhone(number);
			try {
				contact.insert(rDb);
				processRemoveFromAll(number);
			} catch (Exception e) {
				addRemovedNumberToQueue(number);
			}
		}
		
	}
	/**
	 * Deletes the number from main contacts and from the follow-up, special and one-time lists,
	 * then drops it from the queue. Finally it makes sure rDb has a row for it; a failed insert
	 * re-queues the number so the timer retries.
	 */
	private void processRemoveFromAll(String number) {
		ContactUtil contactUtil = ContactUtil.getInstance();
		Contact con = contactUtil.getContact(getMainDb(), number);
		if(con != null){
			contactUtil.deleteContact(getMainDb(), con);
		}
		
		//Also remove from these tables in case they are queued up 
		getService().removeFromTimeFollowUps(number);
		getService().removeFromScheduledFollowups(number);
		getService().removeFromDailySpecials(number);
		getService().removeFromOneTime(number);

		int pos = removedNumbers.indexOf(number);
		if (pos!=-1)
			removedNumbers.remove(pos);

		if(ContactUtil.getInstance().getContact(rDb, number) == null){
			Contact contact = new Contact();
			contact.setPhone(number);
			try{
				contact.insert(rDb);
			} catch (Exception e){
				addRemovedNumberToQueue(number);
			}
		}
	}
	
	/**
	 * Any interval other than RUNNING_INTERVAL is remembered as idleInterval, so an idle setting
	 * survives the switches to 100 ms.
	 */
	@Override
	public void Interval(int ms)
	{
		super.Interval(ms);
		if (ms != RUNNING_INTERVAL)
			idleInterval = ms;
	}
	
	/**
	 * A missing table or a code 11 error deletes and recreates the db file, and other SQLite
	 * errors are rethrown. The first time the flag is false, an empty rDb is replaced by the
	 * external backup if one exists; rDb is closed during the copy and reinitialized after.
	 */
	private void checkForBackupDb()
	{
		TinyDB tiny = new TinyDB(getService());
		
		boolean local = Convert.toBoolean(tiny.GetValue(DB_CHECK, false));
		
		if (curCount==-1)
		{	
			try
			{
				curCount = DBUtil.GetRemovedSize(rDb);	
			}
			catch (SQLiteException esq )
			{
				String message = esq.getMessage();
				if (message.contains("no such table") || message.contains("code 11"))
				{
					DBUtil.deleteDBFile(rDb);
					setupDB();
					curCount = 0;
				}
				else
				{
					throw new SQLiteException(esq.getMessage());
				}
			}
			
			if (local == false)
			{
				File file = new File(Environment.getExternalStorageDirectory(), DB_SAVE);
				
				if (curCount<1 && file.exists())
				{	
					String dbPath = rDb.getDBPath();
					rDb.closeDb();
					Util.copyFile(file.getPath(), new File(dbPath));
					rDb.initialize();
				}
			
				tiny.StoreValue(DB_CHECK, true);	
			}
		}
	}

	/**
	 * rDb is closed while its file is copied out and reinitialized afterwards. If the target path
	 * ended up as a directory, that directory is deleted before an empty file is created to copy
	 * into.
	 */
	public void backupOptOutDb() {
		String dbPath = rDb.getDBPath();
		rDb.closeDb();
		
		File file = new File(Environment.getExternalStorageDirectory(), DB_SAVE);
		file.mkdirs();
		if (file.isDirectory())
		    file.delete();
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Util.copyFile(dbPath, file);
		
		rDb.initialize();	
	}
	
	/**
	 * Deletes every main-database contact whose Phone_Number equals the stripped number. It then
	 * waits until rDb is not locked by this thread and stamps Last_Check with now, so the contact
	 * is not picked again for six days. It also removes the number from all databases and clears
	 * any pending manual request.
	 */
	private void scanOptOuts(CoreService service, SqlDb sql, Contact con)
	{
		ContactUtil contactUtil = ContactUtil.getInstance();
		
		final String number = con.getPhone();
		Query query = new Query()
			.select().from("Contacts")
			.where("Phone_Number").equalTo(Util.stripOne(number));
		
		List<Contact> contacts = new ArrayList<Contact>();
		
		synchronized(sql.getLock())
		{
			Cursor cursor = query.executeQuery(sql);
			
			if (cursor!=null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						Contact contact = new Contact(cursor);
						contacts.add(contact);
					}
					while (cursor.moveToNext());
				}
				
				cursor.close();
			}
			
			
		}
		
		//remove them from the contact table also
		
		final int contactSize = contacts.size(); 
		for (int x=0; x<contactSize; x++)
		{
			contactUtil.deleteContact(sql, contacts.get(x));
		}
		
		long now = System.currentTimeMillis();
		
		while (rDb.getSQLiteDb().isDbLockedByCurrentThread())
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException eexc) {}
		}
		con.setLastCheck(now);
		con.update(rDb);
		service.removeFromAllDatabases(con.getPhone());
		
		if (manualRemoveCheck)
		{
			manualRemoveCheck = false;
		}
	}
	
	public SqlDb getRemovedDb()
	{
		return rDb;
	}
	
	public boolean isChecking()
	{
		return checking;
	}
	
	/**
	 * Deleting the rDb row opts the number back in; RemoveFromOptOutDB then refreshes the external
	 * backup.
	 */
	private static void processOptIn(SqlDb db, String number) {
		db.delete("Contacts", "Phone_Number=?", new String[]{Util.stripOne(number)});
	}
	
	public void RemoveFromOptOutDB(String number)
	{
		processOptIn(rDb, number);
		backupOptOutDb();
	}
	
	public void setManualRemoveCheck(boolean been)
	{
		manualRemoveCheck = been;
	}

	
	@Override
	public void clearDB() {

	}

	@Override
	public void closeDB() {
		rDb.closeDb();
	}

	@Override
	public SentReceiver createSentReceiver() {
		return null;
	}

	@Override
	public int getType() {
		return 8565;
	}

	/**
	 * While rDb is null, contacts are buffered in addContacts and inserted by the timer once
	 * removedNumbers is empty; otherwise each is inserted at once with a creation date.
	 */
	public synchronized void addRemovedCustomer(Contact contact) {
		if (rDb == null){
			addContacts.add(contact);
		} else {
			contact.setCreateDate(new Date().getTime());
			contact.insert(rDb);
		}
	}
	/**
	 * A null or empty number returns false. A null rDb gets one 1000 ms wait and one setup attempt
	 * before the method gives up and returns false.
	 */
	public boolean isInRmvdDatabase(String number){
		if (number != null && !number.equals("")){
			int unfaultTime = 1000;
			if (rDb == null){
				try {
					Thread.sleep(unfaultTime);
				} catch (InterruptedException e) {}
				if (rDb == null) setupDB();
				if (rDb == null) return false;
			} 
			return isInDatabase(rDb, number);
		} else {
			return false;
		}
	}
	private boolean isInDatabase(SqlDb db, String number){
		return DBUtil.inRDb(rDb, number);
	}
}
