/*
 * Sends the daily special to one contact per timer tick during texting hours. It yields whenever a
 * one-time send or scheduled follow-ups are in progress. Once per calendar day, it rebuilds its
 * own database with the numbers of that day's special's send group. Working batches of up to 250
 * random numbers are moved from that database into the static smallDailySpecialList, which holds
 * the numbers still due in memory. Each tick sends to one number from that list. A sent number is
 * removed from the list and the special's sent count is raised. Failed sends go through the
 * BaseHandler retry flow. Outside texting hours, the handler wipes its database and sleeps for 30
 * minutes.
 */
package com.belvivan.belvivan.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.receivers.SentReceiver;
import com.belvivan.belvivan.sms.MessageFailureListener;
import com.belvivan.belvivan.sms.MessageSuccessfulListener;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.ExtMessageSendResult;
import com.belvivan.belvivan.util.PhoneList;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;

public class DailySpecialHanlder extends BaseHandler implements MessageSuccessfulListener, MessageFailureListener
{

	private SqlDb dDb;
	private DailyUtil util = DailyUtil.getInstance();
	/**
	 * Static, so every instance shares one list. Each load replaces it with up to 250 numbers that
	 * have been deleted from dDb, so dDb only holds numbers not yet loaded.
	 */
	private static PhoneList smallDailySpecialList = new PhoneList();
	private DataStore storage;
	private final static String SPEED = "DailySpecialTimerSpeed";
	
	private int sendRate;
	/**
	 * Volatile because it is read through isRunningWeeklySpecial, possibly from other threads,
	 * while the timer thread sets it.
	 */
	private volatile boolean runningWeeklySpecial;
	/**
	 * The day index of the special that was last sent. processSentMessage and onMessageSuccess use
	 * it to find which special's count to raise.
	 */
	private int curDay;
    /**
     * True while the database is being rebuilt or a batch is being moved into the small list.
     * removeFromDB queues removals while it is set.
     */
    private boolean dbOffLimits;


    public DailySpecialHanlder(CoreService service)
	{
        super(service);
		setupDB();
		this.storage = new DataStore(getService());

        if(sendCheck)
        {
            getService().registerForMessageSuccess(this);
            getService().registerForMessageFail(this);
        }

		// The rate is kept in storage under SPEED, so it survives restarts. When none is stored,
		// it defaults to SEND_RATES[3].
		this.sendRate = storage.getInt(SPEED, SBTConstants.SEND_RATES[3]);
        this.setHandlerType("Daily Special");
        // Assigned after super returns, so the inherited removedList is ready before the first
        // tick.
        removedList = new HashSet<String>();
	}

    public void clearDB() {
        DBUtil.deleteDBFile(dDb);
        setupDB();
    }

    public void closeDB() {
        dDb.closeDb();
    }

    private void setupDB() {
        dDb = SQLFactory.getInstance().getDailyDb(getService());
    }

	public boolean isRunningWeeklySpecial()
	{
		return runningWeeklySpecial;
	}
	
	public void setRate(int rate)
	{
		sendRate = rate;
		storage.StoreInt(SPEED, sendRate);
	}
	
	public int getRate()
	{
		return sendRate;
	}

    private void deleteContact(String phone) {
        String clause = "Phone_Number LIKE ?";
        String[] values = new String[]{ "%" + Util.stripOne(phone) + "%" };
        dDb.delete("Contacts", clause, values);
    }

    public void removeFromDB(String phone) {
		// A delete is deferred while dDb is batching or off limits. It is also deferred if the
		// immediate delete throws, so the removal is retried at the start of the next tick.
		boolean delayed = (dDb.inBatchMode() || dbOffLimits) ? true : false;

        /* If the database isn't locked, we can remove the contact
        immediately. Otherwise, it must be queued to remove */
        if(!delayed) {
            try {
                deleteContact(phone);

                int index = smallDailySpecialList.indexOf(phone);
                if (index != -1 && index < smallDailySpecialList.size()) {
                    smallDailySpecialList.remove(index);
                }
            } catch (Exception e) {
                delayed = true;
            }
        }

        if(delayed) {
            synchronized(removedList) {
                removedList.add(phone);
            }
        }
	}

