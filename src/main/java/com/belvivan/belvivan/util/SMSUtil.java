/*
 * Lists, deletes and writes messages in the device SMS content provider for the service, and reads
 * inbox threads. Two lookup methods pick rows either older than a cutoff or beyond the newest N.
 * Two delete methods make the same picks but delete each row by id, sparing numbers found in an
 * optional contact set. deleteMessagesFromInbox builds that set from phone contacts and chooses
 * which delete runs. checkToPost reads posting flags from storage, calls addMessageToInbox, and
 * turns flags off when posting throws. The two inbox readers return number/body pairs, one of them
 * filtered against processed records through DBUtil.
 */
package com.belvivan.belvivan.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.sms.ThreadSms;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SMSUtil {

	/**
	 * The queries below project ID, SMS_DATE and SMS_ADDRESS in that order, so cursor indexes 0, 1
	 * and 2 read the id, date and address.
	 */
	private static final String ID = "_id";
	private static final String SMS_ADDRESS = "address";
	private static final String SMS_DATE = "date";
    private static final String SMS_BODY = "body";

	/**
	 * Besides the query URI, this is the base of the per-row delete URIs built as SMS + "/" + id.
	 */
	public static final String SMS = "content://sms";
	private static final String SMS_INBOX = "content://sms/inbox";
	private static final String SMS_SENT = "content://sms/sent";
	public static final String DISP_WARN = "DisplayedSMSLimitWarning";

	private static final Uri SMS_URI = Uri.parse(SMS);
	private static final Uri SMS_SENT_URI = Uri.parse(SMS_SENT);
	private static final Uri SMS_INBOX_URI = Uri.parse(SMS_INBOX);


	/**
	 * Every member is static, so no instance is ever created.
	 */
	private SMSUtil() {

	}

    /**
     * Lists without deleting every SMS dated before now minus olderThan. For olderThan 86,400,000
     * and now 1,000,000,000,000, rows with date < 999,913,600,000 match. Numbers pass through
     * Util.stripNumber. On an exception the error goes to sendLabelText and the rows gathered so
     * far are returned.
     */
    public static ArrayList<ThreadSms> getMessagesOlderThan(CoreService cService, long olderThan) {
        long currentTime = System.currentTimeMillis();
        long searchTime = currentTime - olderThan;
        ContentResolver contentResolver = cService.getContentResolver();
        Cursor cursor = null;
        ArrayList<ThreadSms> smsMessagesToDelete = new ArrayList<ThreadSms>();

        try
        {
            // Find SMSes older than the given time
            cursor = contentResolver.query(SMS_URI, new String[] {ID, SMS_DATE, SMS_ADDRESS}, SMS_DATE + "<?", new String[] {String.valueOf(searchTime)}, null);

            // Collect the id, number and date of each SMS from the cursor
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        // Indexes follow the projection order: 0 is id, 1 is date, 2 is address.
                        long id = cursor.getLong(0);
                        String number = Util.stripNumber(cursor.getString(2));
                        long dateTimeTexted = cursor.getLong(1);

                        ThreadSms sms = new ThreadSms();
                        sms.setId(id);
                        sms.setNumber(number);
                        sms.setTimeTextedIn(dateTimeTexted);

                        smsMessagesToDelete.add(sms);
                    }
                    while (cursor.moveToNext());
                }
                // Closed here on the normal path; the catch block closes it when the loop throws.
                cursor.close();
            }

        }
        catch (Exception ex)
        {
            if (cursor != null)
                cursor.close();
            cService.sendLabelText("Error trying to pull Inbox SMS messages: " + ex.getMessage());
        }

        return smsMessagesToDelete;
    }

    /**
     * Rows come newest first. count rises only while below amount, so the first amount rows are
     * skipped and every later row is collected. With amount 3 and 5 messages, the two oldest come
     * back. amount 0 returns all rows, and an amount at or above the row count returns an empty
     * list.
     */
    public static ArrayList<ThreadSms> getMessagesOverAmount(CoreService cService, int amount) {
        ContentResolver contentResolver = cService.getContentResolver();
        Cursor cursor = null;
        ArrayList<ThreadSms> smsMessagesToDelete = new ArrayList<ThreadSms>();

        try
        {
            // Find all SMSes, newest first
            cursor = contentResolver.query(SMS_URI, new String[] {ID, SMS_DATE, SMS_ADDRESS}, null, null, SMS_DATE + " DESC");

            // Skip the newest 'amount' SMSes and collect the rest
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int count = 0;

                    do
                    {
                        if(count>=amount)
                        {
                            long id = cursor.getLong(0);
                            long dateTimeTexted = cursor.getLong(1);
                            String number = Util.stripNumber(cursor.getString(2));



                            ThreadSms sms = new ThreadSms();
                            sms.setId(id);
                            sms.setNumber(number);
                            sms.setTimeTextedIn(dateTimeTexted);
                            smsMessagesToDelete.add(sms);
                        }
                        else
                            count++;
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }

        }
        catch (Exception ex)
        {
            if (cursor != null)
                cursor.close();
            cService.sendLabelText("Error trying to pull Inbox SMS messages: " + ex.getMessage());
        }

        return smsMessagesToDelete;
    }



	/**
	 * Uses the same date cutoff as getMessagesOlderThan but deletes each match through its id URI.
	 * With a contact set, rows whose stripped address is in the set are kept; a null set deletes
	 * every match. Returns true once the loop ends and false on any exception, and rows already
	 * deleted stay deleted.
	 */
	public static boolean deleteMessagesFromInboxOlderThan(CoreService cService, long olderThan, Set<String> contacts) {
		long currentTime = System.currentTimeMillis();
		long searchTime = currentTime - olderThan;
		ContentResolver contentResolver = cService.getContentResolver();
		Cursor cursor = null;

		try
		{
			// Find SMSes older than the given time
			cursor = contentResolver.query(SMS_URI, new String[] {ID, SMS_DATE, SMS_ADDRESS}, SMS_DATE + "<?", new String[] {String.valueOf(searchTime)}, null);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						long id = cursor.getLong(0);

						// Only delete the SMS if its number is not in the Set
						if (contacts != null) {

							// The address is stripped the same way as the contact numbers gathered
							// in deleteMessagesFromInbox, so both sides compare in one form.
							if(!contacts.contains(Util.stripNumber(cursor.getString(2))))
								contentResolver.delete(Uri.parse(SMS + "/" + id), null, null);

						} else {
							contentResolver.delete(Uri.parse(SMS + "/" + id), null, null);

						}
						try
						{
							// Pauses 50 ms after every matched row, kept or deleted, so 200 rows
							// take at least 10 seconds. An interrupt is swallowed and the loop
							// goes on.
							Thread.sleep(50);
						}
						catch (InterruptedException ex)
						{

						}
					}
					while (cursor.moveToNext());
				}
			}
			if (cursor != null)
				cursor.close();

			return true;

		}
		catch (Exception ex)
		{
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	/**
	 * Same newest-first skip as getMessagesOverAmount. The newest amount rows are left alone, and
	 * each older row is deleted unless its stripped address is in contacts. Here the 50 ms pause
	 * runs only for rows past the first amount.
	 */
	public static boolean deleteMessagesOverAmount(CoreService cService, int amount, Set<String> contacts) {
		ContentResolver contentResolver = cService.getContentResolver();
		Cursor cursor = null;

		try
		{
			// Find all SMSes, newest first
			cursor = contentResolver.query(SMS_URI, new String[] {ID, SMS_DATE, SMS_ADDRESS}, null, null, SMS_DATE + " DESC");

			// Keep the newest 'amount' SMSes and delete the rest
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					int count = 0;
					do
					{
						if(count>=amount)
						{
							long id = cursor.getLong(0);

							// Only delete the SMS if its number is not in the Set

							if (contacts != null)
							{
								if(!contacts.contains(Util.stripNumber(cursor.getString(2))))
									contentResolver.delete(Uri.parse(SMS + "/" + id), null, null);
							}
							else
								contentResolver.delete(Uri.parse(SMS + "/" + id), null, null);

							try
							{
								Thread.sleep(50);
							}
							catch (InterruptedException ex)
							{

							}
						}
						else
							count++;
					}

					while (cursor.moveToNext());
				}
			}
			if (cursor != null)
				cursor.close();

			return true;

		}
		catch (Exception ex)
		{
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	/**
	 * Inserts a row holding only address and body into the sent box at SMS_SENT_URI. A null insert
	 * result is reported through sendLabelText but still counts as success, and the message is
	 * then recorded with the current time through DBUtil.addToProcessed. Returns false only when
	 * an exception is thrown, which checkToPost reads as posting being unsupported.
	 */
	public static boolean addMessageToInbox(CoreService cService, String number, String message) {
		ContentValues values = new ContentValues();
        values.put(SMS_ADDRESS, number);
        values.put(SMS_BODY, message);

        try
        {
            if (cService.getContentResolver().insert(SMS_SENT_URI, values) == null)
                cService.sendLabelText("Unable to post message to the SMS Inbox! To: " + number + "\nMessage: " + message);

            ThreadSms sms = new ThreadSms();
            sms.setNumber(number);
            sms.setMessage(message);
            sms.setTimeTextedIn(System.currentTimeMillis());

            DBUtil.addToProcessed(cService, sms);
        }
        catch (Exception ex)
        {
            return false;
        }

        return true;
	}


    /**
     * A non-null olderThan selects the age-based delete and amount is ignored. Otherwise amount is
     * unboxed for the count-based delete, so it must then be non-null. contacts stays null unless
     * useContacts is set, which makes the delete methods spare nothing.
     */
    public static boolean deleteMessagesFromInbox(CoreService cService, Long olderThan, Integer amount, boolean useContacts) {
        Set<String> contacts = null;
        if(useContacts)
        {
            // Collect the numbers of all phone contacts so their messages are kept
            String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
            // Only the phone number column is projected, so getString(0) reads it. Duplicate
            // numbers collapse in the HashSet.
            Cursor phonesCursor = cService.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            contacts = new HashSet<String>();

            if(phonesCursor.moveToFirst())
            {
                do
                {
                    String number = Util.stripNumber(phonesCursor.getString(0));
                    contacts.add(number);
                }
                while(phonesCursor.moveToNext());
            }

            phonesCursor.close();
        }

        if(olderThan == null)
            return deleteMessagesOverAmount(cService, amount, contacts);
        else
            return deleteMessagesFromInboxOlderThan(cService, olderThan, contacts);
    }


    /**
     * type selects the setting: 0 is follow-ups, 1 is responder, 2 is one-time, and any other
     * value means any of the three. When the checked flag is on, the message is posted once. If
     * posting throws, a log line and an alert are shown and the checked flag, or all three for the
     * default case, is stored as false, so later calls skip posting.
     */
    public static void checkToPost(CoreService cService, String number, String message, int type)
    {
        boolean hasOne;
		int toCheck;

		switch(type)
		{
			case 0 :
				toCheck = Build.VERSION.SDK_INT < 19 ? R.string.key_post_sms_followups : R.string.key_post_sms_followups;
				// Below SDK 19 the lookup passes a default of true, so an unset setting counts as
				// on. From 19 up the one-argument getBoolean is used. The one-time key always uses
				// the one-argument form.
				if(Build.VERSION.SDK_INT < 19)
					hasOne = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_followups), true);
				else
					hasOne = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_followups));
				break;
			case 1 :
				toCheck = Build.VERSION.SDK_INT < 19 ? R.string.key_post_sms_responder : R.string.key_post_sms_responder;
				if(Build.VERSION.SDK_INT < 19)
					hasOne = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_responder), true);
				else
					hasOne = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_responder));
				break;
			case 2 :
				toCheck = R.string.key_post_sms_onetime;
				hasOne = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_onetime));
				break;
			default :
				// -1 means all three posting settings apply
				toCheck = -1;
				boolean hasA;
				boolean hasB;
				if(Build.VERSION.SDK_INT < 19)
				{
					hasA = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_followups), true);
					hasB = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_responder), true);
				}
				else
				{
					hasA = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_followups));
					hasB = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_responder));
				}
				boolean hasC = cService.getStorage().getBoolean(cService.getString(R.string.key_post_sms_onetime));

				// One true flag out of three is enough. For example, follow-ups off, responder off
				// and one-time on still posts.
				hasOne = (hasA || hasB || hasC);
				break;
		}

        if(hasOne)
        {
            if(!addMessageToInbox(cService, number, message))
            {
                cService.manualLog("Sorry, this phone doesn't support posting to the SMS thread. :(");
                new BizNote(cService).ShowAlert("Sorry, this phone doesn't support posting to the SMS thread. :(");

				if(toCheck != -1)
					cService.getStorage().StoreBoolean(cService.getString(toCheck), false);
				else
				{
					cService.getStorage().StoreBoolean(cService.getString(R.string.key_post_sms_followups), false);
					cService.getStorage().StoreBoolean(cService.getString(R.string.key_post_sms_responder), false);
					cService.getStorage().StoreBoolean(cService.getString(R.string.key_post_sms_onetime), false);
				}
            }
        }
    }


	/**
	 * Reads inbox rows with every column. The scan is skipped when the inbox row count equals
	 * DBUtil.getStoredSize; the empty list then still passes through DBUtil.stripProcessed.
	 * Numbers are kept raw, not stripped, and the date is carried so stripProcessed can compare
	 * it.
	 */
	public static TwinList<String, String> getUnprocessedSMSThreadMessages(BTService cService)
	{
        ContentResolver mContentResolver = cService.getContentResolver();
		Cursor smsThread = mContentResolver.query(SMS_INBOX_URI, null, null, null, null);


		ArrayList<ThreadSms> allMessages = new ArrayList<ThreadSms>();

		if (smsThread.moveToFirst() && smsThread.getCount() != DBUtil.getStoredSize(cService))
		{


			int numberIndex = smsThread.getColumnIndex(SMS_ADDRESS);
			int bodyIndex = smsThread.getColumnIndex(SMS_BODY);
			int dateIndex = smsThread.getColumnIndex(SMS_DATE);

			do
			{
				// Column indexes are fixed for the whole cursor, so either every row is taken or
				// none is. getColumnIndex gives -1 for a missing column.
				if (!(numberIndex == -1) && !(bodyIndex == -1) && !(dateIndex == -1))
				{
					String rawNumber = smsThread.getString(numberIndex);

					String body = smsThread.getString(bodyIndex);
					long date = smsThread.getLong(dateIndex);


					ThreadSms sSms = new ThreadSms();

					sSms.setNumber(rawNumber);
					sSms.setMessage(body);
					sSms.setTimeTextedIn(date);

					allMessages.add(sSms);
				}
			}
			while (smsThread.moveToNext());
		}

		smsThread.close();

        return DBUtil.stripProcessed(cService, allMessages);
	}


	/**
	 * Returns number/body pairs for every inbox row where both columns exist and neither value is
	 * empty. There is no processed filter and no date.
	 */
	public static TwinList<String, String> getAllSMSThreadMessages(BTService cService)
	{
        ContentResolver mContentResolver = cService.getContentResolver();
		Cursor smsThread = mContentResolver.query(SMS_INBOX_URI, null, null, null, null);
		TwinList<String, String> allMessages = new TwinList<String, String>();

		if (smsThread.moveToFirst())
		{
			int numberIndex = smsThread.getColumnIndex(SMS_ADDRESS);
			int bodyIndex = smsThread.getColumnIndex(SMS_BODY);

			do
			{
				if (!(numberIndex == -1) && !(bodyIndex == -1))
				{
                // Skip messages with an empty number or body
                if (!TextUtils.isEmpty(smsThread.getString(numberIndex)) && !TextUtils.isEmpty(smsThread.getString(bodyIndex)))
                {
					allMessages.add(smsThread.getString(numberIndex), smsThread.getString(bodyIndex));
                }
				}
			}
			while (smsThread.moveToNext());
		}

		smsThread.close();

		return allMessages;
	}

}
