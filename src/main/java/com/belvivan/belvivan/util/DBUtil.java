/*
 * Static helpers run queries and file swaps against SqlDb databases: lookups of contacts, groups
 * and priorities, bulk normalisation of 11-character numbers that begin with 1, and replacement of
 * a live database file with an imported one. Each Query is built and run while holding the db's
 * lock, and its cursor is read and closed inside that block. The import methods close the live db,
 * keep a temporary copy of its file, stream the new file over it and reopen it, restoring the copy
 * and showing an alert when reopening or copying fails. A separate SMS thread database records
 * which incoming messages have been handled, so stripProcessed returns each one only once.
 */
package com.belvivan.belvivan.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.sms.ThreadSms;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.DBSchema;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Instance methods such as getContact and groupExists need the object from getInstance; the rest
 * are static.
 */
public class DBUtil {
	
	public static final int ALL_CONTACTS = 0;
	public static final int RESP_ONCE = 1;
	public static final int RESP_TWICE = 2;
	public static final int STANDARD_RESP = 3;
	public static final int CUSTOM_RESP = 4;
	public static final int CUSTOM_GROUP = 5;
	public static final int ERROR_NO_GROUP = -1;
	
	public final static String SMS_BKUP_DB = "AllMessages.db";
	
	public final static String MISC_FILE = "MiscData.bkp";
	public final static String PREFS_FILE = "PrefsData.bkp";
	
	public final static String MAIN_DB = "BackedupContacts.db";
	public final static String GROUPS_DB = "GroupTables.db";
	public final static String GROUPS_DB_BKUP = "BackedupGroupTables.db";
	
	public final static String T_FOLLOW_DB = "TimedFollowupDB";
	public final static String S_FOLLOW_DB = "ScheduleFollowUps.db";
	public final static String AUTO_DB = "BackedupAutoFollowups.db";
	public final static String ONETIME_DB = "OneTimeBatch.db";
	public final static String DAILY_DB = "DailySpecials.db";
	
	public final static String RMVD_DB = "FirstRemoved.db";
	public final static String RMVD_DB_FILE = "BackedupOptOuts.db";
	
	public static final String PH_NUM = "PhoneNumber";
	public static final String MSG = "Message";
	public static final String TIME_OF_TEXT = "TimeOfText";
	
	/**Device SMS thread db constants**/
	public final static String SMS_THREAD_DB = "SMSThread.db";
	public final static String THREAD_TABLE = "DeviceSMSThread";
	/**
	 * Column order matches the positional values passed to insert in addToProcessed and
	 * stripProcessedThreadMessages: number, then message, then time of text.
	 */
	public final static String[] THREAD_COLUMNS = new String[]{PH_NUM,MSG,TIME_OF_TEXT};
	
	private static DBUtil mUtil;
	
	private DBUtil(){
		
	}
	
	/**
	 * The instance is created on the first call and reused after that; the private constructor
	 * leaves this as the only way to get one.
	 */
	public static DBUtil getInstance(){
		if(mUtil == null)
			mUtil = new DBUtil();
		return mUtil;
	}
	
	/**
	 * The path is read before closeDb so the file can still be located and deleted once the
	 * connection is closed.
	 */
	public static void deleteDBFile(SqlDb db){
		
		String path = db.getDBPath();
		db.closeDb();
		File dbFile = new File(path);
		dbFile.delete();
	}
	
	/**
	 * Returns one more than the highest Priority among Groups whose Type is AutoReply.CUSTOM, so a
	 * maximum of 3 gives 4. When nothing matches, MAX yields NULL, which the cursor reads as 0, so
	 * the first custom group gets 1. A null cursor also gives 1.
	 */
	public int getNextPriority(SqlDb db)
	{
		int ret = 0;
		Query q = new Query()
			.selectMax("Priority")
			.from("Groups")
			.where("Type").equalTo(AutoReply.CUSTOM);
			synchronized (db.getLock()) {
				Cursor c = q.executeQuery(db);
				if(c != null) {
					if(c.moveToFirst())
						ret = c.getInt(0);
					c.close();
				}
				return ++ret;
			}
	}
	