	protected void dispatchTimerEvent() 
	{

        // Pending removals are applied first, so queued numbers leave both dDb and the small list
        // before the next send is chosen.
        if(removedList.size() > 0) {
            processRemovedList();
        }

		if(canSend()) 
		{
            sleeping = false;

            boolean oneTimeEngaged = service.isOneTimeEngaged();


            boolean processingFollowups = false;
            // If isProcessingScheduledFollowups throws a NullPointerException, it counts as no
            // follow-ups being processed.
            try {
                processingFollowups = getService().isProcessingScheduledFollowups();
            }
            catch(NullPointerException e){}



            // Returns without calling Interval, so the timer keeps its current period while the
            // other send is in progress.
            if(oneTimeEngaged || processingFollowups) {
                return;
            }





			Calendar Cal = Calendar.getInstance();

            //Checks if there is a daily special scheduled for today
            DailySpecial[] specials = util.getDailySpecials(this.getMainDb());
            // getDay maps Monday to 0 and Sunday to 6, which is the index into specials.
            int day = getDay(Cal);
            boolean isActive = specials[day].isActive();
 
            //If there is no daily special today, it checks again
            //in 30 min
            if(isActive) {
                if(!runningWeeklySpecial) {
                    service.updateNotificationText("Processing Daily Specials..");
                    runningWeeklySpecial = true;
                }

                //While a daily special is running, the timer runs at the send rate,
                //falling back to 36 seconds when no rate is set
                if(sendRate == 0) {
                    // 36000 ms is 36 seconds per text.
                    sendRate = 36000;
                }

                Interval(sendRate);

                // When failedCheck grants a retry turn, processSpecial is skipped on this tick.
                // When processSpecial returns false, the notification text is cleared.
                if((sendCheck && failedCheck()) || processSpecial(Cal, day)) {

                } else {
                    service.updateNotificationText("");
                    return;
                }
            }
            else {
                if(runningWeeklySpecial) {
                    service.updateNotificationText("");
                    runningWeeklySpecial = false;
                }

                // 1800000 ms is 30 minutes before today is checked again.
                Interval(1800000);
            }
        } else {

            //Outside texting hours the daily database is wiped
            //and the handler sleeps.
            sleeping = true;

            try {
                if(getDBSize() != 0) {

                    // A non-empty daily database is deleted and reopened empty. This forces a
                    // rebuild on the next day's first load.
                    wipeOldDB(dDb);
                }
            }
            catch (SQLException e) {
                // If the size query itself fails, the database file is deleted and a fresh handle
                // is opened.
                DBUtil.deleteDBFile(dDb);
                setupDB();
            }



            if(runningWeeklySpecial) {
                service.updateNotificationText("");
                runningWeeklySpecial = false;
            }
            Interval(1800000);
        }
 
	}

    private void processRemovedList() {
        String phone;
        int index;

        synchronized(removedList) {
            for(String removedPhone : removedList) {
                phone = removedPhone;
                deleteContact(phone);

                index = smallDailySpecialList.indexOf(phone);
                if (index != -1 && index < smallDailySpecialList.size()) {
                    smallDailySpecialList.remove(index);
                }
            }

            removedList.clear();
        }
    }

	private boolean processSpecial(Calendar Cal, final int day) 
	{
        // The small list is refilled when it is empty or when the last load was on another date.
        // dDb is rebuilt only in the second case, because the day's special may now target a
        // different group.
        if(smallDailySpecialList.size() < 1 || lastLoadStale(Cal)) {

            if(lastLoadStale(Cal)) {
                //If it's a different day, we need to load
                //new list(s)

                dbOffLimits = true;
                rebuildDailyDB(day, this.getMainDb(), dDb, getService());


                dbOffLimits = false;
            }

            loadSmallList();
            // The stored load time is what lastLoadStale compares against on later ticks.
            storage.StoreLong("DailySpecialLastLoadDay", Cal.getTimeInMillis());
        }

		if(smallDailySpecialList.size() == 0) 
		{
            // Failures are still pending, so finishFailed makes failedCheck grant retry turns on
            // the following ticks until they are resolved.
            if (sendCheck && failedMessages.size() > 0) {
                finishFailed(true);
                return false;
            }

			Interval(1800000);

			runningWeeklySpecial = false;
			return false;
		}
		
		//Picks a random number from the list
		int size = smallDailySpecialList.size() - 1 < 1 ? 0 : RndInt(0, smallDailySpecialList.size() - 1);
		final String phone = smallDailySpecialList.get(size);
		
		//Gets the daily special of the day it is going to send to
		DailySpecial[] specials = util.getDailySpecials(this.getMainDb());
		final String message = specials[day].getMessage();


        // The callback and the switch both update curDay and the label. processSentMessage only
        // acts on numbers still in the small list, so counting the same send twice is avoided.
        SendResult result = service.sendText(phone, message, SBTConstants.DAYS[day], SMSUtil.TYPE_DAILY_SPECIAL, 0L, new ExtMessageSendResult() {
            @Override
            public void onMessageSent(String phone, String message, int chunks) {
                curDay = day;
                service.sendLabelText("Daily Special sent to " + phone + ".");
                processSentMessage(phone);
            }

            @Override
            public void onMessageFailed(String phone, String message) {
                SMSUtil.getInstance().markSMSFailed(getService(), phone, message);
            }
        });

        switch (result) {
            case SENT:
                curDay = day;
                service.sendLabelText("Daily Special sent to " + phone + ".");
                // When send checking is on, the sent count is raised by the success listener and
                // not here.
                if(!sendCheck) {
                    processSentMessage(phone);
                }
                break;
            case DEBUG:
                curDay = day;
                service.sendLabelText("Daily Special NOT sent to " + phone + " (Debug).");
                if(!sendCheck) {
                    processSentMessage(phone);
                }
                break;
            case ERROR:
                service.sendLabelText("Daily Special failed to send to " + phone + " (Error Occurred).");
                SMSUtil.getInstance().markSMSFailed(getService(), phone, message);
                break;
            case OVER_LIMIT:
                service.sendLimitReached();
                service.sendLabelText("Text Limit reached. Daily Special de-activated.");
                // Today's special is deactivated and saved, so the next tick takes the inactive
                // path and backs off for 30 minutes.
                specials[day].setActive(false);
                specials[day].update(this.getMainDb());

                SMSUtil.getInstance().markSMSFailed(getService(), phone, message);
                break;
        }

        // Returns true after any send attempt, including errors, so the dispatcher keeps the
        // notification and the send-rate interval.
        return true;
	}

