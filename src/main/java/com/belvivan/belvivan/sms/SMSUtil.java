/*
 * Keeps two message stores in step: the platform SMS provider and the app's own SQLite tables for
 * SMS and MMS rows, threads, thread snippets and one-time threads. Each post resolves a thread
 * from the recipient number, refreshes that thread's snippet and contact ids, inserts the message
 * row and then recounts the thread, which deletes the thread once it holds no rows. Outbound rows
 * start pending in the outbox and the mark methods later move them to sent or failed by matching
 * address and body. Readers hold the SqlDb lock while they walk a cursor and build objects through
 * the lazily created singleton. Methods named Offline open and close their own connections from
 * SQLFactory, while the rest use the connections a CoreService holds.
 */
package com.belvivan.belvivan.sms;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.SMSHomeScreen;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.compat.KitKatCompat;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTService;
import com.belvivan.framework.ThreadTimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Mostly static helpers. The few instance methods are reached through the singleton, and the
 * static row readers call that same singleton to turn cursor rows into SMS, MMS, thread and
 * one-time thread objects.
 */
public class SMSUtil {
	//content URIs for SMS database
	private static final String SMS_INBOX = "content://sms/inbox";
	private static final String SMS_SENT = "content://sms/sent";
	private static final String SMS_ADDRESS = "address";
	private static final String SMS_BODY = "body";
	private static final String SMS_DATE = "date";
	/**
	 * _id is the row key in the provider and in the app's tables. Every update and delete by id in
	 * this class filters on it.
	 */
	private static final String ID = "_id";
	
	//SQLite tables
	public static final String TBL_SMS = "SMS";
	public static final String TBL_MMS = "MMS";
	public static final String TBL_MEDIA = "Media";
	public static final String TBL_SNIPPETS = "Thread_Snippets";
	public static final String TBL_THREADS = "Threads";
	public static final String TBL_ONETIME = "One_Time_Threads";
	
	//SMS Table Columns
	public static final String SENT_FROM = "sent_from";
	public static final String PROTOCOL = "protocol";
	public static final String CONTACT_ID = "person";
	public static final String BT_CONTACT_ID = "bt_contact_id";
	public static final String ADDRESS = "address";
	public static final String SUBJECT = "subject";
	public static final String BODY = "body";
	public static final String DATE = "date";
	public static final String DATE_SENT = "date_sent";
	public static final String READ = "read";
	public static final String SEEN = "seen";
	public static final String TYPE = "type";
	public static final String ERROR_CODE = "error_code";
	public static final String LOCKED = "locked";
	public static final String SERVICE_CENTER = "service_center";
	public static final String STATUS = "status";
	public static final String THREAD_ID = "thread_id";
	/**
	 * Holds one of the TYPE_* handling codes below. TYPE_UNHANDLED (0) is what the unhandled
	 * counts and lists select on.
	 */
	public static final String BT_TYPE = "bt_type";
	/**
	 * Holds the group name a message belongs to, or the empty string when it is in no group. Group
	 * counts, snippets and lookups match this column by equality.
	 */
	public static final String BT_DATA = "bt_data";
	/**
	 * Row id in One_Time_Threads. Inbox posts store 0, and outbound posts store the caller's
	 * value. Any value other than -1 on an outbound post makes the row TYPE_ONE_TIME.
	 */
	public static final String OT_THREAD_ID = "onetime_thread_id";
	public static final String REMOTE_ADDRESS = "remote_address";
	public static final String MMS_CODE = "mms_code";
	public static final String M_PORT = "mms_port";
	public static final String M_PROXY = "mms_proxy";
	public static final String M_URL = "mmsc_url";
	public static final String MESSAGE_COUNT = "message_count";
	/**
	 * Space-joined recipient numbers built by getRecipientString. A thread is found by exact match
	 * on this text, so one number maps to one thread whatever group it is posted under.
	 */
	public static final String RECIPIENT_IDS = "recipient_ids";
	public static final String CONTACT_IDS = "contact_ids";
	public static final String BT_CONTACT_IDS = "bt_contacts_ids";
	public static final String STARRED = "starred";
	
	//Media Table Columns
	public static final String MEDIA_TYPE = "media_type";
	public static final String MEDIA_PATH = "media_path";
	
	//Snippet Table Columns
	public static final String NAME = "thread_name";
	public static final String SNIPPET = "snippet";
	
	//Thread table columns
	public static final String ERROR = "error";
	public static final String HAS_ATTACHMENT = "has_attachment";
	public static final String MEDIA_IDS = "media_ids";
	
	/**
	 * Digit set used by isNumber. A character counts only if it appears here, so a '+', a '-' or a
	 * space makes a search text non-numeric.
	 */
	private static final String NUMBERS = "0123456789";
	
	/**
	 * createThread fills a String array by position in this order. Reordering or inserting names
	 * here shifts every value it writes.
	 */
	public static final String[] THREADS_COLUMNS = {NAME, DATE, ERROR, HAS_ATTACHMENT, MESSAGE_COUNT, READ,
		RECIPIENT_IDS, CONTACT_IDS, BT_CONTACT_IDS, TYPE};
	
	public static final String[] SMS_COLUMNS = {SENT_FROM, ADDRESS, BODY, DATE, DATE_SENT, ERROR_CODE,
		LOCKED, CONTACT_ID, BT_CONTACT_ID, READ, SEEN, STATUS, THREAD_ID, TYPE, BT_TYPE, BT_DATA, OT_THREAD_ID, STARRED};
	
	public static final String[] ONETIME_THREAD_COLUMNS = {DATE, NAME, BODY, MESSAGE_COUNT, REMOTE_ADDRESS};
	
	public static final String[] SNIPPET_COLUMNS = {NAME, THREAD_ID, SNIPPET, DATE};
	
	public static final String[] MMS_COLUMNS = {SENT_FROM, ADDRESS, BODY, DATE, DATE_SENT, ERROR_CODE,
		LOCKED, CONTACT_ID, BT_CONTACT_ID, READ, SEEN, STATUS, SUBJECT, THREAD_ID, MEDIA_IDS, TYPE,
		BT_TYPE, BT_DATA, OT_THREAD_ID, MMS_CODE, STARRED};
	
	/**
	 * Projection for the SMS half of the MMS/SMS UNION ALL queries. It is _id followed by
	 * MMS_COLUMNS position by position, with empty subject and media_ids and a constant '0' in the
	 * mms code slot. Each SMS row therefore lines up with an MMS row, and getNewMsg builds it as
	 * an SMS.
	 */
	public static final String[] SMS_JOIN_COLUMNS = {ID, SENT_FROM, ADDRESS, BODY, DATE, DATE_SENT, ERROR_CODE,
		LOCKED, CONTACT_ID, BT_CONTACT_ID, READ, SEEN, STATUS, "'' as "+SUBJECT, THREAD_ID, "'' as "+MEDIA_IDS, 
		TYPE, BT_TYPE, BT_DATA, OT_THREAD_ID, "'0' as"+MMS_CODE, STARRED};
	
	public static final String[] MEDIA_COLUMNS = {MEDIA_TYPE, MEDIA_PATH};
	
	/**
	 * Codes for the media_type column of the Media table.
	 */
	public static final int MEDIA_IMAGE = 0;
	public static final int MEDIA_VIDEO = 1;
	public static final int MEDIA_AUDIO = 2;
	public static final int MEDIA_OTHER = 3;
	
	/**
	 * Delivery status values, the same numbers the platform uses for SMS status. Outbound text
	 * rows are stored PENDING (32), and the mark methods move them to COMPLETE (0) or FAILED (64).
	 */
	public static final int SMS_STATUS_COMPLETE = 0;
	public static final int SMS_STATUS_FAILED = 64;
	public static final int SMS_STATUS_NONE = -1;
	public static final int SMS_STATUS_PENDING = 32;
	
	/**
	 * Folder codes for the type column, matching the platform's message type numbers. The posts
	 * here write INBOX (1), SENT (2) or OUTBOX (4).
	 */
	public static final int SMS_TYPE_ALL = 0;
	public static final int SMS_TYPE_FAILED = 5;
	public static final int SMS_TYPE_INBOX = 1;
	public static final int SMS_TYPE_OUTBOX = 4;
	public static final int SMS_TYPE_SENT = 2;
	public static final int SMS_TYPE_QUEUED = 6;
	public static final int SMS_TYPE_DRAFT = 3;
	
	/**
	 * Maximum snippet length in characters. An 80-character body keeps characters 0 through 59; a
	 * 40-character body is kept whole.
	 */
	public static final int SNIPPET_LENGTH = 60;
	
	//Broadcast actions
	public static final String SENT_INTENT = "com.melvevo.telrara.MSG_SENT";
	
	//shared preferences
	public static final String DISP_WARN = "DisplayedSMSLimitWarning";
	
	/**
	 * Singleton shared by every static reader that builds objects from cursors.
	 */
	private static SMSUtil instance = null;
	
	public static final String SMS_URI_STRING = "content://" + "sms";
	
	/**
	 * Parsed once. SMS_URI covers every folder of the provider and backs the scan and prune
	 * queries, while the inbox and sent URIs are only insert targets.
	 */
	private static final Uri SMS_URI = Uri.parse(SMS_URI_STRING);
	private static final Uri SMS_SENT_URI = Uri.parse(SMS_SENT);
	private static final Uri SMS_INBOX_URI = Uri.parse(SMS_INBOX);
	
	/**
	 * Handling codes stored in bt_type. getAllGroupThreads maps auto reply kinds to 1 to 3 and
	 * every schedule source to TYPE_SCHEDULED_MESSAGE. TYPE_ONE_TIME marks rows tied to a one-time
	 * thread.
	 */
	public static final int TYPE_UNHANDLED = 0;
	public static final int TYPE_CORE_AUTO_REPLY = 1;
	public static final int TYPE_STND_AUTO_REPLY = 2;
	public static final int TYPE_CSTM_AUTO_REPLY = 3;
	public static final int TYPE_TIMED_FOLLOWUP = 4;
	public static final int TYPE_SCHEDULED_MESSAGE = 5;
	public static final int TYPE_DAILY_SPECIAL = 6;
	public static final int TYPE_ONE_TIME = 7;
	public static final int TYPE_REMOVE_CONF = 8;
	public static final int TYPE_FORWARDED = 9;
	public static final int TYPE_OPT_OUT = 10;
	public static final int TYPE_INCOMING = 11;
	public static final int TYPE_REMOTE = 12;
	public static final int TYPE_IGNORE = 13;
	
	public static final String OPT_OUT = "Opt-Out";
	
	/**
	 * Builds the singleton on the first call. checkToPost, checkToPostOffline and getThread create
	 * it the same way, and the static readers call getNewSMS, getNewMsg and getNewSMSThread on it.
	 */
	public static SMSUtil getInstance() {
		if(instance == null)
            instance = new SMSUtil();
        return instance;
	}
	
	private SMSUtil() {
        //use getInstance
    }
	
	/**
	 * Returns the id, normalized address and date of each provider SMS row older than the cutoff,
	 * across all folders because the query uses the bare sms URI.
	 */
	public static ArrayList<ThreadSms> getMessagesOlderThan(CoreService service, long time) {
		// time is an age in milliseconds, not a timestamp. With time = 86,400,000 the cutoff is
		// now minus one day, and only rows dated before that cutoff are returned.
		long date = System.currentTimeMillis() - time;
		ArrayList<ThreadSms> messages = new ArrayList<ThreadSms>();
		
		try {
			ContentResolver contentResolver = service.getContentResolver();
			
			Cursor cursor = contentResolver.query(SMS_URI, new String[] {ID,
					DATE, ADDRESS}, DATE+"<?", new String[] {String.valueOf(date)}, null);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						long id = cursor.getLong(0);
						// The address is normalized through Util.stripNumber, the same form the
						// prune methods test against their keep set.
						String address = Util.stripNumber(cursor.getString(2));
						long time_in = cursor.getLong(1);
						ThreadSms sms = new ThreadSms();
						sms.setId(id);
						sms.setNumber(address);
						sms.setTimeTextedIn(time_in);
						messages.add(sms);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			// A provider error is reported to the service label, and the rows collected before the
			// error are still returned.
			service.sendLabelText("Error trying to pull Inbox SMS messages: " + e.getMessage());
		}
		
		return messages;
	}
	