	/**
	 * Each underscore in LIKE matches exactly one character, so only numbers of exactly eleven
	 * characters starting with 1 are changed: 15551234567 becomes 5551234567. If the single UPDATE
	 * throws a constraint exception, the work falls back to manualRemoveOnes, which handles one
	 * row at a time.
	 */
	public static void removeOnes(SqlDb db){
		try{
			synchronized(db.getLock()){
				db.getSQLiteDb().execSQL("UPDATE Contacts SET Phone_Number = SUBSTR(Phone_Number" +
						",2) WHERE Phone_Number LIKE '1" + "__________" + "'");
			}
		}
		catch(SQLiteConstraintException e){
			manualRemoveOnes(db);
		}
	}
	
	/**
	 * All matching contacts are loaded and the cursor is closed before any update, so no row
	 * changes while it is being read. Each contact is updated separately inside one batch. When a
	 * shortened number breaks a constraint, that contact is deleted instead of being left with its
	 * leading 1.
	 */
	private static void manualRemoveOnes(SqlDb db){
		ArrayList<Contact> contactsToDel = new ArrayList<Contact>();
		
		Query q = new Query()
			.select()
			.from("Contacts")
			.where("Phone_Number")
			.likeNoWild("1" + "__________");
		
		synchronized(db.getLock()){
			Cursor c = q.executeQuery(db);
			if(c != null){
				if(c.moveToFirst()){
					do{
						contactsToDel.add(new Contact(c));
					}while(c.moveToNext());
				}
				c.close();
			}
		}
		
		int size = contactsToDel.size();
		db.startBatch();
		for(int i = 0; i < size; i++){
			Contact tmp = contactsToDel.get(i);
			// substring(1) drops the first character, which the LIKE pattern guarantees is a 1.
			tmp.setPhone(tmp.getPhone().substring(1));
			
			try{
				tmp.update(db);
			}
			catch(SQLiteConstraintException e){
				ContactUtil.getInstance().deleteContact(db, tmp);
			}
		}
		db.endBatch();
		
		SqlDb.clearMemory();
	}
	
	/**
	 * Wraps the value in double quotes, as stored in the contacts' group column
	 */
	public static String addQuotes(long in){
		return "\"" + String.valueOf(in) + "\"";
	}
	
	/**
	 * Exception to throw if the current db isn't open
	 */
	public static class DBNotOpenException extends RuntimeException{
		
		private static final long serialVersionUID = -776820057995227063L;
		
	}
	
	/**
	 * The match is by name alone, so every row in Groups with that name is removed.
	 */
	public void deleteGroup(SqlDb db, String groupName){
		db.delete("Groups", "Name=?", new String[]{groupName});
	}
	