	private int getDBSize()
	{
		String columns[] = new String[]{ "_id" };

		Query q = new Query();
		q.select(columns).from("Contacts");
		
		Cursor cursor;
		int size = 0;

		// Counts rows by fetching every _id under the database lock. It returns 0 when no cursor
		// is produced.
		synchronized(dDb.getLock()) {
			cursor= q.executeQuery(dDb);	
			
			if(cursor != null) {
				size = cursor.getCount();
				cursor.close();
			}
		}
		
		return size;
	}
	
	public void setSendRate(int val) {
		sendRate = val;
		storage.StoreInt(SPEED, sendRate);
	}

	//Loads the small list, used to reduce memory consumption
	private void loadSmallList() 
	{
		// A new list object is assigned and not cleared in place, so earlier references keep their
		// own contents.
		smallDailySpecialList = new PhoneList();
		
		Query q = new Query()
        .select("Phone_Number")
        .from("Contacts")
        .orderBy("RANDOM()")
        .limit(250);
		
		synchronized(dDb.getLock()) {
			Cursor c = q.executeQuery(dDb);

			if(c != null) {
				if(c.moveToFirst()) {
					do {
						smallDailySpecialList.add(c.getString(0));
					} while(c.moveToNext());
				}

				c.close();
			}
		}
		
		// The loaded numbers are deleted from dDb inside one batch, with dbOffLimits set so that
		// removeFromDB queues any removal made meanwhile.
		dbOffLimits = true;
        dDb.startBatch();
		for(int i = 0; i < smallDailySpecialList.size(); i++) {
			deleteContact(smallDailySpecialList.get(i));
		}
        dDb.endBatch();
        dbOffLimits = false;
        System.gc();
		
	}

	private static void rebuildDailyDB(int day, SqlDb db, SqlDb deltDb, CoreService service)
	{
        // The file is deleted and initialize recreates the schema before the day's group numbers
        // are inserted.
        wipeOldDB2(deltDb, service);
        deltDb.initialize();
        PhoneList list = createDailySpecialList(day, db);
        addToDailyDB(list, deltDb);
        list.clear();

		SQLiteDatabase.releaseMemory();
        System.gc();
 	}
	
	private static void addToDailyDB(PhoneList list, SqlDb db)
	{
		int size = list.size();

        db.startBatch();
        int counter = 0;



		for(int i = 0; i < size; i++) {
            // The check runs before each insert, so every batch commits 251 rows: counter reaches
            // 251 after the 251st insert and triggers the next commit.
            if(counter > 250) {
                db.endBatch();
                db.startBatch();

                counter = 0;
            }
			ContentValues values = new ContentValues(1);
			values.put("Phone_Number", list.get(i));
			db.insert("Contacts", values);

            counter++;
		}

        db.endBatch();
	}
	
	private static int getDay(Calendar Cal) {
		int day;

        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Monday gives 0 and Saturday gives 5,
        // and Sunday gives -1, which becomes 6.
        day = Cal.get(Calendar.DAY_OF_WEEK) - 2;
        if(day == -1) {
            day = 6;
        }

		return day;
	}