	/**
	 * Returns the provider rows beyond the newest amount rows, with the same id, address and date
	 * fields as getMessagesOlderThan.
	 */
	public static ArrayList<ThreadSms> getMessagesOverAmount(CoreService service, int amount) {
		ArrayList<ThreadSms> messages = new ArrayList<ThreadSms>();
		
		try {
			ContentResolver contentResolver = service.getContentResolver();
			
			Cursor cursor = contentResolver.query(SMS_URI, new String[] {ID,
					DATE, ADDRESS}, null, null, DATE+" DESC");
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The first amount rows of the newest-first cursor are only counted and
					// skipped, and each later row is collected. With amount 3 and 5 rows the 2
					// oldest come back; with amount 0 every row does.
					int counter = 0;
					do {
						if (counter >= amount) {
							long id = cursor.getLong(0);
							long time_in = cursor.getLong(1);
							String address = Util.stripNumber(cursor.getString(2));
							ThreadSms sms = new ThreadSms();
							sms.setId(id);
							sms.setNumber(address);
							sms.setTimeTextedIn(time_in);
							messages.add(sms);
						} else {
							counter++;
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			service.sendLabelText("Error trying to pull Inbox SMS messages: " + e.getMessage());
		}
		
		return messages;
	}
	
	/**
	 * Deletes provider rows dated before now minus time, one row URI at a time. When numbers is
	 * non-null, a row whose stripped address is in the set is kept; when it is null, every old row
	 * is deleted.
	 */
	public static boolean deleteMessagesFromInboxOlderThan(CoreService service, long time, Set<String> numbers) {
		long date = System.currentTimeMillis() - time;
		
		try {
			ContentResolver contentResolver = service.getContentResolver();
			
			Cursor cursor = contentResolver.query(SMS_URI, new String[] {ID,
					DATE, ADDRESS}, DATE+"<?", new String[] {String.valueOf(date)}, null);
			
			if (cursor != null) {
				String plus = "/";
				if (cursor.moveToFirst()) {
					do {
						long id = cursor.getLong(0);
						if (numbers != null) {
							String address = Util.stripNumber(cursor.getString(2));
							if (!numbers.contains(address))
								contentResolver.delete(Uri.parse(SMS_URI_STRING + plus + id), null, null);
						} else
							contentResolver.delete(Uri.parse(SMS_URI_STRING + plus + id), null, null);
						// Pauses 50 ms after each row of the cursor, whether it was deleted or
						// kept. An interrupt is swallowed and the loop goes on.
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							//do nothing...
						}
					} while (cursor.moveToNext());
				}
			}
			
			if (cursor != null)
				cursor.close();
			
			// true only means the scan finished without an exception. It does not tell how many
			// rows were removed.
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Keeps the amount newest provider rows and deletes the older ones, sparing any whose stripped
	 * address is in numbers. With amount 100 and 130 rows, the 30 oldest are candidates. The 50 ms
	 * pause follows only rows past the kept amount.
	 */
	public static boolean deleteMessagesOverAmount(CoreService service, int amount, Set<String> numbers) {
		try {
			ContentResolver contentResolver = service.getContentResolver();
			
			Cursor cursor = contentResolver.query(SMS_URI, new String[] {ID,
					DATE, ADDRESS}, null, null, DATE+" DESC");
			
			if (cursor != null) {
				String plus = "/";
				if (cursor.moveToFirst()) {
					int counter = 0;
					do {
						if (counter >= amount) {
							long id = cursor.getLong(0);
							if (numbers != null) {
								String address = Util.stripNumber(cursor.getString(2));
								if (!numbers.contains(address))
									contentResolver.delete(Uri.parse(SMS_URI_STRING + plus + id), null, null);
							} else
								contentResolver.delete(Uri.parse(SMS_URI_STRING + plus + id), null, null);
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								//do nothing...
							}
						} else {
							counter++;
						}
					} while (cursor.moveToNext());
				}
			}
			
			if (cursor != null)
				cursor.close();
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Writes address and body into the platform inbox, then passes a ThreadSms stamped with the
	 * current time to DBUtil.addToProcessed. A null insert URI is only reported to the label; the
	 * method still records the message and returns true. false comes only from an exception.
	 */
	public static boolean addMessageToInbox(CoreService service, String address, String msg) {
		ContentValues values = new ContentValues();
		values.put(SMS_ADDRESS, address);
		values.put(SMS_BODY, msg);
		
		try {
			Uri rowUri = service.getContentResolver().insert(SMS_INBOX_URI, values);
			if (rowUri == null)
				service.sendLabelText("Unable to post message to the SMS Inbox! To: " + address + "\nMessage: " + msg);
			ThreadSms sms = new ThreadSms();
			sms.setNumber(address);
			sms.setMessage(msg);
			sms.setTimeTextedIn(System.currentTimeMillis());
			DBUtil.addToProcessed(service, sms);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same flow for any Context, without checking the insert result and without reporting
	 * anything.
	 */
	public static boolean addMessageToInboxNoLog(Context context, String address, String msg) {
		ContentValues values = new ContentValues();
		values.put(SMS_ADDRESS, address);
		values.put(SMS_BODY, msg);
		
		try {
			context.getContentResolver().insert(SMS_INBOX_URI, values);
			ThreadSms sms = new ThreadSms();
			sms.setNumber(address);
			sms.setMessage(msg);
			sms.setTimeTextedIn(System.currentTimeMillis());
			DBUtil.addToProcessed(context, sms);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same flow as addMessageToInbox, but the row goes into the platform sent box.
	 */
	public static boolean addMessageToSentbox(CoreService service, String address, String msg) {
		ContentValues values = new ContentValues();
		values.put(SMS_ADDRESS, address);
		values.put(SMS_BODY, msg);
		
		try {
			Uri rowUri = service.getContentResolver().insert(SMS_SENT_URI, values);
			if (rowUri == null)
				service.sendLabelText("Unable to post message to the SMS Sent box! To: " + address + "\nMessage: " + msg);
			ThreadSms sms = new ThreadSms();
			sms.setNumber(address);
			sms.setMessage(msg);
			sms.setTimeTextedIn(System.currentTimeMillis());
			DBUtil.addToProcessed(service, sms);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Picks the prune rule. A null time keeps the amount newest rows; otherwise rows older than
	 * time are removed. With filterContacts, the phone numbers of every contact, normalized
	 * through Util.stripNumber, form the keep set; without it numbers stays null and no row is
	 * spared.
	 */
	public static boolean deleteMessagesFromInbox(CoreService service, Long time, Integer amount, boolean filterContacts) {
		Set<String> numbers = null;
		if (filterContacts) {
			String[] projection = new String[] {
				    ContactsContract.CommonDataKinds.Phone.NUMBER
			};
			Cursor people = service.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				    projection,
				    null, null, null);
			
			numbers = new HashSet<String>();
			if (people.moveToFirst()) {
				do {
					numbers.add(Util.stripNumber(people.getString(0)));
				} while (people.moveToNext());
			}
			people.close();
		}
		
		if (time == null)
			return deleteMessagesOverAmount(service, amount, numbers);
		else
			return deleteMessagesFromInboxOlderThan(service, time, numbers);
	}
	
	/**
	 * Inserts into the platform inbox. A null URI or an exception is reported to the service label
	 * when the context is a CoreService and to the log otherwise, and is never rethrown.
	 */
	public static void postIncomingToDefaultInbox(Context context, String number, String msg) {
		ContentValues values = new ContentValues(2);
		values.put(SMS_ADDRESS, number);
		values.put(SMS_BODY, msg);
		
		try {
			Uri rowUri = context.getContentResolver().insert(SMS_INBOX_URI, values);
			if (rowUri == null) {
				if (context instanceof CoreService)
					((CoreService) context).sendLabelText("Unable to post message to the default (non-BT) SMS Inbox! To: " + number + "\nMessage: " + msg);
				else
					Log.e("[SMS]", "Unable to post message to the default (non-BT) SMS Inbox! To: \" + number + \"\\nMessage: \" + msg");
			}
		} catch (Exception e) {
			if (context instanceof CoreService)
				((CoreService) context).sendLabelText("Unable to post message to the default (non-BT) SMS Inbox! To: " + number + "\nMessage: " + msg + "\nError: " + e.getMessage());
			else
				Log.e("[SMS]", "Unable to post message to the default (non-BT) SMS Inbox! To: \" + number + \"\\nMessage: \" + msg");
		}
	}
	
	/**
	 * Broadcasts a refresh for the number, then stores the body as pending outbox parts. Returns
	 * one row id per part, in part order.
	 */
	public static long[] checkToPost(CoreService context, String number, String msg, String group, int type, long oneTimeId) {
		if (instance == null) instance = new SMSUtil();
		
		instance.sendReceivedBroadcast(context, number);
		return instance.postToBTOutboxThread(context, group, number, msg, type, oneTimeId);
	}
	
	/**
	 * Opens its own SMS and main database connections from SQLFactory for the outbox post and
	 * closes both after it, so a plain Context is enough.
	 */
	public static long[] checkToPostOffline(Context context, String number, String msg, String group, int type, long oneTimeId) {
		if (instance == null) instance = new SMSUtil();
		instance.sendReceivedBroadcast(context, number);
		
		SqlDb smsDb = SQLFactory.getInstance().getSMSDb(context);
		SqlDb mainDb = SQLFactory.getInstance().getMainDb(context);
		long[] ids = instance.postToBTOutboxThread(context, smsDb, mainDb, group, number, msg, type, oneTimeId);
		smsDb.closeDb();
		mainDb.closeDb();
		
		return ids;
	}
	
	/**
	 * Reads the platform inbox and hands the rows to DBUtil.stripProcessed. The row scan is
	 * skipped when the inbox count equals DBUtil.getStoredSize, and an empty list is passed on in
	 * that case.
	 */
	public static TwinList<String, String> getUnprocessedSMSThreadMessages(BTService service) {
		Cursor cursor = service.getContentResolver().query(SMS_INBOX_URI, null, null, null, null);
		ArrayList<ThreadSms> threadMsgs = new ArrayList<ThreadSms>();
		
		if (cursor.moveToFirst() && (cursor.getCount() != DBUtil.getStoredSize(service))) {
			int addrId = cursor.getColumnIndex("address");
			int msgId = cursor.getColumnIndex("body");
			int dateId = cursor.getColumnIndex("date");
			
			do {
				// A row is read only when all three columns exist. The indices are fixed for the
				// whole cursor, so either every row is read or none is.
				if (addrId != -1 && msgId != -1 && dateId != -1) {
					String addressTxt = cursor.getString(addrId);
					String bodyTxt = cursor.getString(msgId);
					long date = cursor.getLong(dateId);
					ThreadSms tSms = new ThreadSms();
					tSms.setNumber(addressTxt);
					tSms.setMessage(bodyTxt);
					tSms.setTimeTextedIn(date);
					threadMsgs.add(tSms);
				}
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return DBUtil.stripProcessed(service, threadMsgs);
	}
	
	/**
	 * Returns address and body pairs for every inbox row where both are non-empty, in cursor
	 * order, with no check against processed messages.
	 */
	public static TwinList<String, String> getAllSMSThreadMessages(BTService service) {
		Cursor cursor = service.getContentResolver().query(SMS_INBOX_URI, null, null, null, null);
		TwinList<String, String> msgAddrs = new TwinList<String, String>();
		
		
		if (cursor.moveToFirst()) {
			int addrId = cursor.getColumnIndex("address");
			int msgId = cursor.getColumnIndex("body");
			
			do {
				if (addrId != -1 && msgId != -1) {
					String addressTxt = cursor.getString(addrId);
					String bodyTxt = cursor.getString(msgId);
					
					if (!addressTxt.equals("") && !bodyTxt.equals("")) {
						msgAddrs.add(cursor.getString(addrId),
								cursor.getString(msgId));
					}
				}
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return msgAddrs;
	}
	
	/**
	 * Loads the row first so that the returned object carries the new bt_type. When no row has
	 * this id, nothing is written and null is returned.
	 */
	private static SMS updateSMSType(CoreService service, long id, int type) {
		SMS sms = getSMS(service, id);
		
		if (sms != null) {
			sms.setBTType(type);
			service.getSMSDB().update(TBL_SMS, BT_TYPE, sms.getId(), String.valueOf(type));
		}
		
		return sms;
	}
	
	/**
	 * lock 0 clears the object's flag and any other value sets it, while the raw number is what
	 * goes into the locked column.
	 */
	public static SMS updateSMSLock(CoreService service, long id, int lock) {
		SMS sms = getSMS(service, id);
		
		if (sms != null) {
			sms.setLocked(lock != 0);
			service.getSMSDB().update(TBL_SMS, LOCKED, sms.getId(), String.valueOf(lock));
		}
		
		return sms;
	}
	
	/**
	 * Turns outbox rows into sent rows dated now. A row must have exactly this body and an address
	 * matching Util.stripOne(address) under LIKE. Every matching outbox row changes, so two
	 * identical pending texts to one number both move.
	 */
	public static void moveToSentBox(CoreService service, String address, String body) {
		ContentValues values = new ContentValues();
		values.put(TYPE, SMS_TYPE_SENT);
		values.put(DATE, System.currentTimeMillis());
		
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(BODY).append("=?").append(" AND ").append(ADDRESS).append(" LIKE ?").append(" AND ").append(TYPE).append("=?");
		
		service.getSMSDB().update(TBL_SMS, values, whereClause.toString(), new String[] {body, Util.stripOne(address), String.valueOf(SMS_TYPE_OUTBOX)});
	}
	
	/**
	 * Stores name as the row's group data and returns the updated object, or null when the id has
	 * no row.
	 */
	private static SMS updateSMSGroupName(CoreService service, long id, String name) {
		SMS sms = getSMS(service, id);
		
		if (sms != null) {
			sms.setBTData(name);
			service.getSMSDB().update(TBL_SMS, BT_DATA, sms.getId(), name);
		}
		
		return sms;
	}
	
	/**
	 * Tags an incoming row with a group and a handling code in one update, with a null name
	 * becoming the empty group. If the first update throws, a runnable is handed to
	 * ThreadTimer.runOneTimeThreadAfter with 500. That runnable tries again and then retries up to
	 * five more times back to back before reporting to the label. The refresh broadcast goes out
	 * right away in every case.
	 */
	public static void updateSMSGroupAndType(CoreService service, final IncomingSMS sms, 
			String name, int type) {
		if (name == null)
			name = "";
		final String group = name;
		final String type_code = String.valueOf(type);
		final SqlDb db = service.getSMSDB();
		
		if (sms.getSMSId() != -1) {
			final ContentValues v = new ContentValues(2);
			v.put(BT_TYPE, Integer.valueOf(type_code));
			v.put(BT_DATA, group);
			
			try {
				db.update(TBL_SMS, v, ID + "=?", new String[] {
					String.valueOf(sms.getSMSId()) });
			} catch (Exception e) {
				ThreadTimer.runOneTimeThreadAfter(new Runnable() {
					// retries belongs to this runnable alone, so each failed first update gets its
					// own budget of six attempts: one plus five retries.
					private int retries = 0;
					public void run() {
						doUpdate();
					}
					public void doUpdate() {
						try {
							db.update(TBL_SMS, v, ID + "=?", new String[] {
								String.valueOf(sms.getSMSId()) });
						} catch (Exception e) {
							if (retries < 5) {
								retries++;
								doUpdate();
							} else
								service.sendLabelText(
									"[Message Handler] Unable to update message's group, and type! " +
									"Group: " + group + " TypeCode: " + type_code + " Error msg: " + e.getMessage());
						}
					}
				}, 500);
			}
		} else {
			// With no stored id, these helpers look up row -1. When that row does not exist they
			// find nothing and write nothing.
			updateSMSGroupName(service, sms.getSMSId(), group);
			updateSMSType(service, sms.getSMSId(), type);
		}
		sendReceivedBroadcast(service, sms.getNumber());
	}
	
	/**
	 * Same single update without retry or broadcast. An id of -1 writes nothing.
	 */
	public static void updateSMSGroupAndType(CoreService service, long id, 
			String name, int type) {
		if (name == null)
			name = "";
		final SqlDb db = service.getSMSDB();
		
		if (id != -1) {
			ContentValues v = new ContentValues(2);
			v.put(BT_TYPE, Integer.valueOf(type));
			v.put(BT_DATA, name);
			
			db.update(TBL_SMS, v, ID + "=?", new String[] {
				String.valueOf(id) });
		}
	}
	
	/**
	 * Stores starred as 1 or 0. An id of -1 is ignored.
	 */
	public static void setStar(CoreService service, long id, boolean isStarred) {
		final SqlDb db = service.getSMSDB();
		
		if (id != -1) {
			ContentValues v = new ContentValues(1);
			v.put(STARRED, Integer.valueOf(isStarred ? 1 : 0));
			
			db.update(TBL_SMS, v, ID + "=?", new String[] {
				String.valueOf(id) });
		}
	}
	
	/**
	 * Runs the query and reads the first row while holding db.getLock(), the lock every reader in
	 * this class takes on the SMS connection. Returns null when no row matches.
	 */
	public static SMS getSMS(CoreService service, long id) {
		SMS message = null;
		SqlDb db = service.getSMSDB();

		Query query = new Query().select().from(TBL_SMS).where(ID)
				.equalTo(id);
		
		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					message = instance.getNewSMS(cursor);
				
				cursor.close();
			}
		}
		
		return message;
	}
	
	/**
	 * Same lookup on a connection the caller supplies, as the offline merge uses.
	 */
	public static SMS getSMS(SqlDb db, long id) {
		SMS message = null;
		
		Query query = new Query().select().from(TBL_SMS).where(ID)
				.equalTo(id);

		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					message = instance.getNewSMS(cursor);
				
				cursor.close();
			}
		}
		
		return message;
	}
	
	/**
	 * Finds the first row whose body is equal and whose address matches under LIKE. The address is
	 * passed through Util.stripNumber and then Util.stripOne first. When several rows share
	 * address and body, only the first one the cursor returns is used.
	 */
	public static SMS getSMS(CoreService service, String address, String body) {
		SMS message = null;
		SqlDb db = service.getSMSDB();

		address = Util.stripOne(Util.stripNumber(address));
		Query query = new Query().select().from(TBL_SMS).where(ADDRESS).like(address).and(BODY).equalTo(body);
		
		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					message = instance.getNewSMS(cursor);
				
				cursor.close();
			}
		}
		
		return message;
	}
	
	public static SMS getSMS(SqlDb db, String address, String body) {
		SMS message = null;

		address = Util.stripOne(Util.stripNumber(address));
		Query query = new Query().select().from(TBL_SMS).where(ADDRESS).like(address).and(BODY).equalTo(body);
		
		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					message = instance.getNewSMS(cursor);
				
				cursor.close();
			}
		}
		
		return message;
	}
	
	/**
	 * Adds an exact folder type to the match, for example SMS_TYPE_OUTBOX to find the pending copy
	 * of a text rather than an inbox one with the same body.
	 */
	public static SMS getSMS(CoreService service, String address, String body, int type) {
		SMS message = null;
		SqlDb db = service.getSMSDB();

		address = Util.stripOne(Util.stripNumber(address));
		Query query = new Query().select().from(TBL_SMS).where(ADDRESS).like(address).and(BODY).equalTo(body)
				.and(TYPE).equalTo(type);
		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					message = instance.getNewSMS(cursor);
				
				cursor.close();
			}
		}
		
		return message;
	}
	
	public static SMS getSMS(SqlDb db, String address, String body, int type) {
		SMS message = null;

		address = Util.stripOne(Util.stripNumber(address));
		Query query = new Query().select().from(TBL_SMS).where(ADDRESS).like(address).and(BODY).equalTo(body)
				.and(TYPE).equalTo(type);
		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					message = instance.getNewSMS(cursor);
				
				cursor.close();
			}
		}
		
		return message;
	}
	
	/**
	 * Deletes the SMS row and then recounts the thread. If the thread is left with no SMS or MMS
	 * rows, the thread row and its snippets are removed too.
	 */
	public static void removeSMS(CoreService service, long smsId, long threadId, String group) {
		SqlDb db = service.getSMSDB();
		
		db.removeRow(TBL_SMS, smsId);
		updateThreadCount(service, threadId, group);
	}
	
	/**
	 * Counts SMS rows whose bt_type is still TYPE_UNHANDLED, whatever their folder. MMS rows are
	 * not counted.
	 */
	public static int getUnhandledCount(CoreService service) {
		SqlDb db = service.getSMSDB();
		
		Query query = new Query().selectCount().from(TBL_SMS)
				.where(BT_TYPE).equalTo(SMSUtil.TYPE_UNHANDLED);
		
		int count = 0;
		
		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					count = cursor.getInt(0);
				
				cursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Counts SMS rows whose status is SMS_STATUS_FAILED. MMS rows are not included.
	 */
	public static int getUnsentCount(CoreService service) {
		SqlDb db = service.getSMSDB();
		
		Query query = new Query().selectCount().from(TBL_SMS)
				.where(STATUS).equalTo(SMSUtil.SMS_STATUS_FAILED);
		int count = 0;
		
		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					count = cursor.getInt(0);
				
				cursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Counts by fetching the _id of every SMS row with read = 0 and reading the cursor size.
	 */
	public static int getUnreadSMSCount(CoreService service) {
		SqlDb db = service.getSMSDB();
		Query query = new Query().select(ID).from(TBL_SMS).where(SMSUtil.READ).equalTo(0);
		int count = 0;
		
		synchronized (db.getLock()) {
			Cursor cur = query.executeQuery(db);
			
			if (cur != null) {
				count = cur.getCount();
				cur.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Writes the cut snippet and the current time to the snippet row for this group and thread,
	 * creating that row when needed. A non-empty group also writes the thread's "" row, so that
	 * row always carries the newest text. For example, group Promo updates both the Promo row and
	 * the "" row, while group "" updates one row.
	 */
	private static void updateThreadSnippet(String msg, long threadId, SqlDb db, String group) {
		String snippet = msg.length() > SNIPPET_LENGTH ? msg.substring(0, SNIPPET_LENGTH) : msg;
		
		long id = SMSUtil.getOrCreateSnippetId(db, group, threadId);
		ContentValues values;
		
		values = new ContentValues();
		values.put(SMSUtil.SNIPPET, snippet);
		values.put(SMSUtil.DATE, System.currentTimeMillis());
		
		db.update(SMSUtil.TBL_SNIPPETS, values, ID+"=?", 
				new String[] {String.valueOf(id)});

		if (!Util.isEmpty(group)) {
			long defaultId = SMSUtil.getOrCreateSnippetId(db, "", threadId);
			
			db.update(SMSUtil.TBL_SNIPPETS, values, ID+"=?", 
					new String[] {String.valueOf(defaultId)});
		}
	}
	
	/**
	 * Instance entry point to updateThreadSnippet on the service's SMS connection.
	 */
	public void updateSnippet(CoreService service, String group, long threadId, String msg) {
		updateThreadSnippet(msg, threadId, service.getSMSDB(), group);
	}
	
	/**
	 * Overwrites the thread's contact id text. Each post stores the result of its own lookup, so
	 * the newest post decides the value.
	 */
	private static void updateThreadContactId(String newId, long threadId, SqlDb db) {
		db.update(SMSUtil.TBL_THREADS, SMSUtil.CONTACT_IDS, threadId, newId);
	}
	
	/**
	 * Same overwrite for the app's own contact id of the thread.
	 */
	private static void updateThreadBTContactId(String newId, long threadId, SqlDb db) {
		db.update(SMSUtil.TBL_THREADS, SMSUtil.BT_CONTACT_IDS, threadId, newId);
	}
	
	/**
	 * Moves a stored SMS into the thread for its address and adds name to that thread's name list
	 * when it is missing. The timestamp is the received date, or the sent date when the received
	 * date is 0, and the thread lookup also writes it to the thread's date. Both the row and the
	 * passed object get the new thread id.
	 */
	public SMS updateThreadName(CoreService service, SMS sms, String name) {
		long time = sms.getDateReceived() == 0 ? sms.getDateSent() : sms.getDateReceived();
		
		Set<String> numbers = new HashSet<String>();
		numbers.add(sms.getAddress());
		SqlDb smsDb = service.getSMSDB();
		long threadId = SMSUtil.getOrCreateThreadId(smsDb, name, numbers, time);
		service.getSMSDB().update(SMSUtil.TBL_SMS, SMSUtil.THREAD_ID, sms.getId(), String.valueOf(threadId));
		sms.setThreadId(threadId);
		
		return sms;
	}
	
	/**
	 * Stores an already built Msg. A thread id of -1 is first resolved from the address under the
	 * empty name. The thread's snippet and both contact ids are refreshed before the insert, and
	 * the thread is recounted after it. Any exception is printed and turns into false.
	 */
	public boolean postToBTSMSThread(CoreService service, Msg msg) {
		try {
			Set<String> numbers = new HashSet<String>();
			numbers.add(msg.getAddress());
			SqlDb db = service.getSMSDB();
			long time = System.currentTimeMillis();
			
			if (msg.getThreadId() == -1)
				msg.setThreadId(getOrCreateThreadId(db, "", numbers, time));
			
			updateThreadSnippet(msg.getMessage(), msg.getThreadId(), db, msg.getBTData());
			updateThreadContactId(String.valueOf(Util.getContactId(service, msg.getAddress())), msg.getThreadId(), db);
			updateThreadBTContactId(String.valueOf(ContactUtil.getInstance().getContactId(service.getMainDb(), msg.getAddress())), msg.getThreadId(), db);
			
			msg.insert(db);
			
			updateThreadCount(service, msg.getThreadId(), msg.getBTData());
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Wraps the names in a JSON array, so "Promo" gives ["Promo"] and "" gives [""].
	 */
	private static String getNameJSON(String... name) {
		JSONArray auto = new JSONArray();
		
		for (String n : name) {
			auto.put(n);
		}
		
		return auto.toString();
	}
	
	/**
	 * Broadcasts the refresh action carrying the number under the SMS_Refresh_Number extra.
	 */
	private static void sendReceivedBroadcast(Context context, String number) {
		Intent refresh = new Intent("com.melvevo.telrara.sms_refresh");
		refresh.putExtra("SMS_Refresh_Number", number);
		
		context.sendBroadcast(refresh);
	}
	
	/**
	 * Stores an inbound MMS with its media as unread, unseen and complete, with bt_type unhandled.
	 * The thread is found under group, while the row's group data is "" and its one-time id is 0.
	 * The received date is now and the sent date is 0. Returns the new row id, or -1 if any step
	 * throws.
	 */
	public long postToBTInboxThread(CoreService service, String group, String number, String msg, Set<Media> medias) {
		long id = -1;
		try {
			Set<String> numbers = new HashSet<String>();
			numbers.add(number);
			long time = System.currentTimeMillis();
			SqlDb db = service.getSMSDB();
			long threadId = getOrCreateThreadId(db, group, numbers, time);
			
			updateThreadSnippet(msg, threadId, db, group);
			long contactId = Util.getContactId(service, number);
			updateThreadContactId(String.valueOf(contactId), threadId, db);
			long btContactId = ContactUtil.getInstance().getContactId(service.getMainDb(), number);
			updateThreadBTContactId(String.valueOf(btContactId), threadId, db);
			
			MMS mms = new MMS(number, msg);
			mms.setDateReceived(time);
			mms.setDateSent(0);
			mms.setError_code(0);
			mms.setLocked(false);
			mms.setContactId(contactId);
			mms.setRead(false);
			mms.setSeen(false);
			mms.setStatus(SMSUtil.SMS_STATUS_COMPLETE);
			mms.setThreadId(threadId);
			mms.setType(SMSUtil.SMS_TYPE_INBOX);
			mms.setMedia(medias);
			mms.setBTType(SMSUtil.TYPE_UNHANDLED);
			mms.setBTData("");
			mms.setBTContactId(btContactId);
			mms.setOneTimeThreadId(0);
			
			id = mms.insert(db);
			
			updateThreadCount(service, threadId, group);
			
			sendReceivedBroadcast(service, number);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Same inbound flow for a plain SMS on the service's connections. Returns the row id, or -1 on
	 * failure.
	 */
	public long postToBTInboxThread(CoreService context, String group, 
			String number, String msg) {
		long id = -1;
		try {
			Set<String> numbers = new HashSet<String>();
			numbers.add(number);
			long time = System.currentTimeMillis();
			SqlDb db = context.getSMSDB();
			long threadId = getOrCreateThreadId(db, group, numbers, time);
			
			updateThreadSnippet(msg, threadId, db, group);
			long contactId = Util.getContactId(context, number);
			updateThreadContactId(String.valueOf(contactId), threadId, db);
			long btContactId = ContactUtil.getInstance().getContactId(context.getMainDb(), number);
			updateThreadBTContactId(String.valueOf(btContactId), threadId, db);
			
			SMS sms = new SMS(number, msg);
			sms.setDateReceived(time);
			sms.setDateSent(0);
			sms.setError_code(0);
			sms.setLocked(false);
			sms.setContactId(contactId);
			sms.setRead(false);
			sms.setSeen(false);
			sms.setStatus(SMSUtil.SMS_STATUS_COMPLETE);
			sms.setThreadId(threadId);
			sms.setType(SMSUtil.SMS_TYPE_INBOX);
			sms.setBTType(SMSUtil.TYPE_UNHANDLED);
			sms.setBTData("");
			sms.setBTContactId(btContactId);
			sms.setOneTimeThreadId(0);
			
			id = sms.insert(db);
			
			updateThreadCount(context, threadId, group);
			
			sendReceivedBroadcast(context, number);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Offline inbound post on a caller's connection, always under the empty group. The main
	 * database is opened only for the contact lookup and is closed right after it. Returns the
	 * built SMS, or null only when a failure comes before the object is created; a failure at the
	 * insert still returns the object.
	 */
	public SMS postToBTInboxThread(Context context, SqlDb db, 
			String number, String msg) {
		SMS sms = null;
		try {
			Set<String> numbers = new HashSet<String>();
			numbers.add(number);
			long time = System.currentTimeMillis();
			long threadId = getOrCreateThreadId(db, "", numbers, time);
			
			updateThreadSnippet(msg, threadId, db, "");
			long contactId = Util.getContactId(context, number);
			updateThreadContactId(String.valueOf(contactId), threadId, db);
			SqlDb mainDb = SQLFactory.getInstance().getMainDb(context);
			long btContactId = ContactUtil.getInstance().getContactId(mainDb, number);
			mainDb.closeDb();
			updateThreadBTContactId(String.valueOf(btContactId), threadId, db);
			
			sms = new SMS(number, msg);
			sms.setDateReceived(time);
			sms.setDateSent(0);
			sms.setError_code(0);
			sms.setLocked(false);
			sms.setContactId(contactId);
			sms.setRead(false);
			sms.setSeen(false);
			sms.setStatus(SMSUtil.SMS_STATUS_COMPLETE);
			sms.setThreadId(threadId);
			sms.setType(SMSUtil.SMS_TYPE_INBOX);
			sms.setBTType(SMSUtil.TYPE_UNHANDLED);
			sms.setBTData("");
			sms.setBTContactId(btContactId);
			sms.setOneTimeThreadId(0);
			
			sms.insert(db);
			
			// Recounts through the private overload directly, since this path has no CoreService
			// to pass to the public one.
			updateThreadCount(db, getThreadCount(threadId, db), threadId);
			
			sendReceivedBroadcast(context, number);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sms;
	}
	
	/**
	 * Offline inbound MMS on a caller's connection, under the empty group. Returns false if any
	 * step throws.
	 */
	public boolean postToBTInboxThread(Context context, SqlDb db, String number, String msg, Set<Media> medias) {
		try {
			Set<String> numbers = new HashSet<String>();
			numbers.add(number);
			long time = System.currentTimeMillis();
			long threadId = getOrCreateThreadId(db, "", numbers, time);
			
			updateThreadSnippet(msg, threadId, db, "");
			long contactId = Util.getContactId(context, number);
			updateThreadContactId(String.valueOf(contactId), threadId, db);
			SqlDb mainDb = SQLFactory.getInstance().getMainDb(context);
			long btContactId = ContactUtil.getInstance().getContactId(mainDb, number);
			mainDb.closeDb();
			updateThreadBTContactId(String.valueOf(btContactId), threadId, db);
			
			MMS mms = new MMS(number, msg);
			mms.setDateReceived(time);
			mms.setDateSent(0);
			mms.setError_code(0);
			mms.setLocked(false);
			mms.setContactId(contactId);
			mms.setRead(false);
			mms.setSeen(false);
			mms.setStatus(SMSUtil.SMS_STATUS_COMPLETE);
			mms.setThreadId(threadId);
			mms.setType(SMSUtil.SMS_TYPE_INBOX);
			mms.setBTType(SMSUtil.TYPE_UNHANDLED);
			mms.setBTData("");
			mms.setMedia(medias);
			mms.setBTContactId(btContactId);
			mms.setOneTimeThreadId(0);
			
			mms.insert(db);
			
			updateThreadCount(db, getThreadCount(threadId, db), threadId);
			
			sendReceivedBroadcast(context, number);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Replaces the rows of a multi-part send with one sent row that holds the whole text. Ids of
	 * -1 and ids with no row are skipped. The group comes from the first found part whose thread
	 * id is not -1, and the one-time id from the first part whose value is not -1; they default to
	 * "" and 0. A one-time id above 0 makes the new row TYPE_ONE_TIME.
	 */
	public void combineMultiPartSMS(CoreService context, String number, 
			String msg, long time, long[] ids) {
		int size = ids.length;
		SqlDb db = context.getSMSDB();
		String group = null;
		Long oneTimeId = null;
		
		for (int i = 0; i < size; i++) {
			if (ids[i] != -1) {
				SMS sms = getSMS(context, ids[i]);
				if (sms != null) {
					if (group == null && sms.getThreadId() != -1)
						group = sms.getBTData();
					if (oneTimeId == null && sms
							.getOneTimeThreadId() != -1)
						oneTimeId = sms.getOneTimeThreadId();
					// Each part row is deleted as soon as it has been read, before the combined
					// row exists.
					db.delete(TBL_SMS, ID+"=?", new String[] {
						String.valueOf(sms.getId())});
				}
			}
		}
		
		if (group == null)
			group = "";
		
		if (oneTimeId == null)
			oneTimeId = 0L;

		Set<String> numbers = new HashSet<String>();
		numbers.add(number);
		// The combined row's thread is resolved again from the number and group, not taken from
		// the parts.
		long threadId = getOrCreateThreadId(db, group, numbers, time);
		
		long contactId = Util.getContactId(context, number);
		long btContactID = ContactUtil.getInstance().getContactId(context.getMainDb(), number);
		SMS sms = new SMS(number, msg);
		
		updateThreadSnippet(msg, threadId, db, group);
		updateThreadContactId(String.valueOf(contactId), threadId, db);
		updateThreadBTContactId(String.valueOf(btContactID), threadId, db);
		
		sms.setDateSent(time);
		sms.setDateReceived(0);
		sms.setError_code(0);
		sms.setLocked(false);
		sms.setContactId(contactId);
		sms.setBTContactId(btContactID);
		sms.setRead(true);
		sms.setSeen(true);
		sms.setStatus(SMSUtil.SMS_STATUS_COMPLETE);
		sms.setThreadId(threadId);
		sms.setType(SMSUtil.SMS_TYPE_SENT);
		if (oneTimeId.longValue() > 0)
			sms.setBTType(SMSUtil.TYPE_ONE_TIME);
		else
			sms.setBTType(SMSUtil.TYPE_UNHANDLED);
		sms.setBTData(group);
		sms.setOneTimeThreadId(oneTimeId);
		
		sms.insert(db);
		
		// The recount runs after the insert, so the combined row is part of the count.
		updateThreadCount(context, threadId, group);
	}
	
	/**
	 * Offline form of the same merge on a caller's connection. The combined row is stored as a
	 * pending outbox row, and the recount runs on a separate SMS connection through
	 * updateThreadCountOffline.
	 */
	public void combineMultiPartSMSOffline(Context context, SqlDb db, 
			String number, String msg, long time, long[] ids) {
		int size = ids.length;
		String group = null;
		Long oneTimeId = null;
		for (int i = 0; i < size; i++) {
			if (ids[i] != -1) {
				SMS sms = getSMS(db, ids[i]);
				if (sms == null)
					continue;
				if (group == null && sms.getThreadId() != -1)
					group = sms.getBTData();
				if (oneTimeId == null && sms
						.getOneTimeThreadId() != -1)
					oneTimeId = sms.getOneTimeThreadId();
				db.delete(SMSUtil.TBL_SMS, ID+"=?", new String[] {
					String.valueOf(sms.getId())});
			}
		}
		
		if (group == null)
			group = "";
		
		if (oneTimeId == null)
			oneTimeId = 0L;

		Set<String> numbers = new HashSet<String>();
		numbers.add(number);
		long threadId = getOrCreateThreadId(db, group, numbers, time);
		
		long contactId = Util.getContactId(context, number);
		SqlDb mainDb = SQLFactory.getInstance().getMainDb(context);
		long btContactID = ContactUtil.getInstance().getContactId(mainDb, number);
		mainDb.closeDb();
		SMS sms = new SMS(number, msg);
		
		updateThreadSnippet(msg, threadId, db, group);
		updateThreadContactId(String.valueOf(contactId), threadId, db);
		updateThreadBTContactId(String.valueOf(btContactID), threadId, db);
		
		sms.setDateSent(time);
		sms.setDateReceived(0);
		sms.setError_code(0);
		sms.setLocked(false);
		sms.setContactId(contactId);
		sms.setBTContactId(btContactID);
		sms.setRead(true);
		sms.setSeen(true);
		sms.setStatus(SMSUtil.SMS_STATUS_PENDING);
		sms.setThreadId(threadId);
		sms.setType(SMSUtil.SMS_TYPE_OUTBOX);
		if (oneTimeId.longValue() > 0)
			sms.setBTType(SMSUtil.TYPE_ONE_TIME);
		else
			sms.setBTType(SMSUtil.TYPE_UNHANDLED);
		sms.setBTData(group);
		sms.setOneTimeThreadId(oneTimeId);
		
		sms.insert(db);
		
		updateThreadCountOffline(context, threadId, group);
	}
	
 	/**
 	 * Moves every pending row whose address and body equal the arguments to sent and complete,
 	 * with date_sent now, and then broadcasts a refresh. Unlike moveToSentBox, the address is
 	 * compared with = and is not normalized, so it must match the stored form exactly.
 	 */
 	public void markSMSSent(CoreService service, String number, String body) {
		ContentValues v = new ContentValues(3);
		v.put(SMSUtil.TYPE, Integer.valueOf(SMSUtil.SMS_TYPE_SENT));
		v.put(SMSUtil.STATUS, Integer.valueOf(SMSUtil.SMS_STATUS_COMPLETE));
		v.put(SMSUtil.DATE_SENT, System.currentTimeMillis());
		
		service.getSMSDB().update(SMSUtil.TBL_SMS, v, 
				SMSUtil.ADDRESS+"=? AND "+BODY+"=? AND "+SMSUtil.STATUS+"=?", 
				new String[] {number, body, 
				String.valueOf(
						SMSUtil.SMS_STATUS_PENDING)});
		
		Intent refresh = new Intent("com.melvevo.telrara.sms_refresh");
		refresh.putExtra("SMS_Refresh_Number", number);
		
		service.sendBroadcast(refresh);
	}
	
	/**
	 * Same update on a short-lived SMS connection, with no broadcast.
	 */
	public void markSMSSentOffline(Context context, String number, String body) {
		ContentValues updateVal = new ContentValues(3);
		updateVal.put(SMSUtil.TYPE, SMSUtil.SMS_TYPE_SENT);
		updateVal.put(SMSUtil.STATUS, SMSUtil.SMS_STATUS_COMPLETE);
		updateVal.put(SMSUtil.DATE_SENT, System.currentTimeMillis());
		
		SqlDb smsDB = SQLFactory.getInstance().getSMSDb(context);
		smsDB.update(SMSUtil.TBL_SMS, updateVal, 
				SMSUtil.ADDRESS+"=? AND "+BODY+"=? AND "+SMSUtil.STATUS+"=?", 
				new String[] {number, body, 
				String.valueOf(
						SMSUtil.SMS_STATUS_PENDING)});
		smsDB.closeDb();
	}
	
	/**
	 * ids are the part row ids to merge, handled as in combineMultiPartSMSOffline. The merged row
	 * is stored pending, so the update that follows on the same connection can move it to sent.
	 */
	public void markSMSSentOffline(Context context, String number, String body, long[] ids) {
		ContentValues updateVal = new ContentValues(3);
		updateVal.put(SMSUtil.TYPE, SMSUtil.SMS_TYPE_SENT);
		updateVal.put(SMSUtil.STATUS, SMSUtil.SMS_STATUS_COMPLETE);
		updateVal.put(SMSUtil.DATE_SENT, System.currentTimeMillis());
		
		SqlDb smsDB = SQLFactory.getInstance().getSMSDb(context);
		// The parts are first replaced by one combined row and then marked sent, on the same open
		// connection. The connection is closed only after both steps.
		combineMultiPartSMSOffline(context, smsDB, number, body, System.currentTimeMillis(), ids);
		smsDB.update(SMSUtil.TBL_SMS, updateVal, 
				SMSUtil.ADDRESS+"=? AND "+BODY+"=? AND "+SMSUtil.STATUS+"=?", 
				new String[] {number, body, 
				String.valueOf(
						SMSUtil.SMS_STATUS_PENDING)});
		smsDB.closeDb();
	}
	
 	/**
 	 * Marks pending rows with this exact address and body as failed. The type is set to SENT as
 	 * well, so those rows leave the outbox folder, and the unsent queries find them by status 64.
 	 * A closed connection is reopened first.
 	 */
 	public void markSMSFailed(CoreService service, String number, String body) {
		ContentValues v = new ContentValues(2);
		v.put(SMSUtil.TYPE, Integer.valueOf(SMSUtil.SMS_TYPE_SENT));
		v.put(SMSUtil.STATUS, Integer.valueOf(SMSUtil.SMS_STATUS_FAILED));
		
		SqlDb smsDb = service.getSMSDB();
		if (!smsDb.isOpen())
			smsDb.initialize();
		smsDb.update(SMSUtil.TBL_SMS, v, 
				SMSUtil.ADDRESS+"=? AND "+BODY+"=? AND "+SMSUtil.STATUS+"=?", 
				new String[] {number, body, 
				String.valueOf(
						SMSUtil.SMS_STATUS_PENDING)});
		
		Intent refresh = new Intent("com.melvevo.telrara.sms_refresh");
		refresh.putExtra("SMS_Refresh_Number", number);
		service.sendBroadcast(refresh);
	}
	
	/**
	 * Same failure update on a short-lived connection, with no broadcast.
	 */
	public void markSMSFailedOffline(Context context, String number, String body) {
		ContentValues updateVal = new ContentValues(2);
		updateVal.put(SMSUtil.TYPE, SMSUtil.SMS_TYPE_SENT);
		updateVal.put(SMSUtil.STATUS, SMSUtil.SMS_STATUS_FAILED);
		
		SqlDb smsDb = SQLFactory.getInstance().getSMSDb(context);
		smsDb.update(SMSUtil.TBL_SMS, updateVal, 
				SMSUtil.ADDRESS+"=? AND "+BODY+"=? AND "+SMSUtil.STATUS+"=?", 
				new String[] {number, body, 
				String.valueOf(
						SMSUtil.SMS_STATUS_PENDING)});
		smsDb.closeDb();
	}

	/**
	 * Splits body with Util.splitSMSMessage and stores each part as a pending outbox row in one
	 * thread, found or created once for the number under group. Contact ids are looked up once and
	 * reused for every part. ids holds each part's row id in order; after an exception the loop
	 * stops and the later entries stay 0. For example, a body split into 3 gives an array of
	 * length 3.
	 */
	public long[] postToBTOutboxThread(CoreService context, String group, String number, 
			String body, int type, long oneTimeId) {
		ArrayList<String> parts = Util.splitSMSMessage(true, body);
		int size = parts.size();
		long[] ids = new long[size];
		long contactId = Util.getContactId(context, number);
		long btContactId = ContactUtil.getInstance().getContactId(context.getMainDb(), number);
		SqlDb db = context.getSMSDB();
		Set<String> numbers = new HashSet<String>();
		numbers.add(number);
		long time = System.currentTimeMillis();
		long threadId = getOrCreateThreadId(db, group, numbers, time);
		for (int i = 0; i < size; i++) {
			try {
				String msg = parts.get(i);
				long msgTime = System.currentTimeMillis();
				
				updateThreadSnippet(msg, threadId, db, group);
				updateThreadContactId(String.valueOf(contactId), threadId, db);
				updateThreadBTContactId(String.valueOf(btContactId), threadId, db);
				
				SMS sms = new SMS(number, msg);
				sms.setDateSent(msgTime);
				sms.setDateReceived(0);
				sms.setError_code(0);
				sms.setLocked(false);
				sms.setContactId(contactId);
				sms.setBTContactId(btContactId);
				sms.setRead(true);
				sms.setSeen(true);
				sms.setStatus(SMSUtil.SMS_STATUS_PENDING);
				sms.setThreadId(threadId);
				sms.setType(SMSUtil.SMS_TYPE_OUTBOX);
				// Any oneTimeId other than -1, 0 included, replaces the caller's type with
				// TYPE_ONE_TIME.
				if (oneTimeId != -1)
					sms.setBTType(SMSUtil.TYPE_ONE_TIME);
				else
					sms.setBTType(type);
				sms.setBTData(group);
				sms.setOneTimeThreadId(oneTimeId);
				
				ids[i] = sms.insert(db);
				
				// The thread is recounted after every part, so message_count and the thread date
				// follow each insert.
				updateThreadCount(context, threadId, group);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		
		return ids;
	}
	
	/**
	 * Same flow on supplied connections, which the caller owns and closes, as checkToPostOffline
	 * does.
	 */
	public long[] postToBTOutboxThread(Context context, SqlDb db, SqlDb mainDB, String group, 
			String number, String body, int type, long oneTimeId) {
		ArrayList<String> parts = Util.splitSMSMessage(true, body);
		int size = parts.size();
		long[] ids = new long[size];
		long contactId = Util.getContactId(context, number);
		long btContactId = ContactUtil.getInstance().getContactId(mainDB, number);
		Set<String> numbers = new HashSet<String>();
		numbers.add(number);
		long time = System.currentTimeMillis();
		long threadId = getOrCreateThreadId(db, group, numbers, time);
		for (int i = 0; i < size; i++) {
			try {
				String msg = parts.get(i);
				long msgTime = System.currentTimeMillis();
				
				updateThreadSnippet(msg, threadId, db, group);
				updateThreadContactId(String.valueOf(contactId), threadId, db);
				updateThreadBTContactId(String.valueOf(btContactId), threadId, db);
				
				SMS sms = new SMS(number, msg);
				sms.setDateSent(msgTime);
				sms.setDateReceived(0);
				sms.setError_code(0);
				sms.setLocked(false);
				sms.setContactId(contactId);
				sms.setBTContactId(btContactId);
				sms.setRead(true);
				sms.setSeen(true);
				sms.setStatus(SMSUtil.SMS_STATUS_PENDING);
				sms.setThreadId(threadId);
				sms.setType(SMSUtil.SMS_TYPE_OUTBOX);
				if (oneTimeId != -1)
					sms.setBTType(SMSUtil.TYPE_ONE_TIME);
				else
					sms.setBTType(type);
				sms.setBTData(group);
				sms.setOneTimeThreadId(oneTimeId);
				
				ids[i] = sms.insert(db);
				
				updateThreadCount(db, threadId, group);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		
		return ids;
	}
	
	/**
	 * Stores the body with its attachments as one MMS row that is sent and complete at once, not
	 * pending. It uses the same one-time rule, with TYPE_UNHANDLED otherwise. Returns false if
	 * storing throws and true otherwise.
	 */
	public boolean postToBTOutboxThread(CoreService context, String group, String number, 
			String body, long oneTimeId, Set<Media> attachments) {
		// An MMS carries the whole body with its attachments, so it is stored once.
		int size = 1;
		long[] ids = new long[size];
		long contactId = Util.getContactId(context, number);
		long btContactId = ContactUtil.getInstance().getContactId(context.getMainDb(), number);
		SqlDb db = context.getSMSDB();
		Set<String> numbers = new HashSet<String>();
		numbers.add(number);
		long time = System.currentTimeMillis();
		long threadId = getOrCreateThreadId(db, group, numbers, time);
		
		for (int i = 0; i < size; i++) {
			try {
				String msg = body;
				long msgTime = time;
				
				updateThreadSnippet(msg, threadId, db, group);
				updateThreadContactId(String.valueOf(contactId), threadId, db);
				updateThreadBTContactId(String.valueOf(btContactId), threadId, db);
				
				MMS mms = new MMS(number, msg);
				mms.setDateSent(msgTime);
				mms.setDateReceived(0);
				mms.setError_code(0);
				mms.setLocked(false);
				mms.setContactId(contactId);
				mms.setBTContactId(btContactId);
				mms.setRead(true);
				mms.setSeen(true);
				mms.setStatus(SMSUtil.SMS_STATUS_COMPLETE);
				mms.setThreadId(threadId);
				mms.setType(SMSUtil.SMS_TYPE_SENT);
				if (oneTimeId != -1)
					mms.setBTType(SMSUtil.TYPE_ONE_TIME);
				else
					mms.setBTType(SMSUtil.TYPE_UNHANDLED);
				mms.setMedia(attachments);
				mms.setBTData(group);
				mms.setOneTimeThreadId(oneTimeId);
				
				ids[i] = mms.insert(db);
				
				updateThreadCount(context, threadId, group);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Overwrites the body of the one-time thread with this id.
	 */
	public static void updateOneTimeBody(CoreService context, long id, String body) {
		SqlDb db = context.getSMSDB();
		
		db.update(TBL_ONETIME, BODY, id, body);
	}
	
	/**
	 * true when the one-time thread row exists and its body is non-empty. A missing row or an
	 * empty body gives false.
	 */
	public static boolean hasBody(CoreService context, long threadId) {
		SqlDb db = context.getSMSDB();
		Query q = new Query().select(BODY).from(TBL_ONETIME).where(ID).equalTo(threadId);
		String name = null;
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					name = cur.getString(0);
				cur.close();
			}
		}
		
		return !Util.isEmpty(name);
	}
	
	/**
	 * Reuses a one-time thread only when both name and body match exactly; otherwise it inserts a
	 * new one dated time. Changing the body therefore starts a new thread.
	 */
	public static long getOrCreateOneTimeThreadId(CoreService context, long time, String name, String body) {
		SqlDb db = context.getSMSDB();
		
		long threadId = getOneTimeId(db, name, body);
		
		if (threadId == -1)
			return createOneTimeThread(db, name, time, body);
		
		return threadId;
	}
	
	/**
	 * Counts every SMS row, reopening the connection first if it is closed. MMS rows are not
	 * included.
	 */
	public static int getTotalMessageCount(SqlDb db) {		
		Query query = new Query().selectCount().from(TBL_SMS);
		int count = 0;
		
		synchronized (db.getLock()) {
			if (!db.isOpen())
				db.initialize();
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					count = cursor.getInt(0);
				cursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the first one-time thread matching name and body exactly, or -1 when none does.
	 */
	private static long getOneTimeId(SqlDb db, String name, String body) {
		Query q = new Query().select(ID).from(TBL_ONETIME).where(NAME).equalTo(name)
				.and(BODY).equalTo(body);
		long id = -1;
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					id = cur.getLong(0);
				cur.close();
			}
		}
		
		return id;
	}
	
	/**
	 * Shows a status bar notification for a received message when Twilio is enabled
	 * or this app is the default SMS app.
	 * @param context
	 * @param msg
	 * @param prefs
	 */
	public void showMsgReceivedNotification(Context context, SMS msg, Prefs prefs) {
		// Shows only when a phone-options preference is on or, on KitKat and later, the app is the
		// default SMS app. A message without a stored id (-1) is skipped.
		if (prefs.GetBoolean(context.getString(R.string.key_phone_opts_twilio), false)
				|| (KitKatCompat.isKitKat() && KitKatCompat.isDefault(context))) {
			if (msg.getId() != -1) {
				BizNote notification = new BizNote(context);
				
				// The intent opens the home screen at the message's thread, with the thread id and
				// the row id as extras.
				Intent openThread = new Intent(context, SMSHomeScreen.class);
				openThread.putExtra("Open Screen", 0);
				openThread.putExtra("OpenThread", msg.getThreadId());
				openThread.putExtra("sms_id", msg.getId());
				
				// From a Service context the screen must start in a new task, and the clear-task
				// flag also drops screens already in that task.
				if (context instanceof Service)
					openThread.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				
				notification.showStatusBarNotification(171, R.drawable.belvivan_launcher, msg.getAddress(), 
						msg.getAddress()+": "+msg.getMessage(), msg.getMessage(), openThread, false);
				
				Notification.Builder builder = new Notification.Builder(context);
				
				if (prefs.GetBoolean(context.getString(R.string.key_vibrate_active), true))
					builder.setVibrate(new long[] {250});
				
				String ringtone = prefs.GetString(context.getString(R.string.key_sound_path));
				if (!Util.isEmpty(ringtone)) {
					Uri ringtoneUri = Uri.parse(ringtone);
					builder.setSound(ringtoneUri);
				}
			}
		}
	}
	
	/**
	 * Inserts a one-time thread with an empty remote address and returns its new id.
	 */
	private static long createOneTimeThread(SqlDb db, String name, long time, String body) {
		ContentValues v = new ContentValues();
		v.put(DATE, time);
		v.put(NAME, name);
		v.put(BODY, body);
		v.put(REMOTE_ADDRESS, "");
		
		return db.insert(TBL_ONETIME, v);
	}
	
	/**
	 * true when a snippet row with this id was deleted.
	 */
	public static boolean deleteSnippet(SqlDb db, long id) {
		return db.delete(TBL_SNIPPETS, ID+"=?", new String[] {
			String.valueOf(id) }) > 0;
	}
	
	/**
	 * Removes every snippet row of the thread, both the default row and each group row.
	 */
	public static boolean deleteSnippetFromThreadId(SqlDb db, long threadId) {
		return db.delete(TBL_SNIPPETS, THREAD_ID+"=?", new String[] {
			String.valueOf(threadId) }) > 0;
	}
	
	/**
	 * Snippet rows are keyed by the pair of name and thread id, so one thread has one row per
	 * group plus its "" row.
	 */
	public static long getOrCreateSnippetId(SqlDb db, String name, long threadId) {
		long snippetId = getSnippetId(db, name, threadId);
		
		if (snippetId == -1)
			return createSnippet(db, name, threadId);
		
		return snippetId;
	}
	
	/**
	 * Creates the row without snippet text. updateThreadSnippet writes the text right after.
	 */
	private static long createSnippet(SqlDb db, String name, long threadId) {
		ContentValues v = new ContentValues();
		v.put(NAME, name);
		v.put(THREAD_ID, threadId);
		v.put(DATE, System.currentTimeMillis());
		
		return db.insert(TBL_SNIPPETS, v);
	}
	
	private static long getSnippetId(SqlDb db, String name, long threadId) {
		Query q = new Query().select(ID).from(TBL_SNIPPETS).where(NAME).equalTo(name)
				.and(THREAD_ID).equalTo(threadId);
		long id = -1;
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					id = cur.getLong(0);
				cur.close();
			}
		}
		
		return id;
	}
	
	/**
	 * Threads are found by recipient string alone, so name only decides what gets added to the
	 * thread's name list. A found thread gets its date set to time and gets name appended when its
	 * stored name text does not contain it. Stored ["Promo"] with name "VIP" gives
	 * ["Promo","VIP"]. Name "Pro", or "", is already contained as text, so nothing is appended.
	 */
	public static long getOrCreateThreadId(SqlDb db, String name, Set<String> numbers, long time) {
		long threadId = getThreadId(db, name, numbers, time);
		
		if (threadId == -1)
			return createThread(db, name, numbers, time);
		else {
			SMSThread thread = getThread(threadId, db);
			String compare = thread.getName();
			if (!compare.contains(name))
				updateThreadNames(db, threadId, compare, name);
		}
		
		return threadId;
	}
	
	/**
	 * If the stored text does not parse as a JSON array, a new array holding only name replaces
	 * it.
	 */
	private static void updateThreadNames(SqlDb db, long threadId, String compare, String name) {
		JSONArray names = new JSONArray();
		
		try {
			names = new JSONArray(compare);
		} catch (JSONException e) {
		}
		
		names.put(name);
		
		if (!db.isOpen())
			db.initialize();
		db.update(TBL_THREADS, NAME, threadId, names.toString());
	}
	
	/**
	 * Returns the new row id from the array form of insert. The name goes in as a one-element JSON
	 * array.
	 */
	private static long createThread(SqlDb db, String name, Set<String> numbers, long time) {
		// Indices follow THREADS_COLUMNS: name JSON, date, error, has_attachment, message_count,
		// read, recipient_ids, contact_ids, bt_contacts_ids. The type slot at index 9 is left
		// null. A new thread starts with a count of 0, and the caller's updateThreadCount sets the
		// real value after the insert.
		String[] values = new String[THREADS_COLUMNS.length];
		values[0] = getNameJSON(name);
		values[1] = String.valueOf(time);
		values[2] = "0";
		values[3] = "0";
		values[4] = "0";
		values[5] = "0";
		values[6] = getRecipientString(numbers);
		values[7] = "";
		values[8] = "0";
		
		if (!db.isOpen())
			db.initialize();
		return db.insert(TBL_THREADS, values);
	}
	
	/**
	 * Besides finding the id, this stamps the found thread's date with time, so a lookup moves the
	 * thread up in every DATE DESC listing.
	 */
	private static long getThreadId(SqlDb db, String name, Set<String> numbers, long time) {
		long id = -1;
		
		Query q = getThreadQuery(numbers);
		
		synchronized (db.getLock()) {
			if (!db.isOpen())
				db.initialize();
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					id = cur.getLong(0);
				cur.close();
			}
		}
		
		if (id != -1)
			db.update(TBL_THREADS, DATE, id, String.valueOf(time));
		
		return id;
	}
	
	/**
	 * Matches the whole recipient string with equality, not LIKE.
	 */
	private static Query getThreadQuery(Set<String> numbers) {
		Query q = new Query().select(ID).from(TBL_THREADS).where(RECIPIENT_IDS)
				.equalTo(getRecipientString(numbers));
		return q;
	}
	
	/**
	 * Joins the numbers with single spaces and trims the result. For one number the result is that
	 * number itself; with several, the order follows the set's iteration.
	 */
	private static String getRecipientString(Set<String> numbers) {
		StringBuilder numString = new StringBuilder();
		
		for (String number : numbers)
			numString.append(number).append(" ");
		
		return numString.toString().trim();
	}
	
	/**
	 * Marks one message read, then marks its thread read only if no unread message is left in it.
	 */
	public static void markMsgRead(Msg msg, CoreService context) {
		setMsgRead(msg, context);
		
		checkThreadRead(msg, context);
	}

	/**
	 * Chooses the MMS or SMS table from the message kind and sets read to 1 on that row.
	 */
	public static void setMsgRead(Msg msg, CoreService context) {
		String name = msg.isMMS() ? SMSUtil.TBL_MMS : SMSUtil.TBL_SMS;
		
		context.getSMSDB().update(name, 
				SMSUtil.READ, msg.getId(), "1");
	}

	/**
	 * Marks every message of the thread read, loading them through fillMessages when the thread
	 * holds none, and then sets read on the thread row. A null thread does nothing.
	 */
	public static void markThreadRead(SMSThread thread, CoreService context) {
		if (thread != null) {
			ArrayList<Msg> msgs = thread.getMessages();
			
			if (msgs == null || msgs.size() == 0)
				msgs = thread.fillMessages(context);
			
			Msg msg;
			for (int i = 0; i < msgs.size(); i++) {
				msg = msgs.get(i);
				
				setMsgRead(msg, context);
			}
			
			context.getSMSDB().update(TBL_THREADS, READ, thread.getId(), "1");
		}
	}
	
	public static void markThreadRead(CoreService context, long threadId) {
		markThreadRead(getThread(threadId, context), context);
	}
	
	public static void markSMSSeen(SMS msg, CoreService context) {
		context.getSMSDB().update(TBL_SMS, 
				SEEN, msg.getId(), "1");
	}
	
	/**
	 * Scans the thread's SMS and MMS rows and returns at the first unread one. The thread is
	 * flagged read only when none is unread, and a thread with no rows is flagged too.
	 */
	private static void checkThreadRead(Msg msg, CoreService context) {
		ArrayList<Msg> messages = instance.getThreadMessages(context, msg.getThreadId());
		Msg m;
		int size = messages.size();
		for (int i = 0; i < size; i++) {
			m = messages.get(i);
			if (!m.isRead())
				return;
		}
		
		context.getSMSDB().update(SMSUtil.TBL_THREADS, 
				SMSUtil.READ, msg.getThreadId(), "1");
	}
	
	/**
	 * Recounts the thread's SMS and MMS rows; group takes no part in the count. Returns true when
	 * the count was 0 and the thread was deleted.
	 */
	public static boolean updateThreadCount(CoreService context, long threadId, String group) {
		SqlDb db = context.getSMSDB();
		
		return updateThreadCount(db, getThreadCount(threadId, db), threadId);
	}
	
	public static boolean updateThreadCount(SqlDb db, long threadId, String group) {
		return updateThreadCount(db, getThreadCount(threadId, db), threadId);
	}
	
	/**
	 * Runs the recount on a fresh SMS connection and closes it. The result is true when the thread
	 * was deleted.
	 */
	public static boolean updateThreadCountOffline(Context context, long threadId, String group) {
		SqlDb db = SQLFactory.getInstance().getSMSDb(context);
		
		boolean deleted = updateThreadCount(db, getThreadCount(threadId, db), threadId);
		db.closeDb();
		
		return deleted;
	}
	
	/**
	 * A count below 1 deletes the thread's snippets and its row and returns true. Otherwise
	 * message_count is set and the date is stamped with now, and the result is false. Removing the
	 * last of one row gives a count of 0, and the thread disappears.
	 */
	private static boolean updateThreadCount(SqlDb db, int count, long threadId) {
		if (count < 1) {
			deleteSnippetFromThreadId(db, threadId);
			db.removeRow(SMSUtil.TBL_THREADS, threadId);
			return true;
		} else {
			ContentValues v = new ContentValues();
			v.put(SMSUtil.DATE, Long.valueOf(System.currentTimeMillis()));
			v.put(MESSAGE_COUNT, Integer.valueOf(count));
			
			db.update(SMSUtil.TBL_THREADS, v, ID+"=?", new String[] {String.valueOf(threadId)});
		}
		
		return false;
	}
	
	/**
	 * Rows in the SMS and MMS tables are both counted, so MMS rows in the same thread keep a
	 * thread alive.
	 */
	private static int getThreadCount(long threadId, SqlDb db) {
		if (!db.isOpen())
			db.initialize();
		
		Query query = new Query().selectRaw(new String[] {"COUNT(*)"}).from(SMSUtil.TBL_SMS)
				.where(SMSUtil.THREAD_ID).equalTo(threadId);
		Query mmsQuery = new Query().selectRaw(new String[] {"COUNT(*)"}).from(SMSUtil.TBL_MMS)
				.where(SMSUtil.THREAD_ID).equalTo(threadId);
		
		int count = 0;
		
		// Both counts run under one hold of the lock, so they read the tables back to back.
		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					count = cursor.getInt(0);
				
				cursor.close();
			}
			
			cursor = mmsQuery.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					count += cursor.getInt(0);
				
				cursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Counts SMS rows whose group data equals group, across all threads.
	 */
	public int getGroupThreadCount(CoreService service, String group) {
		SqlDb db = service.getSMSDB();
		Query q = new Query().select(ID).from(TBL_SMS)
				.where(BT_DATA).equalTo(group);
		int count = 0;
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				count = cur.getCount();
				cur.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Picks the class from the mms_code column: 1 builds an MMS, and any other value builds an
	 * SMS, including the '0' that SMS rows carry in the union queries.
	 */
	public Msg getNewMsg(Cursor cursor) {
		int mms = cursor.getInt(cursor.getColumnIndex(MMS_CODE));
		
		if (mms == 1)
			return new MMS(cursor);
		else
			return new SMS(cursor);
	}
	
	public SMS getNewSMS(Cursor cursor) {
		return new SMS(cursor);
	}
	
	public SMSThread getNewSMSThread(Cursor cursor) {
		return new SMSThread(cursor);
	}
	
	public OneTimeThread getNewOneTimeThread(Cursor cursor) {
		return new OneTimeThread(cursor);
	}
	
	/**
	 * Union of the thread's MMS rows and its SMS rows, with the SMS half projected through
	 * SMS_JOIN_COLUMNS. No ordering is added to the query.
	 */
	public ArrayList<Msg> getThreadMessages(CoreService context,
			long threadId) {
		SqlDb db = context.getSMSDB();
		ArrayList<Msg> messages = new ArrayList<Msg>();
		
		Query q = new Query().select().from(SMSUtil.TBL_MMS)
				.where(SMSUtil.THREAD_ID).equalTo(threadId)
				.unionAll()
				.select(SMSUtil.SMS_JOIN_COLUMNS)
				.from(SMSUtil.TBL_SMS)
				.where(SMSUtil.THREAD_ID).equalTo(threadId);
		
		return grabMsgs(db, q, messages);
	}
	
	/**
	 * Collects the distinct thread ids of failed rows from both tables into a set, then loads each
	 * thread. The result follows the set's iteration order.
	 */
	public ArrayList<SMSThread> getUnSentMsgThreads(CoreService context) {
		SqlDb db = context.getSMSDB();
		Set<Long> threads = new HashSet<Long>();
		
		Query q = new Query().select(SMSUtil.THREAD_ID).from(SMSUtil.TBL_MMS)
				.where(SMSUtil.STATUS).equalTo(SMSUtil.SMS_STATUS_FAILED)
				.unionAll()
				.select(SMSUtil.THREAD_ID).from(SMSUtil.TBL_SMS)
				.where(SMSUtil.STATUS).equalTo(SMSUtil.SMS_STATUS_FAILED);
		
		Cursor cur;
		synchronized (db.getLock()) {
			cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					do {
						threads.add(Long.valueOf(cur.getLong(0)));
					} while (cur.moveToNext());
				cur.close();
			}
		}
		
		ArrayList<SMSThread> messages = new ArrayList<SMSThread>();
		for (Long id : threads)
			messages.add(getThread(id.longValue(), db));
		
		return messages;
	}
	
	/**
	 * Same collection for rows still TYPE_UNHANDLED, in any folder.
	 */
	public ArrayList<SMSThread> getUnHandledMsgThreads(CoreService context) {
		SqlDb db = context.getSMSDB();
		Set<Long> threads = new HashSet<Long>();
		
		Query q = new Query().select(SMSUtil.THREAD_ID).from(SMSUtil.TBL_MMS)
				.where(SMSUtil.BT_TYPE).equalTo(SMSUtil.TYPE_UNHANDLED)
				.unionAll()
				.select(SMSUtil.THREAD_ID).from(SMSUtil.TBL_SMS)
				.where(SMSUtil.BT_TYPE).equalTo(SMSUtil.TYPE_UNHANDLED);
		
		Cursor cur;
		synchronized (db.getLock()) {
			cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					do {
						threads.add(Long.valueOf(cur.getLong(0)));
					} while (cur.moveToNext());
				cur.close();
			}
		}
		
		ArrayList<SMSThread> messages = new ArrayList<SMSThread>();
		for (Long id : threads)
			messages.add(getThread(id.longValue(), db));
		
		return messages;
	}
	
	/**
	 * Every failed SMS and MMS row, built through getNewMsg.
	 */
	public ArrayList<Msg> getAllUnSentMessages(CoreService context) {
		SqlDb db = context.getSMSDB();
		ArrayList<Msg> messages = new ArrayList<Msg>();
		
		Query q = new Query().select().from(SMSUtil.TBL_MMS)
				.where(SMSUtil.STATUS).equalTo(SMSUtil.SMS_STATUS_FAILED)
				.unionAll()
				.select(SMSUtil.SMS_JOIN_COLUMNS)
				.from(SMSUtil.TBL_SMS)
				.where(SMSUtil.STATUS).equalTo(SMSUtil.SMS_STATUS_FAILED);

		
		return grabMsgs(db, q, messages);
	}
	
	public ArrayList<Msg> getUnSentMessages(CoreService context, long threadId) {
		SqlDb db = context.getSMSDB();
		ArrayList<Msg> messages = new ArrayList<Msg>();
		
		Query q = new Query().select().from(SMSUtil.TBL_MMS)
				.where(SMSUtil.STATUS).equalTo(SMSUtil.SMS_STATUS_FAILED)
				.and(SMSUtil.THREAD_ID).equalTo(threadId)
				.unionAll()
				.select(SMSUtil.SMS_JOIN_COLUMNS)
				.from(SMSUtil.TBL_SMS)
				.where(SMSUtil.STATUS).equalTo(SMSUtil.SMS_STATUS_FAILED)
				.and(SMSUtil.THREAD_ID).equalTo(threadId);
		
		return grabMsgs(db, q, messages);
	}
	
	/**
	 * Only inbox rows are returned. Unhandled outbound rows, which the combine and MMS posts also
	 * store as TYPE_UNHANDLED, are left out.
	 */
	public ArrayList<Msg> getAllUnHandledMessages(CoreService context) {
		SqlDb db = context.getSMSDB();
		ArrayList<Msg> messages = new ArrayList<Msg>();
		
		Query q = new Query().select().from(SMSUtil.TBL_MMS)
				.where(SMSUtil.BT_TYPE).equalTo(SMSUtil.TYPE_UNHANDLED)
				.and(TYPE).equalTo(SMS_TYPE_INBOX)
				.unionAll()
				.select(SMSUtil.SMS_JOIN_COLUMNS)
				.from(SMSUtil.TBL_SMS)
				.where(SMSUtil.BT_TYPE).equalTo(SMSUtil.TYPE_UNHANDLED)
				.and(TYPE).equalTo(SMS_TYPE_INBOX);
		
		return grabMsgs(db, q, messages);
	}
	
	/**
	 * Unlike the all-threads version, the folder is not checked, so the thread's unhandled
	 * outbound rows are included.
	 */
	public ArrayList<Msg> getUnHandledMessages(CoreService context, long threadId) {
		SqlDb db = context.getSMSDB();
		ArrayList<Msg> messages = new ArrayList<Msg>();
		
		Query q = new Query().select().from(SMSUtil.TBL_MMS)
				.where(SMSUtil.BT_TYPE).equalTo(SMSUtil.TYPE_UNHANDLED)
				.and(SMSUtil.THREAD_ID).equalTo(threadId)
				.unionAll()
				.select(SMSUtil.SMS_JOIN_COLUMNS)
				.from(SMSUtil.TBL_SMS)
				.where(SMSUtil.BT_TYPE).equalTo(SMSUtil.TYPE_UNHANDLED)
				.and(SMSUtil.THREAD_ID).equalTo(threadId);
		return grabMsgs(db, q, messages);
	}
	
	/**
	 * Selects rows tagged with this one-time thread id together with inbox rows dated within the
	 * thread's reply window, joined through the or/and chain shown. Every row, MMS rows included,
	 * is built as an SMS through grabSMS.
	 */
	public ArrayList<SMS> getOneTimeThreadMessages(CoreService context,
			OneTimeThread thread) {
		SqlDb db = context.getSMSDB();		
		ArrayList<SMS> messages = new ArrayList<SMS>();
		
		long start_time = thread.getDate();
		long end_time = getThreadEndTime(db, start_time);
		
		Query q = new Query().select().from(SMSUtil.TBL_MMS)
				.where(SMSUtil.OT_THREAD_ID).equalTo(thread.getId())
				.or(TYPE).equalTo(SMS_TYPE_INBOX).and(DATE).greaterThanEqual(start_time)
				.and(DATE).lessThanEqual(end_time)
				.unionAll()
				.select(SMSUtil.SMS_JOIN_COLUMNS)
				.from(SMSUtil.TBL_SMS)
				.where(SMSUtil.OT_THREAD_ID).equalTo(thread.getId())
				.or(TYPE).equalTo(SMS_TYPE_INBOX).and(DATE).greaterThanEqual(start_time)
				.and(DATE).lessThanEqual(end_time);
		
		return grabSMS(db, q, messages);
	}
	
	/**
	 * Counts sent SMS rows tagged with this one-time thread id.
	 */
	public int getOneTimeThreadSentCount(CoreService context, long id) {
		SqlDb db = context.getSMSDB();
		Query q = new Query().select(ID).from(TBL_SMS).where(SMSUtil.OT_THREAD_ID)
				.equalTo(id).and(TYPE).equalTo(SMS_TYPE_SENT);
		int count = 0;
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				count = cur.getCount();
				cur.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Same predicate as getOneTimeThreadMessages, but on the SMS table only, returning the cursor
	 * size.
	 */
	public int getOneTimeThreadReplyCount(CoreService context,
			OneTimeThread thread) {
		SqlDb db = context.getSMSDB();
		long start_time = thread.getDate();
		long end_time = getThreadEndTime(db, start_time);
		
		Query q = new Query().select().from(TBL_SMS)
				.where(SMSUtil.OT_THREAD_ID).equalTo(thread.getId())
				.or(TYPE).equalTo(SMS_TYPE_INBOX).and(DATE).greaterThanEqual(String.valueOf(start_time))
				.and(DATE).lessThanEqual(String.valueOf(end_time));
		
		int count = 0;
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				count = cur.getCount();
				cur.close();
			}
		}
		
		return count;
	}
	
	/**
	 * End of a one-time thread's reply window: 24 hours after the start, cut short when a later
	 * one-time thread starts within that span. A start at 10:00 with another thread at 15:00 the
	 * same day ends at 15:00; with no other thread it ends at 10:00 the next day. If several
	 * qualify, the first row the unordered query returns wins.
	 */
	private static long getThreadEndTime(SqlDb db, long startTime) {
		long end_time = getEndTime(startTime);
		
		Query q = new Query().select(DATE).from(TBL_ONETIME)
				.where(DATE).greaterThan(String.valueOf(startTime))
				.and(DATE).lessThanEqual(String.valueOf(end_time));
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					end_time = cur.getLong(0);
				
				cur.close();
			}
		}
		
		return end_time;
	}
	
	/**
	 * Removes each listed thread with its SMS, MMS and snippet rows.
	 */
	public static void deleteThreads(CoreService context, Set<Long> threadIds) {
		SqlDb db = context.getSMSDB();
		
		for (Long threadId : threadIds) {
			removeThread(db, threadId);
		}
	}
	
	/**
	 * Deletes the ids from the SMS table in one IN statement built by joining them, so {3, 7}
	 * gives IN (3, 7). Then it recounts the thread and returns true if the thread ended empty and
	 * was removed.
	 */
	public static boolean deleteMessages(CoreService context, long threadId, Set<Long> ids) {
		SqlDb db = context.getSMSDB();
		String messageIds = TextUtils.join(", ", ids);
		db.getSQLiteDb().execSQL(String.format("DELETE FROM %s WHERE %s IN (%s);", "SMS", ID, messageIds));
		return updateThreadCount(context, threadId, "");
	}
	
	/**
	 * Deletes one SMS row by id, recounts the thread, and returns true when the thread was
	 * removed.
	 */
	public static boolean deleteMessage(CoreService context, long threadId, long id) {
		SqlDb db = context.getSMSDB();
		db.getSQLiteDb().execSQL("DELETE FROM SMS WHERE _id=" + id);
		return updateThreadCount(context, threadId, "");
	}
	
	/**
	 * The messages go first, then the snippets, then the thread row, so no message is left
	 * pointing at a removed thread.
	 */
	private static void removeThread(SqlDb db, long threadId) {
		db.delete(TBL_SMS, SMSUtil.THREAD_ID+"=?", new String[] {
			String.valueOf(threadId) });
		db.delete(TBL_MMS, SMSUtil.THREAD_ID+"=?", new String[] {
			String.valueOf(threadId) });
		deleteSnippetFromThreadId(db, threadId);
		db.removeRow(TBL_THREADS, threadId);
	}
	
	/**
	 * Adds 24 hours to the start through a Calendar in the default time zone.
	 */
	private static long getEndTime(long start) {
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(start);
		end.add(Calendar.HOUR_OF_DAY, 24);
		
		return end.getTimeInMillis();
	}
	
	/**
	 * Every SMS row in the group, in cursor order.
	 */
	public ArrayList<SMS> getSMSByGroupName(CoreService service, String group) {
		SqlDb db = service.getSMSDB();
		ArrayList<SMS> messages = new ArrayList<SMS>();
		
		Query q = new Query().select().from(SMSUtil.TBL_SMS)
				.where(SMSUtil.BT_DATA).equalTo(group);
		
		return grabSMS(db, q, messages);
	}
	
	/**
	 * Every SMS row with this bt_type code.
	 */
	public ArrayList<SMS> getSMSByType(CoreService service, int type) {
		SqlDb db = service.getSMSDB();
		ArrayList<SMS> messages = new ArrayList<SMS>();
		
		Query q = new Query().select().from(SMSUtil.TBL_SMS)
				.where(SMSUtil.BT_TYPE).equalTo(type);
		
		return grabSMS(db, q, messages);
	}
	
	/**
	 * Instance form of getSMS by id. Returns null when no row matches.
	 */
	public SMS getSMSById(CoreService service, long id) {
		SqlDb db = service.getSMSDB();
		
		Query q = new Query().select().from(SMSUtil.TBL_SMS)
				.where(ID).equalTo(id);
		
		synchronized (db.getLock()) {
			Cursor cursor = q.executeQuery(db);
			SMS sms = null;
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					sms = getNewSMS(cursor);
				cursor.close();
			}
			
			return sms;
		}
	}

	/**
	 * Walks every row of the query under the database lock and builds each one as an SMS through
	 * the singleton.
	 */
	private static ArrayList<SMS> grabSMS(SqlDb db, Query q,
			ArrayList<SMS> messages) {
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if (c != null) {
				if (c.moveToFirst())
					do {
						messages.add(instance.getNewSMS(c));
					} while (c.moveToNext());
				c.close();
			}
		}
		
		return messages;
	}
	
	/**
	 * Reopens the connection if it is closed, then builds each row through getNewMsg, so a union
	 * of MMS and SMS rows yields mixed types.
	 */
	private static ArrayList<Msg> grabMsgs(SqlDb db, Query q,
			ArrayList<Msg> messages) {
		if (!db.isOpen())
			db.initialize();

		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if (c != null) {
				if (c.moveToFirst())
					do {
						messages.add(instance.getNewMsg(c));
					} while (c.moveToNext());
				c.close();
			}
		}
		
		return messages;
	}
	
	/**
	 * Returns the snippet of the first row, or the fallback passed in when there is none.
	 */
	private static String grabSnippet(SqlDb db, Query q, String snippet) {
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if (c != null) {
				if (c.moveToFirst())
					snippet = c.getString(c.getColumnIndex(SNIPPET));
				c.close();
			}
		}
		
		return snippet;
	}
	
	/**
	 * Snippet for the pair of group and thread, or "" when that row does not exist.
	 */
	public String getSnippet(CoreService context, String group, long threadId) {
		SqlDb db = context.getSMSDB();
		Query q = new Query().select(SNIPPET).from(TBL_SNIPPETS)
				.where(SMSUtil.NAME).equalTo(group)
				.and(THREAD_ID).equalTo(threadId);
		
		return grabSnippet(db, q, "");
	}
	
	/**
	 * Creates the singleton if it is absent, since the thread object is built through it. Returns
	 * null when no thread has this id.
	 */
	public static SMSThread getThread(long threadId, CoreService context) {
		SqlDb db = context.getSMSDB();
		
		Query q = new Query().select().from(TBL_THREADS)
				.where(ID).equalTo(threadId);
		if (instance == null)
			instance = new SMSUtil();
		synchronized (db.getLock()) {
			Cursor cursor = q.executeQuery(db);
			SMSThread thread = null;
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					thread = instance.getNewSMSThread(cursor);
				cursor.close();
			}
			
			return thread;
		}
	}
	
	/**
	 * Same thread lookup on a given connection, reopening the connection if it is closed.
	 */
	private static SMSThread getThread(long threadId, SqlDb db) {
		Query q = new Query().select().from(TBL_THREADS)
				.where(ID).equalTo(threadId);
		
		synchronized (db.getLock()) {
			if (!db.isOpen())
				db.initialize();
			Cursor cursor = q.executeQuery(db);
			SMSThread thread = null;
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					thread = instance.getNewSMSThread(cursor);
				cursor.close();
			}
			
			return thread;
		}
	}

	public static int getThreadUnreadCount(CoreService service, long threadId, String recipient) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ")
				.append(SMSUtil.ID)
				.append(" FROM ")
				.append(SMSUtil.TBL_SMS)
				.append(" WHERE ")
				.append(SMSUtil.THREAD_ID).append("=? AND ")
				.append(SMSUtil.READ).append("=?");
		
		// Counts unread SMS rows in the thread, narrowed to addresses matching recipient under
		// LIKE when recipient is non-empty.
		Query q = new Query().select(ID).from(TBL_SMS).where(THREAD_ID).equalTo(threadId)
				.and(READ).equalTo(0);
		if (!Util.isEmpty(recipient))
			q.and(ADDRESS).like(recipient);
		
		int count = 0;
		
		SqlDb smsDb = service.getSMSDB();
		if (!smsDb.isOpen())
			smsDb.initialize();
		synchronized (smsDb.getLock()) {
			Cursor cur = q.executeQuery(smsDb);
			
			if (cur != null) {
				count = cur.getCount();
				cur.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Counts inbox SMS rows in the group.
	 */
	public int getGroupInCount(CoreService service, String group) {
		SqlDb db = service.getSMSDB();
		Query q = new Query().select(ID).from(TBL_SMS).where(SMSUtil.TYPE).equalTo(SMSUtil.SMS_TYPE_INBOX)
				.and(BT_DATA).equalTo(group);
		
		int count = 0;
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				count = cur.getCount();
				cur.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Counts sent SMS rows in the group.
	 */
	public int getGroupSentCount(CoreService service, String group) {
		SqlDb db = service.getSMSDB();
		Query q = new Query().select(ID).from(TBL_SMS).where(SMSUtil.TYPE).equalTo(SMSUtil.SMS_TYPE_SENT)
				.and(BT_DATA).equalTo(group);
		
		int count = 0;
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				count = cur.getCount();
				cur.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Counts the thread rows.
	 */
	public int getTotalThreadCount(CoreService service) {
		SqlDb db = service.getSMSDB();
		Query q = new Query().select(ID).from(TBL_THREADS);
		
		int count = 0;
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				count = cur.getCount();
				cur.close();
			}
		}
		
		return count;
	}
	
	/**
	 * An all-digit search text matches recipient_ids with LIKE, newest first, and an empty text
	 * takes that path too. Any other text is lowercased, trimmed and looked for in each thread's
	 * default snippet over every thread. "5551234" takes the query path, while "Pizza" or "+1555"
	 * take the snippet scan.
	 */
	public ArrayList<SMSThread> getThreadsBySearch(CoreService context, String number) {
		SqlDb db = context.getSMSDB();
		ArrayList<SMSThread> threads = new ArrayList<SMSThread>();
		ArrayList<SMSThread> result = new ArrayList<SMSThread>();
		
		if (isNumber(number)) {
			Query q = new Query().select().from(TBL_THREADS).where(RECIPIENT_IDS).like(number)
					.orderBy(DATE + " DESC");
			return grabThreads(db, q, threads);
		} else {
			number = number.toLowerCase(SBTConstants.CURRENT_LOCALE).trim();
			for (SMSThread thread : getAllThreads(context)) {
				if (thread.getSnippet(context, "").toLowerCase().contains(number.toLowerCase()))
					result.add(thread);
			}
			
			return result;
		}
	}
	
	/**
	 * An all-digit text returns one page of matches older than timeIn. Other text walks every
	 * page: each pass asks getAllThreads for up to amount threads older than timeIn and keeps
	 * those whose snippet or contact name contains the text. It stops on an empty page. With
	 * amount 20 over 50 threads, the pages hold 20, 20, 10 and then none.
	 */
	public ArrayList<SMSThread> getThreadsBySearch(CoreService context, String recipient, long timeIn, int amount, boolean unreadOnly) {
		SqlDb db = context.getSMSDB();
		ArrayList<SMSThread> threads = new ArrayList<SMSThread>();
		ArrayList<SMSThread> saveThreads = new ArrayList<SMSThread>();
		
		if (isNumber(recipient)) {
			Query q = new Query().select().from(TBL_THREADS).where(RECIPIENT_IDS).like(recipient)
					.and(DATE).lessThan(timeIn)
					.orderBy(DATE + " DESC").limit(amount);
			return grabThreads(db, q, threads);
		} else {
			recipient = recipient.toLowerCase(SBTConstants.CURRENT_LOCALE).trim();
			
			do {
				threads = getAllThreads(context, timeIn, amount, unreadOnly);
				for (SMSThread thread : threads) {
					try {
						if (thread.getSnippet(context, "").toLowerCase().contains(recipient.toLowerCase()))
							saveThreads.add(thread);
						else if (ContactUtil.getInstance().getContact(context.getMainDb(), thread.getRecipients()).getNameTrim().toLowerCase().contains(recipient.toLowerCase()))
							saveThreads.add(thread);
					} catch (Exception e) {
						// A failure in the snippet or contact check is printed and only that
						// thread is skipped; timeIn still advances past it.
						e.printStackTrace();
					}
					
					// Pages come newest first, so the last thread's date is the oldest, and the
					// next pass starts below it.
					timeIn = thread.getDate();
				}
			} while (threads != null && threads.size() > 0);
			
			return saveThreads;
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private Map<Long, Long> getThreadsWithContactIds(SqlDb db) {
		HashMap<Long, Long> threadToContact = new HashMap<Long, Long>();
		Query q = new Query().select(ID, CONTACT_IDS).from(TBL_THREADS)
				.where(CONTACT_IDS).notEqualTo(-1);
		
		synchronized (db.getLock()) {
			Cursor cursor = q.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst())
					do {
						threadToContact.put(Long.valueOf(cursor.getLong(0)), Long.valueOf(cursor.getLong(1)));
					} while (cursor.moveToNext());
				
				cursor.close();
			}
		}
		
		return threadToContact;
	}

	/**
	 * true only when every character is one of 0 to 9. The empty string passes, and a null
	 * argument throws.
	 */
	public static boolean isNumber(String number) {
		for (int i = 0; i < number.length(); i++) {
			if (!NUMBERS.contains(Character.toString(number.charAt(i))))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Every thread, newest first by date.
	 */
	public ArrayList<SMSThread> getAllThreads(CoreService context) {
		SqlDb db = context.getSMSDB();
		ArrayList<SMSThread> threads = new ArrayList<SMSThread>();
		
		Query q = new Query().select().from(TBL_THREADS)
				.orderBy(DATE+" DESC");
		
		return grabThreads(db, q, threads);
	}
	
	/**
	 * Ids of every thread row, in no set order.
	 */
	public static Set<Long> getAllThreadIds(CoreService context) {
		SqlDb db = context.getSMSDB();
		Set<Long> threads = new HashSet<Long>();
		
		Query q = new Query().select(ID).from(TBL_THREADS);
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					do {
						threads.add(Long.valueOf(cur.getLong(0)));
					} while (cur.moveToNext());
				cur.close();
			}
		}
		
		return threads;
	}
	
	/**
	 * Every starred SMS row, built as SMS objects.
	 */
	public static ArrayList<Msg> getAllStarredMessages(CoreService context, int type) {
		SqlDb db = context.getSMSDB();
		ArrayList<Msg> result = new ArrayList<Msg>();
		
		Query q = new Query().select().from(TBL_SMS).where(SMSUtil.STARRED).equalTo(1);
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					do {
						result.add(instance.getNewSMS(cur));
					} while (cur.moveToNext());
				cur.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the _id of every starred SMS row.
	 */
	public static Set<Long> getAllThreadIdsStarredMessages(CoreService context) {
		SqlDb db = context.getSMSDB();
		
		Set<Long> threads = new HashSet<Long>();
		
		Query q = new Query().select(ID).from(TBL_SMS).where(SMSUtil.STARRED).equalTo(1);
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					do {
						threads.add(Long.valueOf(cur.getLong(0)));
					} while (cur.moveToNext());
				cur.close();
			}
		}
		
		return threads;
	}

	/**
	 * The ids are gathered while the lock is held, and the per-row updates run after it is
	 * released.
	 */
	public static void removeAllStarredMessagesThreadIds(CoreService service) {
		SqlDb db = service.getSMSDB();
		ArrayList<Long> ids = new ArrayList<Long>();
		
		Query q = new Query().select(ID).from(TBL_SMS).where(SMSUtil.STARRED).equalTo(1);
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					do {
						ids.add(Long.valueOf(cur.getLong(0)));
					} while (cur.moveToNext());
				cur.close();
			}
		}
		
		// Clear the starred flag on each starred message
		if (ids.size() > 0)
			for (Object objectId : ids) {
				final ContentValues values = new ContentValues(1);
				values.put(SMSUtil.STARRED, 0);
				
				db.update(SMSUtil.TBL_SMS, values, ID + "=?", new String[] {String.valueOf(objectId) });
			}
	}
	
	/**
	 * Clears the starred flag on each id given, one update per id. An empty set does nothing.
	 */
	public static void removeSelectedStarredMessagesThreads(
			CoreService service, Set<Long> ids) {
		SqlDb db = service.getSMSDB();

		if (ids.size() > 0)
			for (Object objectId : ids) {
				final ContentValues values = new ContentValues(1);
				values.put(SMSUtil.STARRED, 0);
				
				db.update(SMSUtil.TBL_SMS, values, ID + "=?", new String[] {String.valueOf(objectId) });
			}
	}
	
	public ArrayList<SMSThread> getAllThreads(CoreService context, long timeIn, int amount, boolean unreadOnly) {
		SqlDb db = context.getSMSDB();
		ArrayList<SMSThread> threads = new ArrayList<SMSThread>();
		
		Query q;
		if (unreadOnly) {
			// Unread mode needs the thread row unread with error 0 and, through the correlated
			// subquery on alias th, at least one SMS row in it still unread. Both modes return up
			// to amount threads dated before timeIn, newest first.
			q = new Query().select().from(TBL_THREADS).as("th").where(DATE).lessThan(timeIn).and(READ).equalTo(0)
					.and(ERROR).equalTo(0).appendSubQuery(" AND (SELECT count(*) FROM " +
							TBL_SMS + " where " + READ + "=0 and " + THREAD_ID + "=th." + ID + ") > 0 ").descendingOrder(DATE)
							.limit(amount);
		} else
			q = new Query().select().from(TBL_THREADS).where(DATE).lessThan(timeIn).descendingOrder(DATE)
					.limit(amount);
		
		return grabThreads(db, q, threads);
	}
	
	/**
	 * Builds one entry per auto reply, timed followup, scheduled campaign and daily special, in
	 * that order, each with its name and active flag. Auto replies map by kind to codes 1 to 3,
	 * and any other kind is left out. All three schedule sources become TYPE_SCHEDULED_MESSAGE,
	 * and a null result from any of them adds nothing.
	 */
	public ArrayList<GroupThread> getAllGroupThreads(CoreService context) {
		ArrayList<GroupThread> threads = new ArrayList<GroupThread>();
		
		ArrayList<AutoReply> replies = ReplyUtil.getInstance().getAllAutoReplies(context.getMainDb());
		
		int length = replies.size();
		for (int i = 0; i < length; i++) {
			AutoReply reply = replies.get(i);
			
			switch (reply.getType()) {
			case AutoReply.CORE:
				threads.add(new GroupThread(SMSUtil.TYPE_CORE_AUTO_REPLY, replies.get(i).getName(), replies.get(i).isActive()));
				break;
			case AutoReply.STANDARD:
				threads.add(new GroupThread(SMSUtil.TYPE_STND_AUTO_REPLY, replies.get(i).getName(), replies.get(i).isActive()));
				break;
			case AutoReply.CUSTOM:
				threads.add(new GroupThread(SMSUtil.TYPE_CSTM_AUTO_REPLY, replies.get(i).getName(), replies.get(i).isActive()));
				break;
			}
		}
		
		TimedFollowup[] timedFollows = new TimedFollowup[TimedUtil.F_NAMES.length];
		
		timedFollows = TimedUtil.getInstance().getTimedFollowups(context.getMainDb());
		
		if (timedFollows != null)
			for (TimedFollowup follow : timedFollows) {
				threads.add(new GroupThread(SMSUtil.TYPE_SCHEDULED_MESSAGE, follow.getName(), follow.isActive()));
			}
		
		ArrayList<ScheduledCampaign> schedCamps = SchedUtil.getInstance().getScheduledCampaigns(context.getMainDb());
		
		if (schedCamps != null)
			for (ScheduledCampaign campaign : schedCamps) {
				threads.add(new GroupThread(SMSUtil.TYPE_SCHEDULED_MESSAGE, campaign.getName(), campaign.isActive()));
			}
		
		DailySpecial[] specials = new DailySpecial[SBTConstants.DAYS.length];
		
		specials = DailyUtil.getInstance().getDailySpecials(context.getMainDb());
		
		if (specials != null)
			for (DailySpecial special : specials)
				threads.add(new GroupThread(SMSUtil.TYPE_SCHEDULED_MESSAGE, special.getName(), special.isActive()));
		
		return threads;
	}
	
	/**
	 * Body of the group's newest row with this bt_type, cut to the snippet length, or "" when
	 * there is none.
	 */
	public static String getGroupThreadSnippet(CoreService context, String group, int type) {
		SqlDb db = context.getSMSDB();
		Query q = new Query().select(BODY).from(TBL_SMS).where(SMSUtil.BT_DATA).equalTo(group)
				.and(BT_TYPE).equalTo(type).orderBy(DATE+" DESC")
				.limit(1);
		String result = "";
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst()) {
					String body = cur.getString(0);
					result = body.length() > SNIPPET_LENGTH ? body.substring(0, SNIPPET_LENGTH) : body;
				}
				cur.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Date of the group's newest row with this bt_type, read as text, or "" when there is none.
	 */
	public static String getGroupDate(CoreService context, String group, int type) {
		SqlDb db = context.getSMSDB();
		Query q = new Query().select(DATE).from(TBL_SMS).where(SMSUtil.BT_DATA).equalTo(group)
				.and(BT_TYPE).equalTo(type).orderBy(DATE+" DESC")
				.limit(1);
		String result = "";
		
		synchronized (db.getLock()) {
			Cursor cur = q.executeQuery(db);
			
			if (cur != null) {
				if (cur.moveToFirst())
					result = cur.getString(0);
				cur.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Every one-time thread, newest first.
	 */
	public ArrayList<OneTimeThread> getAllOneTimeThreads(CoreService context) {
		SqlDb db = context.getSMSDB();
		ArrayList<OneTimeThread> threads = new ArrayList<OneTimeThread>();
		
		String query = "SELECT * FROM " + TBL_ONETIME + " ORDER BY " + DATE + " DESC";
		
		Query q = new Query().select().from(TBL_ONETIME).orderBy(DATE+" DESC");
		
		return grabOneTimeThreads(db, q, threads);
	}

	/**
	 * Builds each row as a OneTimeThread through the singleton while holding the lock.
	 */
	private static ArrayList<OneTimeThread> grabOneTimeThreads(SqlDb db,
			Query q, ArrayList<OneTimeThread> threads) {
		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if (c != null) {
				if (c.moveToFirst())
					do {
						threads.add(instance.getNewOneTimeThread(c));
					} while (c.moveToNext());
				c.close();
			}
		}
		
		return threads;
	}
	
	/**
	 * Reopens the connection if it is closed, then builds each row as an SMSThread.
	 */
	private static ArrayList<SMSThread> grabThreads(SqlDb db, Query q,
			ArrayList<SMSThread> threads) {
		if (!db.isOpen())
			db.initialize();

		synchronized (db.getLock()) {
			Cursor c = q.executeQuery(db);
			if (c != null) {
				if (c.moveToFirst())
					do {
						threads.add(instance.getNewSMSThread(c));
					} while (c.moveToNext());
				c.close();
			}
		}
		
		return threads;
	}
	
	/**
	 * Same filters as the paged getAllThreads, with no limit, returning every matching thread
	 * dated before currentTime, newest first.
	 */
	public ArrayList<SMSThread> getAllThreadsWithOutPaging(CoreService context,
			long currentTime, int amount, boolean unreadOnly) {
		SqlDb db = context.getSMSDB();
		ArrayList<SMSThread> threads = new ArrayList<SMSThread>();
		
		Query q;
		if (unreadOnly) {
			q = new Query().select().from(TBL_THREADS).as("th").where(DATE).lessThan(currentTime).and(READ).equalTo(0)
					.and(ERROR).equalTo(0).appendSubQuery(" AND (SELECT count(*) FROM "
												+ TBL_SMS + " where " + READ + "=0 and " + THREAD_ID + "=th." + ID + ") > 0 ").descendingOrder(DATE);
		} else
			q = new Query().select().from(TBL_THREADS).where(DATE).lessThan(currentTime).descendingOrder(DATE);
		
		return grabThreads(db, q, threads);
	}
}