	/**
	 * Returns the id of the specified group, or -1 if it isn't found
	 */
	public static long getGroupId(SqlDb db, String name){
		long ret = -1;
		Query q = new Query()
			.select("_id")
			.from("Groups")
			.where("Name")
			.equalTo(name);
		
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if(c != null){
				if(c.moveToFirst()){
					ret = c.getLong(0);
				}
				c.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true if this group already exists, false otherwise
	 */
	public boolean groupExists(SqlDb db, String groupName){
		boolean ret = false;
		Query q = new Query()
			.select("_id")
			.from("Contact_Groups")
			.where("Name")
			.equalTo(groupName);
		
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if(c != null){
				ret = c.moveToFirst();
				c.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true if this user is in the group with groupId
	 */
	public boolean inGroup(SqlDb db, String phone, long groupId){
		boolean ret = false;
		Query q = new Query()
			.selectRaw(new String[]{"COUNT(*)"})
			.from("Contacts")
			.where("Phone_Number")
			.equalTo(phone)
			.and("C_Groups")
			.like(addQuotes(groupId));
		
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if(c != null){
				if(c.moveToFirst()){
					ret = (c.getInt(0) > 0);
				}
				c.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * True only when one row has the same number, message and time of text; the same text sent at
	 * another time counts as new.
	 */
	public static boolean threadMessageProcessed(SqlDb db, String number, String message, long timeOfText){
		boolean returner = false;
		Query q = new Query()
			.select("_id")
			.from(THREAD_TABLE)
			.where(PH_NUM)
			.equalTo(number)
			.and(MSG)
			.equalTo(message)
			.and(TIME_OF_TEXT)
			.equalTo(timeOfText);
		
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if(c != null){
				returner = c.moveToFirst();
				c.close();
			}
		}
		
		return returner;
	}
	
	/**
	 * Returns null when no contact has this exact number. Unlike newInDb and inRDb, no leading 1
	 * is stripped here.
	 */
	public Contact getContact(SqlDb db, String number)
	{
		Contact ret = null;
		
		Query q = new Query()
			.select(DBConst.CONTACTS_COLUMNS_ID)
			.from("Contacts")
			.where("Phone_Number")
			.equalTo(number);
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if(c != null){
				if(c.moveToFirst())
					ret = new Contact(c);
				c.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Counts every row of Contacts in whichever db the caller passes in.
	 */
	public static long GetRemovedSize(SqlDb db){
		long returner = 0;
		Query q = new Query()
			.selectRaw(new String[]{"COUNT(*)"})
			.from("Contacts");
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if(c != null){
				if(c.moveToFirst()){
					returner = c.getInt(0);
				}
				c.close();
			}
		}
		return returner;
	}
	
	/**
	 * Looks for BackedupAutoFollowups.db in the same folder as dbLocation and copies its bytes
	 * over the live db file. The temporary copy is made only after both files are found to exist.
	 */
	public static void copyAutoDb(SqlDb db, String dbLocation, BTService context){
		File temp = new File(Environment.getExternalStorageDirectory(), "TempBackup.db");
		
		File dbLocParent = (new File(dbLocation)).getParentFile();
		File autoFile = new File(dbLocParent, "BackedupAutoFollowups.db");
		
		String originDbLoc = db.getDBPath();
		db.closeDb();
		File originDb = new File(originDbLoc);
		
		if(!autoFile.exists() || !originDb.exists())
			return;
		
		// A copy of the current db file is kept in TempBackup.db on external storage and deleted in
		// the finally block.
		Util.copyFile(originDb.getAbsolutePath(), temp);

		
		FileInputStream fis;
		try {
			fis = new FileInputStream(autoFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		BufferedInputStream bis = new BufferedInputStream(fis);
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(originDb);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		byte[] data = new byte[1024];
		
		int readResult = 0;
		try{
			// read returns -1 at end of stream. Each write copies only readResult bytes, so a
			// final partial chunk of 300 bytes is written as 300, not 1024.
			while(((readResult = bis.read(data)) >= 0)){
				bos.write(data, 0, readResult);
			}
			
			// Both streams are closed, and the output flushed, before openDBFile so the reopened
			// database sees the complete new file.
			bis.close();
			
			bos.flush();
			bos.close();
			
			try{
				// Reopening also checks the file. If SQLite rejects the copied file, the db is
				// closed, the saved copy is written back and the user is alerted.
				db.openDBFile(originDbLoc);
			}
			catch(SQLiteException e){
				db.closeDb();
				Util.copyFile(temp.getAbsolutePath(), originDb);
				BizNote tmp = new BizNote(context);
				tmp.ShowAlert("Invalid file. Db import failed. Try a different file.");
			}
		}
		catch(IOException e){
			e.printStackTrace();
			Util.closeStreams(bis, bos);
			Util.copyFile(temp.getAbsolutePath(), originDb);
			try{
				db.openDBFile(originDbLoc);
			}
			catch(SQLiteException e1){
				e1.printStackTrace();
			}
			BizNote tmp = new BizNote(context);
			tmp.ShowAlert("Db import failed. Try a different file.");
		}
		finally{
			// Runs after both success and failure inside the try block, removing the temporary
			// copy from external storage.
			temp.delete();
		}
	}
	
	/**
	 * Performs the same swap as copyAutoDb, but the source file is passed in directly instead of
	 * being looked up beside another path.
	 */
	public static void copyNewAutoDb(SqlDb db, File autoFile, BTService context){
		File temp = new File(Environment.getExternalStorageDirectory(), "TempBackup.db");

		String originDbLoc = db.getDBPath();
		db.closeDb();
		File originDb = new File(originDbLoc);
		
		if(!autoFile.exists() || !originDb.exists())
			return;
		
		Util.copyFile(originDb.getAbsolutePath(), temp);

		
		FileInputStream fis;
		try {
			fis = new FileInputStream(autoFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		BufferedInputStream bis = new BufferedInputStream(fis);
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(originDb);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		byte[] data = new byte[1024];
		
		int readResult = 0;
		try{
			while(((readResult = bis.read(data)) >= 0)){
				bos.write(data, 0, readResult);
			}
			
			bis.close();
			
			bos.flush();
			bos.close();
			
			try{
				db.openDBFile(originDbLoc);
			}catch(SQLiteException e){
				db.closeDb();
				Util.copyFile(temp.getAbsolutePath(), originDb);
				BizNote tmp = new BizNote(context);
				tmp.ShowAlert("Invalid file. Db import failed. Try a different file.");
			}
		}
		catch(IOException e){
			e.printStackTrace();
			Util.closeStreams(bis, bos);
			Util.copyFile(temp.getAbsolutePath(), originDb);
			new BizNote(context).ShowAlert("Db import failed. Try a different file.");
		}
		finally{
			temp.delete();
		}
	}
	
	/**
	 * Performs the same swap for a groups database; it differs from copyNewAutoDb only in logging
	 * the SQLiteException before restoring.
	 */
	public static void copyNewGroupsDb(SqlDb db, File groupsFile, BTService context)
	{
		File temp = new File(Environment.getExternalStorageDirectory(), "TempBackup.db");
		
		String origenDbLoc = db.getDBPath();
		db.closeDb();
		File originDB = new File(origenDbLoc);
		
		if(!groupsFile.exists() || !originDB.exists())
			return;
		
		Util.copyFile(originDB.getAbsolutePath(), temp);
		
		FileInputStream fis;
		try {
			fis = new FileInputStream(groupsFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		BufferedInputStream bis = new BufferedInputStream(fis);
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(originDB);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		byte[] data = new byte[1024];
		
		int readResult = 0;
		try{
			while(((readResult = bis.read(data)) >= 0)){
				bos.write(data, 0, readResult);
			}
			
			bis.close();
			
			bos.flush();
			bos.close();
			
			try{
				db.openDBFile(origenDbLoc);
			}catch(SQLiteException e){
				e.printStackTrace();
				db.closeDb();
				Util.copyFile(temp.getAbsolutePath(), originDB);
				BizNote tmp = new BizNote(context);
				tmp.ShowAlert("Invalid file. Db import failed. Try a different file.");
			}
		}
		catch(IOException e){
			e.printStackTrace();
			Util.closeStreams(bis, bos);
			Util.copyFile(temp.getAbsolutePath(), originDB);
			new BizNote(context).ShowAlert("Db import failed. Try a different file.");
		}
		finally{
			temp.delete();
		}
	}
	
	/**
	 * Returns true if the number, with a leading 1 stripped, is in the database
	 */
	public static boolean newInDb(SqlDb db, String number){
		boolean returner = false;
		
		Query q = new Query()
			.select("_id")
			.from("Contacts")
			.where("Phone_Number")
			.equalTo(Util.stripOne(number));
		
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if(c != null){
				returner = c.moveToFirst();
				c.close();
			}
		}
		
		return returner;
	}
	
	/**
	 * Runs the same lookup as newInDb, but answers from COUNT(*) instead of from whether a row
	 * exists.
	 */
	public static boolean inRDb(SqlDb db, String number){
		boolean returner = false;
		
		Query q = new Query()
			.selectRaw(new String[]{"COUNT(*)"})
			.from("Contacts")
			.where("Phone_Number")
			.equalTo(Util.stripOne(number));
		
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if(c != null){
				if(c.moveToFirst())
					returner = (c.getInt(0) > 0);
				c.close();
			}
		}
		
		return returner;
	}
	
	/**
	 * String.valueOf turns a null name into the text null, so a null argument looks for a table
	 * named null instead of failing. For example, a'b is sent as 'a''b'.
	 */
	public static boolean tableExists(String name, SqlDb db){
		boolean returner = false;
		// escape single quotes so the name can't break out of the literal
		String strQ = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + String.valueOf(name).replace("'", "''") + "'";
		Query q = new Query()
			.manualStatement(strQ);
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if(c != null){
				returner = c.getCount() > 0;
				c.close();
			}
		}
		return returner;
	}
	
	/**
	 * Opens SMS_THREAD_DB with a one-table schema and returns how many messages have been recorded
	 * as processed.
	 */
	public static long getStoredSize(BTService context){
		long returner = 0;
		//use the general thread column names and stuff

		DBSchema dbThread = new DBSchema();
		dbThread.addTable(THREAD_TABLE, THREAD_COLUMNS);
		
		SqlDb sql = new SqlDb(context);
		sql.setDBName(SMS_THREAD_DB);
		sql.setDBSchema(dbThread);
		sql.initialize();
		
		Query q = new Query()
			.selectRaw(new String[]{"COUNT (*)"})
			.from(THREAD_TABLE);
		synchronized (sql.getLock()) {
			Cursor c = q.executeQuery(sql);
			if(c != null){
				if(c.moveToFirst())
					returner = c.getInt(0);
				c.close();
			}
		}
		
		return returner;
	}
	
	/**
	 * Opens the thread db and passes the list on; each returned pair is the number and message of
	 * a message seen for the first time.
	 */
	public static TwinList<String, String> stripProcessed(BTService context, ArrayList<ThreadSms> splitted){
		DBSchema dbThread = new DBSchema();
		dbThread.addTable(THREAD_TABLE, THREAD_COLUMNS);
		
		SqlDb sql = new SqlDb(context);
		sql.setDBName(SMS_THREAD_DB);
		sql.setDBSchema(dbThread);
		sql.initialize();
		
		return stripProcessedThreadMessages(sql, splitted);
	}
	
	/**
	 * Records one message as processed without checking whether it is already stored, so calling
	 * it twice stores two rows.
	 */
	public static void addToProcessed(Context context, ThreadSms add){
		DBSchema dbThread = new DBSchema();
		dbThread.addTable(THREAD_TABLE, THREAD_COLUMNS);
		
		SqlDb sql = new SqlDb(context);
		sql.setDBName(SMS_THREAD_DB);
		sql.setDBSchema(dbThread);
		sql.initialize();
		
		sql.insert(THREAD_TABLE, add.getNumber(), add.getMessage(), String.valueOf(add.getTimeTextedIn()));
	}
	
	/**
	 * Each new message is inserted right after it is added to the result, so a later identical
	 * entry in the same list, with the same number, message and time, is found and skipped. Two
	 * copies of one text therefore yield a single pair, and input order is kept.
	 */
	private static TwinList<String, String> stripProcessedThreadMessages(SqlDb sql, ArrayList<ThreadSms> toStrip){
		TwinList<String, String> unprocessed = new TwinList<String, String>();

		int length = toStrip.size();
		for(int i = 0; i < length; i++){
			ThreadSms tmp = toStrip.get(i);
			if(!threadMessageProcessed(sql, tmp.getNumber(), tmp.getMessage(), tmp.getTimeTextedIn())){
				unprocessed.add(tmp.getNumber(), tmp.getMessage());
				sql.insert(THREAD_TABLE, tmp.getNumber(), tmp.getMessage(), String.valueOf(tmp.getTimeTextedIn()));
			}
		}
		return unprocessed;
	}
}