    private void wipeOldDB(SqlDb db) {
        // The path is read before the handle is closed. A new handle is opened afterwards so later
        // queries have a database.
        final String path = db.getDBPath();
        db.closeDb();
        File deltedFile = new File(path);

        deltedFile.delete();

        setupDB();
    }

    private static void wipeOldDB2(SqlDb db, Context context) {
        DBUtil.deleteDBFile(db);
    }

	
	private boolean lastLoadStale(Calendar Cal)
	{
		long time;
		
		try
		{
			// A ClassCastException from the stored value is treated as stale, which forces a
			// rebuild.
			time = storage.getLong("DailySpecialLastLoadDay");
			
		}
		catch(ClassCastException w)
		{
			return true;
		}
		
		
		Calendar lastDay = Calendar.getInstance();
		lastDay.setTimeInMillis(time);
		
		int curDay = Cal.get(Calendar.DATE);
		int curMonth = Cal.get(Calendar.MONTH);
		

		
		int lastSendDay = lastDay.get(Calendar.DATE);
		int lastSendMonth = lastDay.get(Calendar.MONTH);
		
		// Only the day of month and the month are compared, not the year.
		if(curDay != lastSendDay || curMonth != lastSendMonth) 
		{
			return true;
		}
		
		return false;
	}

    private static PhoneList createDailySpecialList(int day, SqlDb db) {
        PhoneList list = new PhoneList();

        DailySpecial[] specials = DailyUtil.getInstance().getDailySpecials(db);

        list = createDailySpecialsListFromGroup(specials[day].getSendGroupId(), db);

        return list;
    }

    private static PhoneList createDailySpecialsListFromGroup(long groupId, SqlDb db) {
        String searchId = DBUtil.addQuotes(groupId);

        Query query;
        Cursor cursor;
        // Contacts whose C_Groups column matches the quoted group id as a LIKE pattern are taken
        // from the main database.
        query = new Query().select("Phone_Number").from("Contacts").where("C_Groups").like(searchId);
        PhoneList list = new PhoneList();


        synchronized(db.getLock()) {	
            cursor = query.executeQuery(db);

            if(cursor.moveToFirst()) 
            {
                while(true) 
                {
                    list.add(cursor.getString(0));
                    if(!cursor.moveToNext()) 
                    {
                        break;
                    }	
                }
            }
            cursor.close();
        }

        return list;
    }


	
	//Removes a sent number from the small list and increases the special's sent count
	private void processSentMessage(String phone) {
		// Numbers not in the small list are ignored. No count is raised while today's special is
		// inactive.
		if(smallDailySpecialList.contains(phone)) {
            DailySpecial[] specials = util.getDailySpecials(this.getMainDb());

            if(!specials[curDay].isActive() || smallDailySpecialList.size() < 1) {
                return;
            }

            if(smallDailySpecialList.remove(phone)) {

                util.increaseSentCount(this.getMainDb(), specials[curDay].getId());
            }
            else {
                service.sendLabelText("Daily special to " + phone + " sent, but it's not in the small list. Please " +
                        "inform the devs!");
            }
        }
	}

    @Override
    public boolean onMessageSuccess(String number, String message) {
        // Returns true only when the number belongs to this handler and the special is active.
        // Before counting, it also clears the number from both failure lists.
        if(smallDailySpecialList.contains(number)) {
            DailySpecial[] specials = util.getDailySpecials(this.getMainDb());

            if(!specials[curDay].isActive() || smallDailySpecialList.size() < 1) {
                return false;
            }

            removeFromFailed(number);

            int index = smallDailySpecialList.indexOf(number);
            if(index != -1) {
                smallDailySpecialList.remove(index);
                util.increaseSentCount(this.getMainDb(), specials[curDay].getId());
            }
            else {
                service.sendLabelText("Daily special to " + number + " sent, but it's not in the small list. Please " +
                        "inform the devs!");
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onMessageFailed(String phoneNumber, String message, String error) {
        // The small list plays the role of the sent list, so the first failure of a loaded number
        // is queued for a retry.
        return processFailedMessage(smallDailySpecialList, phoneNumber, message, error);
    }

    @Override
    public SentReceiver createSentReceiver() {
        // Both callbacks are empty, so receipts for type 6 are handled only through the success
        // and failure listeners registered in the constructor.
        return new SentReceiver() {
            @Override
            public void msgSent(String number, String message) {

            }

            @Override
            public void msgFailed(String number, String message) {

            }
        };
    }

    @Override
    public int getType() {
        return 6;
    }

}
