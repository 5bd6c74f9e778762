/*
 * Migrates pre-3.2 data into the newer schema. convertData first turns the old DataStore settings
 * into auto replies with linked contact groups, timed follow-ups, daily specials, scheduled
 * campaigns and templates, and makes sure a catch-all reply exists. Next, the phone numbers in
 * each old per-feature database (one-time, scheduled, timed, daily, opt-out) are copied into its
 * replacement, and each old file is deleted. Last, contacts are imported from the old main and
 * group databases, and they are placed in groups by looking up the group names that convertData
 * created, so that step has to run first. During a run ImportUtil.dupes holds a fresh set; it is
 * reset to null at the end, and SBTConstants.REFRESH_COUNTS is raised.
 */
package com.belvivan.belvivan.conversion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.Template;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.FollowUpStore;
import com.belvivan.belvivan.util.ImportUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.SimpleStore;
import com.belvivan.belvivan.util.SpecialStore;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.BTForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class ConvertTo32 {

	/**
	 * The single instance, created on the first getInstance call.
	 */
	private static ConvertTo32 c;

	//old timed followup data
	public static final String TTL_SNT = "TotalTextsSent";
	public static final String AUTO_1_ON = "Auto1DayResp";
	public static final String AUTO_3_ON = "Auto3DayResp";
	public static final String AUTO_10_ON = "Auto10DayResp";
	public static final String AUTO_30_ON = "Auto30DayResp";
	public static final String AUTO_60_ON = "Auto60DayResp";
	public static final String AUTO_90_ON = "Auto90DayResp";
	public static final String AUTO_120_ON = "Auto120DayResp";
	public static final String AUTO_180_ON = "Auto180DayResp";

	public static final String WORDS_1DAYS = "1DayReplyText";
	public static final String WORDS_3DAYS = "3DayReplyText";
	public static final String WORDS_10DAYS = "10DayReplyText";
	public static final String WORDS_30DAYS = "30DayReplyText";
	public static final String WORDS_60DAYS = "60DayReplyText";
	public static final String WORDS_90DAYS = "90DayReplyText";
	public static final String WORDS_120DAYS = "120DayReplyText";
	public static final String WORDS_180DAYS = "180DayReplyText";
	/**
	 * Indexed in parallel with TimedUtil.F_NAMES in convertTimedFollowups: entry i supplies the
	 * message for follow-up name i, so the two arrays must keep the same order.
	 */
	public static final String[] TIMED_MSGS = new String[]{
			WORDS_1DAYS,
			WORDS_3DAYS,
			WORDS_10DAYS,
			WORDS_30DAYS,
			WORDS_60DAYS,
			WORDS_90DAYS,
			WORDS_120DAYS,
			WORDS_180DAYS
	};

	public static final String FUP_1_DAYS = "OneDayFollowupCount";
	public static final String FUP_3_DAYS = "ThreeDayFollowupCount";
	public static final String FUP_10_DAYS = "FourDayFollowupCount";
	public static final String FUP_30_DAYS = "ThirtyDayFollowupCount";
	public static final String FUP_60_DAYS = "SixtyDayFollowupCount";
	public static final String FUP_90_DAYS = "NinetyDayFollowupCount";
	public static final String FUP_120_DAYS = "OneTwentyDayFollowupCount";
	public static final String FUP_180_DAYS = "OneEightyDayFollowupCount";

	//old default group data
	public static final String NEW_CUST_WORDS = "NewSubscriberWords";
	public static final String REG_CUST_WORDS = "RegularCustomerWords";
	public static final String LOYAL_CUST_WORDS = "LoyalCustomerWords";
	public static final String LOYAL_LIST_ACTV = "LoyalCustomerListActive";
	public static final String NEW_LIST_ACTV = "NewCustomerListActive";
	public static final String REG_LIST_ACTV = "RegCustomerListActive";
	public static final String NEW_AUTO_RESP = "SendNewAutoResponse";
	public static final String REG_AUTO_RESP = "SendRegCustResponse";
	public static final String LOYAL_AUTO_RESP = "SendLoyalCustResponse";
	public static final String NEW_AUTO_TXT = "NewAutoResponseText";
	public static final String REG_AUTO_TXT = "RegAutoResponseText";
	public static final String LOYAL_AUTO_TXT = "LoyalAutoResponseText";
	public static final String NEW_AUTO_FWD = "ForwardNewAutoResponse";
	public static final String REG_AUTO_FWD = "ForwardRegAutoResponse";
	public static final String LOYAL_AUTO_FWD = "ForwardLoyalAutoResponse";
	public static final String NEW_FWD_ADD = "ForwardNewAddress";
	public static final String REG_FWD_ADD = "ForwardRegAddress";
	public static final String LOYAL_FWD_ADD = "ForwardLoyalAddress";
	public static final String NEW_CUST_BWORDS = "NewContactBlockKeywords";
	public static final String RESP_ONCE_BWORDS = "RespondedOnceBlockKeywords";
	public static final String RESP_TWICE_BWORDS = "RespondedTwiceBlockKeywords";
	public static final String NEW_CUST_BPATT = "NewContactBlockPatterns";
	public static final String RESP_ONCE_BPATT = "RespondedOnceBlockPatterns";
	public static final String RESP_TWICE_BPATT = "RespondedTwiceBlockPatterns";
	/**
	 * The three accuracy keys are read with a default of 0 and become each core reply's match
	 * length.
	 */
	public static final String NEW_ACCURACY = "NewContactRespAccuracy";
	public static final String RESP_ONCE_ACCURACY = "RespOnceRespAccuracy";
	public static final String RESP_TWICE_ACCURACY = "RespTwiceRespAccuracy";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private ConvertTo32() {
	}

	/**
	 * Creates the instance on the first call and returns the same one after that; there is no
	 * locking around the check.
	 */
	public static ConvertTo32 getInstance() {
		if (c == null) {
			c = new ConvertTo32();
		}
		return c;
	}

	/**
	 * converts the pre 3.2 databases and settings on a background thread
	 */
	public void convertPre32DB(final BTForm context, final OnConversionFinished onFinish) {

		// Runs the whole migration off the calling thread; the steps run strictly in sequence
		// inside this one thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				SQLFactory factory = SQLFactory.getInstance();
				final SqlDb oldDb = factory.getOldMainDb(context);
				final SqlDb oldOldDb = factory.getOldGroupsDb(context);
				final SqlDb db = factory.getMainDb(context);
				DataStore store = new DataStore(context);
				// A fresh set is installed for this run and cleared to null after the contacts are
				// imported.
				ImportUtil.dupes = new HashSet<>();
				// Must come before the contact imports below, because those resolve group ids by
				// name, e.g. "New Contacts" or a responder label, and those groups are created
				// here.
				convertData(store, db, context);

				convertOneTimeDb(factory, context);
				convertSchedMsgTmpDb(factory, context);
				convertTimedDb(factory, context);
				convertDailyDb(factory, context);
				convertOptOutDb(factory, context);
				convertMainContacts(oldDb, db);
				convertGroupContacts(store, oldOldDb, db);

				// The old main and groups files are deleted only after both contact imports have
				// finished reading them.
				DBUtil.deleteDBFile(oldDb);
				DBUtil.deleteDBFile(oldOldDb);
				// Clearing the stored responder lists makes needs32Conversion(DataStore) return
				// false afterwards, so a later start does not convert again.
				store.setCustomResponders(null);
				store.setStandardAutoResps(null);
				SBTConstants.REFRESH_COUNTS = true;
				ImportUtil.dupes = null;

				if (onFinish != null) {
					// The callback is posted through the form rather than called directly from the
					// worker thread, and it always receives true.
					context.post(new Runnable() {

						@Override
						public void run() {

							onFinish.onFinished(true);
						}

					});

				}
			}
		});

		t.start();

	}

	/**
	 * converts the pre 3.2 databases and settings on the calling thread, used on restore
	 */
	public void convertPre32DBNoThreadOnRestore(CoreService context, boolean contacts, boolean settings, boolean timed) {

		// Same steps as convertPre32DB, but run synchronously and gated by the restore flags. It
		// uses the service's open main database instead of asking the factory for it.
		SQLFactory factory = SQLFactory.getInstance();
		final SqlDb oldDb = factory.getOldMainDb(context);
		final SqlDb oldOldDb = factory.getOldGroupsDb(context);
		final SqlDb db = context.getMainDb();
		DataStore store = new DataStore(context);
		ImportUtil.dupes = new HashSet<>();

		if (settings) {
			convertData(store, db, context);
		}
		// One-time numbers are migrated when either contacts or settings are being restored.
		if (contacts || settings) {
			convertOneTimeDb(factory, context);
		}
		if (settings) {
			convertSchedMsgTmpDb(factory, context);
		}
		if (timed) {
			convertTimedDb(factory, context);
		}
		if (settings) {
			convertDailyDb(factory, context);
		}
		// Opt-outs are migrated on every restore, whatever the flags.
		convertOptOutDb(factory, context);
		// The old main and groups files are read and deleted only when contacts are restored;
		// otherwise they stay on disk.
		if (contacts) {
			convertMainContacts(oldDb, db);
			convertGroupContacts(store, oldOldDb, db);

			DBUtil.deleteDBFile(oldDb);
			DBUtil.deleteDBFile(oldOldDb);
		}
		// The stored responder lists are cleared whatever the flags, even when settings were not
		// converted.
		store.setCustomResponders(null);
		store.setStandardAutoResps(null);
		SBTConstants.REFRESH_COUNTS = true;
		ImportUtil.dupes = null;

	}

	/**
	 * True while the old store still holds a non-empty list of standard auto responders; null or
	 * empty means nothing is left to convert.
	 */
	public boolean needs32Conversion(DataStore store) {

		ArrayList<SimpleStore> s = store.getStandardAutoResps();
		return (s != null && s.size() > 0);
	}

	/**
	 * Tests for the legacy "Customers" table in the service's main database.
	 */
	public boolean needs32Conversion(CoreService s) {

		return DBUtil.tableExists("Customers", s.getMainDb());
	}

	private void convertData(DataStore store, SqlDb db, Context context) {

		// Opens the main database if needed, since every step below writes to it.
		if (!db.isOpen()) {
			db.initialize();
		}

		//convert auto responder group specific data
		convertMainGroupData(store, db);

		//convert standard auto responders
		convertStandardGroupData(store, db);

		//convert custom auto responders
		convertCustomGroupData(store, db);

		//convert timed follow ups
		convertTimedFollowups(store, db);

		//convert the daily specials
		convertDailySpecials(store, db);

		//convert scheduled messaging
		convertScheduledMessages(store, db);

		//convert templates
		convertTemplates(store, db);

		//make sure the catch all entry exists
		ensureCatchAllExists(db, context);
	}

	/**
	 * make sure the catch all auto reply and its linked group are present
	 */
	private void ensureCatchAllExists(SqlDb db, Context context) {

		// The catch-all reply is identified by its localized title, so the lookup and the created
		// rows use whatever that string resolves to on the device.
		String catchAll = context.getString(R.string.catchAllTitle);
		if (!ReplyUtil.getInstance().autoReplyExists(db, catchAll)) {
			AutoReply ar = new AutoReply();
			ar.setName(catchAll);
			ar.setType(AutoReply.STANDARD);
			ar.setContactCount(0);
			ar.setMessage(context.getResources().getStringArray(R.array.standard_Responses)[12]);
			// The reply is inserted before its group is resolved, then updated once the linked
			// group id is known. An existing group with the same name is reused instead of
			// creating a second one.
			ar.insert(db);
			ContactGroup cg = GroupUtil.getInstance().getContactGroup(db, catchAll);
			if (cg == null) {
				cg = new ContactGroup();
				cg.setName(catchAll);
				cg.setUserCreated(false);
				cg.setContactCount(0L);
				long newId = cg.insert(db);
				ar.setLinkedGroupId(newId);
			} else {
				ar.setLinkedGroupId(cg.getId());
			}
			ar.update(db);
		}
	}

	/**
	 * Reads every opt-out row into memory while holding the old database's lock, then closes and
	 * deletes the old file before writing anything new.
	 */
	private void convertOptOutDb(SQLFactory factory, Context context) {

		final SqlDb oldDb = factory.getOldOptOutDb(context);
		ArrayList<OptOut> osToBe = new ArrayList<OptOut>();

		Query q = new Query().select("PhoneNumber", "LastTimeChecked").from("RemovedCustomers");
		synchronized (oldDb.getLock()) {
			Cursor c = q.executeQuery(oldDb);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						OptOut o = new OptOut();
						o.lastCheck = c.getLong(1);
						o.num = c.getString(0);
						osToBe.add(o);
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		oldDb.closeDb();
		DBUtil.deleteDBFile(oldDb);

		SqlDb db = factory.getOptOutDb(context);
		int size = osToBe.size();
		// All inserts and updates for the opt-outs go through one batch on the new opt-out
		// database.
		db.startBatch();
		ContactUtil cu = ContactUtil.getInstance();
		for (int i = 0; i < size; i++) {
			OptOut o = osToBe.get(i);
			// Entries that ImportUtil.isNumber rejects are dropped. For the rest, the number is
			// normalized with Util.stripOne, and an existing contact with that number only has its
			// last-check time updated, while an unknown number becomes a new contact.
			if (ImportUtil.isNumber(o.num)) {
				ContentValues nInsert = new ContentValues();
				nInsert.put("Phone_Number", Util.stripOne(o.num));
				nInsert.put("Last_Check", o.lastCheck);
				Contact c = cu.getContact(db, Util.stripOne(o.num));
				if (c == null) {
					c = new Contact();
					c.setPhone(Util.stripOne(o.num));
					c.setLastCheck(o.lastCheck);
					c.insert(db);
				} else {
					c.setLastCheck(o.lastCheck);
					c.update(db);
				}
			}
		}
		db.endBatch();
		db.closeDb();
	}

	private void convertDailyDb(SQLFactory factory, Context context) {

		final SqlDb oldDb = factory.getOldDailyDb(context);
		Query q = new Query().select("PhoneNumber").from("Customers");
		ArrayList<String> numbers = new ArrayList<String>();

		try {
			synchronized (oldDb.getLock()) {
				Cursor cursor = q.executeQuery(oldDb);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							numbers.add(cursor.getString(0));
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
		} catch (SQLException e) {
		}
		// An SQLException while reading is swallowed. The old file is still closed and deleted, so
		// only rows read before the failure reach the new daily database.
		oldDb.closeDb();
		DBUtil.deleteDBFile(oldDb);

		// Each number is written as a bare Phone_Number row in "Contacts", normalized with
		// Util.stripOne.
		SqlDb db = factory.getDailyDb(context);
		int size = numbers.size();
		db.startBatch();
		for (int i = 0; i < size; i++) {
			ContentValues nInsert = new ContentValues();
			String number = numbers.get(i);
			nInsert.put("Phone_Number", Util.stripOne(number));
			db.insert("Contacts", nInsert);
		}
		db.endBatch();
		db.closeDb();
	}

	/**
	 * Holds one row from the old timed database between reading it and writing it into the new
	 * one.
	 */
	private class Timed {
		public String num;
		public long first_text;
		public int typeSent;
	}

	private void convertTimedDb(SQLFactory factory, Context context) {

		final SqlDb oldDb = factory.getOldTimedDb(context);
		Query q = new Query().select("PhoneNumber", "TextFirstReceived", "FollowUpSent").from("Customers");
		ArrayList<Timed> timed_contacts = new ArrayList<Timed>();

		try {
			synchronized (oldDb.getLock()) {
				Cursor cursor = q.executeQuery(oldDb);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							Timed t = new Timed();
							t.num = cursor.getString(0);
							t.first_text = cursor.getLong(1);
							t.typeSent = cursor.getInt(2);
							timed_contacts.add(t);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
		} catch (SQLException ignore) {
		}
		// Read failures are ignored, as in the daily migration. Every row collected keeps its
		// first-text date and FollowUpSent value, so contacts retain their position in the timed
		// sequence.
		int size = timed_contacts.size();
		DBUtil.deleteDBFile(oldDb);
		SqlDb db = factory.getTimedDb(context);
		db.startBatch();
		for (int i = 0; i < size; i++) {
			ContentValues nInsert = new ContentValues();
			Timed t = timed_contacts.get(i);
			nInsert.put("Phone_Number", Util.stripOne(t.num));
			nInsert.put("First_Text_Date", t.first_text);
			nInsert.put("FollowUpSent", t.typeSent);
			db.insert("Contacts", nInsert);
		}
		db.endBatch();
		db.closeDb();
	}

	/**
	 * The whole migration sits inside one try block. If reading throws SQLiteException, the old
	 * file is neither deleted nor migrated, so a later run can try again.
	 */
	private void convertSchedMsgTmpDb(SQLFactory factory, Context context) {

		final SqlDb oldDb = factory.getOldScheduledMsgDb(context);
		Query q = new Query().select("PhoneNumber").from("Customers");
		ArrayList<String> numbers = new ArrayList<String>();

		try {
			synchronized (oldDb.getLock()) {
				Cursor c = q.executeQuery(oldDb);
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							numbers.add(c.getString(0));
						} while (c.moveToNext());
					}
					c.close();
				}
			}
			oldDb.closeDb();
			DBUtil.deleteDBFile(oldDb);

			SqlDb db = factory.getScheduledMsgDb(context);
			int size = numbers.size();
			// The batch is opened only when there is at least one number; the new database is
			// closed either way.
			if (size > 0) {
				db.startBatch();
				for (int i = 0; i < size; i++) {
					ContentValues nInsert = new ContentValues();
					String number = numbers.get(i);
					nInsert.put("Phone_Number", Util.stripOne(number));
					db.insert("Contacts", nInsert);
				}
				db.endBatch();
			}
			db.closeDb();
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Same copy as the daily migration, except that SQLiteException is the type ignored while
	 * reading. The old file is deleted even after a failed read.
	 */
	private void convertOneTimeDb(SQLFactory factory, Context context) {

		final SqlDb oldDb = factory.getOldOneTimeDb(context);
		Query q = new Query().select("PhoneNumber").from("Customers");
		ArrayList<String> numbers = new ArrayList<String>();

		try {
			synchronized (oldDb.getLock()) {
				Cursor cursor = q.executeQuery(oldDb);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							numbers.add(cursor.getString(0));
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
		} catch (SQLiteException ignore) {
		}

		oldDb.closeDb();
		DBUtil.deleteDBFile(oldDb);

		SqlDb db = factory.getOneTimeDb(context);
		int size = numbers.size();
		db.startBatch();
		for (int i = 0; i < size; i++) {
			ContentValues nInsert = new ContentValues();
			String number = numbers.get(i);
			nInsert.put("Phone_Number", Util.stripOne(number));
			db.insert("Contacts", nInsert);
		}
		db.endBatch();
		db.closeDb();
	}

	/**
	 * Each old responder kept its members in a table named after its label. Every row is merged
	 * into the new contacts: a contact found by normalized number gets the responder's group added
	 * and is updated. An unknown number becomes a new contact with the current time as create
	 * date, the all-contacts group and the responder's group.
	 */
	private void convertGroupContacts(DataStore store, SqlDb oldDb, SqlDb newDb) {

		ArrayList<SimpleStore> standards = store.getStandardAutoResps();
		Contact c;
		ContactUtil cu = ContactUtil.getInstance();

		//import standard contacts
		if (standards != null) {
			int size = standards.size();
			ArrayList<String> tables = oldDb.getTableNames();
			for (int i = 0; i < size; i++) {
				// The query uses the checked table name, but presence is tested against the raw
				// label, so a standard label whose table is missing is skipped without querying.
				Query traverse = new Query().select().from(SqlDb.checkTableName(standards.get(i).getLabel()));
				if (tables.contains(standards.get(i).getLabel())) {
					synchronized (oldDb.getLock()) {
						Cursor traverseCursor = traverse.executeQuery(oldDb);
						if (traverseCursor != null) {
							if (traverseCursor.moveToFirst()) {
								do {
									String name = traverseCursor.getString(traverseCursor.getColumnIndex("ContactName"));
									c = cu.getContact(newDb, Util.stripOne(traverseCursor.getString(traverseCursor.getColumnIndex("PhoneNumber"))));
									boolean isNew;
									if (c == null) {
										isNew = true;
										c = new Contact();
										c.setCreateDate(System.currentTimeMillis());
										c.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
									} else {
										isNew = false;
									}
									if (!Util.isEmpty(name)) {
										// The first space splits the name: "Ana Maria Lopez" gives
										// first name "Ana" and last name "Maria Lopez". Names here
										// are not trimmed, so " Ana" gives first name "" and last
										// name "Ana".
										if (name.contains(" ")) {
											c.setFirstName(name.split(" ")[0]);
											c.setLastName(name.substring(name.indexOf(" ") + 1));
										} else {
											c.setFirstName(name);
										}
									}
									c.addGroup(GroupUtil.getInstance().getContactGroupId(newDb, standards.get(i).getLabel()));
									if (isNew) {
										c.insert(newDb);
									} else {
										c.update(newDb);
									}
								} while (traverseCursor.moveToNext());
							}
							traverseCursor.close();
						}
					}
				}
			}
		}

		//import custom contacts
		ArrayList<SimpleStore> customResponders = store.getCustomResponders();
		if (customResponders != null) {
			int size = customResponders.size();
			for (int i = 0; i < size; i++) {
				// Custom tables are queried without a presence check. Any exception for one
				// responder is swallowed, so that responder's remaining rows are skipped while the
				// next responder still runs.
				Query q = new Query().select().from(SqlDb.checkTableName(customResponders.get(i).getLabel()));
				synchronized (oldDb.getLock()) {
					try {
						Cursor cursor = q.executeQuery(oldDb);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								do {
									String name = cursor.getString(cursor.getColumnIndex("ContactName"));
									c = cu.getContact(newDb, Util.stripOne(cursor.getString(cursor.getColumnIndex("PhoneNumber"))));
									boolean isNew;
									if (c == null) {
										isNew = true;
										c = new Contact();
										c.setCreateDate(System.currentTimeMillis());
										c.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
									} else {
										isNew = false;
									}
									if (!Util.isEmpty(name)) {
										// Trimming first means " Ana " becomes a first name of
										// "Ana" with no last name set.
										name = name.trim();
										if (name.contains(" ")) {
											c.setFirstName(name.split(" ")[0]);
											c.setLastName(name.substring(name.indexOf(" ") + 1));
										} else {
											c.setFirstName(name);
										}
									}
									c.addGroup(GroupUtil.getInstance().getContactGroupId(newDb, customResponders.get(i).getLabel()));
									if (isNew) {
										c.insert(newDb);
									} else {
										c.update(newDb);
									}
								} while (cursor.moveToNext());
							}
							cursor.close();
						}
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	/**
	 * Imports each row of the old "Customers" table as a contact with its normalized phone and
	 * first-text time. Every contact joins "New Contacts"; AutoResponseCustomerType 2 adds "Second
	 * Response", and 3 or more adds "Third Response" as well. For example, type 3 gives all three
	 * groups.
	 */
	private void convertMainContacts(SqlDb oldDb, SqlDb newDb) {

		Query fst = new Query().select().from("Customers");
		synchronized (oldDb.getLock()) {
			Cursor fstC = fst.executeQuery(oldDb);
			if (fstC != null) {
				if (fstC.moveToFirst()) {
					if (!newDb.isOpen()) {
						newDb.initialize();
					}
					newDb.startBatch();
					int i = 0;
					do {
						// The counter is checked before each insert, so each batch commits after
						// 251 rows (i = 0 to 250), then a new batch starts.
						if (i > 250) {
							newDb.endBatch();
							newDb.startBatch();
							i = 0;
						}
						Contact c = new Contact();
						c.setPhone(Util.stripOne(fstC.getString(fstC.getColumnIndex("PhoneNumber"))));
						c.setFirstText(fstC.getLong(fstC.getColumnIndex("TextFirstReceived")));

						int custType = fstC.getInt(fstC.getColumnIndex("AutoResponseCustomerType"));
						c.addGroup(GroupUtil.getInstance().getContactGroupId(newDb, "New Contacts"));
						if (custType > 1) {
							c.addGroup(GroupUtil.getInstance().getContactGroupId(newDb, "Second Response"));
						}
						if (custType > 2) {
							c.addGroup(GroupUtil.getInstance().getContactGroupId(newDb, "Third Response"));
						}
						try {
							// A constraint failure means the number already exists. The groups
							// gathered above are then merged with importUpdate, along with the
							// names on this Contact, which this method never sets.
							c.insertWithCreateStatement(newDb);
						} catch (SQLiteConstraintException sce) {
							//contact already exists
							c.importUpdate(newDb, c.getGroups().toArray(new Long[0]), c.getFirstName(), c.getLastName());
						}
						i++;
					} while (fstC.moveToNext());
					newDb.endBatch();
				}
				fstC.close();
			}
		}
	}

	/**
	 * Each saved message from the old store becomes a template with a usage count of 0; a missing
	 * list converts nothing.
	 */
	private void convertTemplates(DataStore store, SqlDb db) {

		ArrayList<String> msgs = store.getSvdMsgs();
		if (msgs != null) {
			int size = msgs.size();
			for (int i = 0; i < size; i++) {
				Template t = new Template();
				t.setMessage(msgs.get(i));
				t.setTimesUsed(0);
				t.insert(db);
			}
		}
	}

	/**
	 * Copies each old scheduled follow-up field by field into a ScheduledCampaign. The target
	 * group is resolved by its old name, so groups must already exist from the earlier steps in
	 * convertData.
	 */
	private void convertScheduledMessages(DataStore store, SqlDb db) {

		ArrayList<FollowUpStore> fups = store.getScheduledFollowUps();
		if (fups != null) {
			int size = fups.size();
			ScheduledCampaign sc;
			for (int i = 0; i < size; i++) {
				sc = new ScheduledCampaign();
				FollowUpStore f = fups.get(i);
				sc.setActive(f.Activated());
				sc.setCompleted(f.Completed());
				sc.setContactName(f.ContactName());
				sc.setContactNumber(f.Contact());
				sc.setDate(f.Date());
				sc.setMessage(f.FollowUpMessage());
				sc.setName(f.Name());

				//look up the group id by the old group name
				sc.setSendGroupId(GroupUtil.getInstance().getContactGroupId(db, f.GroupName()));
				sc.setSendTime(f.SendTime());
				sc.setSentCount(f.getSentCount());
				sc.setTime(f.Time());
				sc.insert(db);
			}
		}
	}

	/**
	 * The specials array is indexed in parallel with SBTConstants.DAYS: special i is named after
	 * DAYS[i], so the store's array must not be longer than DAYS.
	 */
	private void convertDailySpecials(DataStore store, SqlDb db) {

		SpecialStore specials[] = store.getSpecials();
		for (int i = 0; i < specials.length; i++) {
			DailySpecial d = new DailySpecial();
			d.setActive(specials[i].Activated());
			d.setContactName(specials[i].getContactName());
			d.setContactNumber(specials[i].getContact());
			d.setMessage(specials[i].SpecialText());
			d.setName(SBTConstants.DAYS[i]);
			d.setSentCount(specials[i].SentCount());
			d.setSendGroupId(GroupUtil.getInstance().getContactGroupId(db, specials[i].GroupName()));
			d.insert(db);
		}
	}

	/**
	 * Creates one timed follow-up per name in TimedUtil.F_NAMES that is not already in the
	 * database, taking its message from the matching TIMED_MSGS key. Names that already exist are
	 * left alone.
	 */
	private void convertTimedFollowups(DataStore store, SqlDb db) {

		TimedUtil tu = TimedUtil.getInstance();
		for (int i = 0; i < TimedUtil.F_NAMES.length; i++) {
			if (!tu.timedExists(db, TimedUtil.F_NAMES[i])) {
				TimedFollowup t = new TimedFollowup();
				t.setName(TimedUtil.F_NAMES[i]);
				t.setMessage(store.getString(TIMED_MSGS[i]));
				t.insert(db);
			}
		}
	}

	/**
	 * Each custom responder starts from the existing reply with the same label when there is one,
	 * otherwise from a new reply. It copies all settings and gets priority i + 1, so the first
	 * stored responder ranks 1. A new non-user group with the same name is inserted and linked
	 * before the reply is inserted.
	 */
	private void convertCustomGroupData(DataStore store, SqlDb db) {

		ArrayList<SimpleStore> s = store.getCustomResponders();
		AutoReply ar;
		ReplyUtil ru = ReplyUtil.getInstance();
		if (s != null) {
			int size = s.size();
			for (int i = 0; i < size; i++) {
				SimpleStore ss = s.get(i);
				ar = ru.getAutoReply(db, ss.getLabel());
				if (ar == null) {
					ar = new AutoReply();
				}
				ar.setActive(ss.isActive());
				// The block keyword and pattern arrays are wrapped in new ArrayLists, so each
				// reply gets its own list rather than a fixed-size view.
				ar.setBlockKeywords(new ArrayList<String>(Arrays.asList(ss.getBKeywords())));
				ar.setBlockPatterns(new ArrayList<String>(Arrays.asList(ss.getBPatterns())));
				ar.setForwardAddress(ss.ForwardAddress());
				ar.setForwarding(ss.Forwarding());
				ar.setKeywords(ss.getKeywords());
				ar.setMatchLength(ss.getMatchLength());
				ar.setPriority(i + 1);
				ar.setMessage(ss.getResponse());
				ar.setName(ss.getLabel());
				ar.setSentCount(ss.getSentCount());
				ar.setType(AutoReply.CUSTOM);

				ContactGroup cg = new ContactGroup();
				cg.setName(ar.getName());
				cg.setUserCreated(false);
				cg.setContactCount(ar.getContactCount());
				cg.setSentCount(ar.getSentCount());
				long newId = cg.insert(db);
				ar.setLinkedGroupId(newId);
				ar.insert(db);
			}
		}
	}

	/**
	 * Same conversion as the custom responders, but typed STANDARD and without setting a priority.
	 */
	private void convertStandardGroupData(DataStore store, SqlDb db) {

		ArrayList<SimpleStore> s = store.getStandardAutoResps();
		AutoReply ar;
		ReplyUtil ru = ReplyUtil.getInstance();
		if (s != null) {
			int size = s.size();
			for (int i = 0; i < size; i++) {
				SimpleStore ss = s.get(i);
				ar = ru.getAutoReply(db, ss.getLabel());
				if (ar == null) {
					ar = new AutoReply();
				}
				ar.setActive(ss.isActive());
				ar.setBlockKeywords(new ArrayList<String>(Arrays.asList(ss.getBKeywords())));
				ar.setBlockPatterns(new ArrayList<String>(Arrays.asList(ss.getBPatterns())));
				ar.setForwardAddress(ss.ForwardAddress());
				ar.setForwarding(ss.Forwarding());
				ar.setKeywords(ss.getKeywords());
				ar.setMatchLength(ss.getMatchLength());
				ar.setMessage(ss.getResponse());
				ar.setName(ss.getLabel());
				ar.setSentCount(ss.getSentCount());
				ar.setType(AutoReply.STANDARD);

				ContactGroup cg = new ContactGroup();
				cg.setName(ar.getName());
				cg.setUserCreated(false);
				cg.setContactCount(ar.getContactCount());
				cg.setSentCount(ar.getSentCount());
				long newId = cg.insert(db);
				ar.setLinkedGroupId(newId);
				ar.insert(db);
			}
		}
	}

	/**
	 * Builds the three CORE replies and their groups from the old per-tier settings. "New
	 * Contacts" reads the NEW_* keys, "Second Response" reads the REG_* and RESP_ONCE_* keys, and
	 * "Third Response" reads the LOYAL_* and RESP_TWICE_* keys. convertMainContacts looks these
	 * group names up, so they must stay identical.
	 */
	private void convertMainGroupData(DataStore store, SqlDb db) {

		ReplyUtil ru = ReplyUtil.getInstance();
		AutoReply ar0 = ru.getAutoReply(db, "New Contacts");
		if (ar0 == null) {
			ar0 = new AutoReply();
		}
		ar0.setName("New Contacts");
		ar0.setMatchLength(store.getInt(NEW_ACCURACY, 0));
		ar0.setKeywords(store.getString(NEW_CUST_WORDS));
		ar0.setMessage(store.getString(NEW_AUTO_TXT));
		ar0.setForwarding(store.getBoolean(NEW_AUTO_FWD, false));
		ar0.setForwardAddress(store.getString(NEW_FWD_ADD));
		// The old block keywords and patterns are stored as single strings and are turned into
		// lists with Util.toList.
		ar0.setBlockKeywords(Util.toList(store.getString(NEW_CUST_BWORDS)));
		ar0.setBlockPatterns(Util.toList(store.getString(NEW_CUST_BPATT)));
		ar0.setType(AutoReply.CORE);

		ContactGroup cg = new ContactGroup();
		cg.setName("New Contacts");
		cg.setUserCreated(false);
		cg.setContactCount(ar0.getContactCount());
		cg.setSentCount(ar0.getSentCount());
		long newId = cg.insert(db);
		ar0.setLinkedGroupId(newId);
		ar0.insert(db);

		AutoReply ar1 = ru.getAutoReply(db, "Second Response");
		if (ar1 == null) {
			ar1 = new AutoReply();
		}
		ar1.setName("Second Response");
		ar1.setMatchLength(store.getInt(RESP_ONCE_ACCURACY, 0));
		ar1.setKeywords(store.getString(REG_CUST_WORDS));
		ar1.setMessage(store.getString(REG_AUTO_TXT));
		ar1.setForwarding(store.getBoolean(REG_AUTO_FWD, false));
		ar1.setForwardAddress(store.getString(REG_FWD_ADD));
		ar1.setBlockKeywords(Util.toList(store.getString(RESP_ONCE_BWORDS)));
		ar1.setBlockPatterns(Util.toList(store.getString(RESP_ONCE_BPATT)));
		ar1.setType(AutoReply.CORE);

		cg = new ContactGroup();
		cg.setName("Second Response");
		cg.setUserCreated(false);
		cg.setContactCount(ar1.getContactCount());
		cg.setSentCount(ar1.getSentCount());
		newId = cg.insert(db);
		ar1.setLinkedGroupId(newId);
		ar1.insert(db);

		AutoReply ar2 = ru.getAutoReply(db, "Third Response");
		if (ar2 == null) {
			ar2 = new AutoReply();
		}
		ar2.setName("Third Response");
		ar2.setMatchLength(store.getInt(RESP_TWICE_ACCURACY, 0));
		ar2.setKeywords(store.getString(LOYAL_CUST_WORDS));
		ar2.setMessage(store.getString(LOYAL_AUTO_TXT));
		ar2.setForwarding(store.getBoolean(LOYAL_AUTO_FWD, false));
		ar2.setForwardAddress(store.getString(LOYAL_FWD_ADD));
		ar2.setBlockKeywords(Util.toList(store.getString(RESP_TWICE_BWORDS)));
		ar2.setBlockPatterns(Util.toList(store.getString(RESP_TWICE_BPATT)));
		ar2.setType(AutoReply.CORE);

		cg = new ContactGroup();
		cg.setName("Third Response");
		cg.setUserCreated(false);
		cg.setContactCount(ar2.getContactCount());
		cg.setSentCount(ar2.getSentCount());
		newId = cg.insert(db);
		ar2.setLinkedGroupId(newId);
		ar2.insert(db);
	}

	/**
	 * Callback for convertPre32DB; in this class it is invoked only with true, after every step
	 * has finished.
	 */
	public static interface OnConversionFinished {

		public void onFinished(boolean b);
	}

	/**
	 * Holds one old opt-out row, its number and last-check time, until it is written to the new
	 * database.
	 */
	private class OptOut {

		private String num;
		private long lastCheck;
	}
}
