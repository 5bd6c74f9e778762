/*
 * Base class for timer-driven send handlers that run on CoreService. On construction it registers
 * itself as a lifecycle listener, reads the send-check flag and registers the subclass's sent
 * receiver under its type. It tracks three things. The first is a sent queue of contact id and
 * phone pairs, guarded by queueLock. The second is failedMessages: first-try failures waiting to
 * be retried. The third is failedSent: numbers whose failure counts as a retry failure.
 * failedCheck tells a subclass when to run a retry turn. Static helpers work on the Contacts table
 * of a handler's own database, and removals are deferred while that database is in batch mode.
 */
package com.belvivan.belvivan.handlers;

import android.database.Cursor;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.receivers.SentReceiver;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.PhoneList;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.IActivityLifeCycleListener;
import com.belvivan.framework.ThreadTimer;

import java.util.ArrayList;
import java.util.Random;
import java.util.Set;

public abstract class BaseHandler extends ThreadTimer implements IActivityLifeCycleListener
{

    /**
     * Counts calls to failedCheck since the last retry turn. It is reset to 0 each time a turn is
     * granted.
     */
    protected int sentSinceFail;

    /**
     * Set by subclasses while outside texting hours, and reported through isResting.
     */
    protected boolean sleeping;

    /**
     * Left unset here. A subclass must assign it before removeFromList or processRemovedList runs,
     * because both synchronize on it.
     */
    protected Set<String> removedList;

    /**
     * While true, failedCheck grants a retry turn on every call until failedMessages is empty.
     */
    private boolean finishFailed;

    protected boolean sendCheck;

    /**
     * Pairs each phone, held in the first list, with the message text of a failed first try.
     */
    protected TwinList<String, String> failedMessages = new TwinList<String, String>();

    /*When sending a message to a certain number,
    the number will be noted here along with the
     id of the message contact*/
    private TwinList<Long, String> sentQueue = new TwinList<Long, String>();

    /*
     * When querying for the send queue, this object's lock
     * will be synchronized on
     */
    private final Object queueLock = new Object();

    private String type;

    /**
     * Static, so it is shared by every handler. The first handler constructed reads it from
     * Util.isCurrentUser; later handlers reuse that value unless setAsCurrentUser changes it.
     */
    private static Boolean current_User;

    /**
     * A number found here makes processFailedMessage and queueFailedText treat the failure as a
     * failed retry, not a first failure.
     */
    protected PhoneList failedSent = new PhoneList();
    protected final CoreService service;

    public BaseHandler(CoreService service)
    {
        // getType and createSentReceiver are called here, before the subclass constructor body
        // runs. Their overrides must therefore not depend on subclass fields.
        super(service);
        this.service = service;
        service.registerLifeCycleListener(this);
        sendCheck = service.sendCheck();
        service.registerSentReceiver(this.getType(), createSentReceiver());
        if(current_User == null) {
            current_User = Util.isCurrentUser(service);
        }

    }

    public static void setAsCurrentUser(boolean current_user) {
        current_User = current_user;
    }

    protected boolean isCurrentUser() {
        return current_User;
    }

    public SqlDb getMainDb() {
        return service.getMainDb();
    }

    public abstract void clearDB();

    public abstract SentReceiver createSentReceiver();

    public abstract void closeDB();

    public abstract int getType();


    /**
     * Exposed so that callers can hold the lock across several queue calls as one step.
     */
    public Object getQueueLock() {
        return queueLock;
    }

    public ArrayList<String> getSentNumbers() {
        synchronized(queueLock) {
            return sentQueue.getSecondList();
        }
    }

    public void addToSentQueue(Long id, String phone) {
        synchronized(queueLock) {
            sentQueue.add(id, phone);
        }
    }

    public boolean inSentQueue(String phone) {
        synchronized(queueLock) {
            return sentQueue.secondListContains(phone);
        }
    }

    public int getSentQueueSize() {
        synchronized(queueLock) {
            return sentQueue.size();
        }
    }

    public void clearSentQueue() {
        synchronized(queueLock) {
            sentQueue.clear();
        }
    }

    /**
     * Returns the contact id queued for the phone. When the phone is not queued, it returns the -1
     * from indexSecond.
     */
    public long getSentId(String phone) {
        synchronized(queueLock) {
            int index = sentQueue.indexSecond(phone);
            if (index != -1) {
                return sentQueue.getFirst(index);
            }
            return index;
        }
    }

    public void removeFromSent(String phone) {
        synchronized(queueLock) {
            int index = sentQueue.indexSecond(phone);
            if (index != -1) {
                sentQueue.remove(index);
            }
        }
    }

    public boolean isResting() {
        return sleeping;
    }

    public void finishFailed(boolean finishFailed) {
        this.finishFailed = finishFailed;
    }

    public void setHandlerType(String type)
    {
        this.type = type;
    }

    protected boolean canSend()
    {
        // True only within the texting hours kept in the service's storage.
        return Util.getInstance().withinTextingHours(service.getStorage());
    }

    protected CoreService getService()
    {
        return this.service;
    }

    protected void removeFromFailed(String phone)
    {
        if(failedMessages.firstListContains(phone))
        {
            int index = failedMessages.indexFirst(phone);
            failedMessages.remove(index);
        }

        if(failedSent.contains(phone))
        {
            failedSent.remove(phone);
        }
    }

    protected boolean isForceOne()
    {
        // Reads a stored flag under the key_force_one string resource. It defaults to false when
        // the flag is unset.
        return service.getStorage().getBoolean(service.getString(R.string.key_force_one), false);
    }

    /* Returns a pseudo-random number from min (inclusive) to max (exclusive), or 0 if they are equal */
    protected int RndInt(int min, int max)
    {
        Random rand = new Random();
        // The seed is derived from the current time, so calls made in the same millisecond return
        // the same value. With min 0 and max 4, range is 4 and nextInt(4) gives 0 to 3.
        rand.setSeed((System.currentTimeMillis() * 87) / 71 + 66);
        int range = max - min;

        if(range == 0) {
            return 0;
        }

        return rand.nextInt(range) + min;
    }

    /**
     * With failures pending, counting from 0, ten calls return false while sentSinceFail climbs to
     * 10. The eleventh call sees 10 > 9, resets the count and returns true. Once failedMessages is
     * empty, the call returns false and the finishFailed flag is cleared.
     */
    protected boolean failedCheck()
    {
        if(failedMessages.size() == 0)
        {
            if(finishFailed)
                finishFailed = false;
            return false;
        }

        if(sentSinceFail > 9 || finishFailed)
        {
            sentSinceFail = 0;
            return true;
        }
        sentSinceFail++;
        return false;
    }

    protected boolean processFailedMessage(ArrayList<String> sentList, String phone,
                                         String message, String error) {

        // On a first failure, the phone is still in sentList, so it moves into failedMessages and
        // a retry notice is shown.
        if(sentList.contains(phone)) {
            service.sendLabelText(type + " failed to send to " + phone + ". Message will be queued, and tried again later.");
            sentList.remove(phone);
            failedMessages.add(phone, message);
            return true;
        }

        // A failure for a number in failedSent is reported and removed only if the number is still
        // in failedMessages. The call returns true either way. It returns false only for numbers
        // this handler does not know.
        if(failedSent.contains(phone)) {
            int index = failedMessages.indexFirst(phone);
            if (index != -1) {
                service.sendLabelText("Message retry failed to send as well! Phone: " + phone + "\nMessage: " + message +
                        "\n" + error + "\n\n");

                removeFromFailed(phone);
            }
            return true;
        }
       return false;
    }

    /**
     * A failed sent receipt of the one time, scheduled or timed handler: a first try waits in
     * failedMessages for a retry, a failed retry is reported. kind names the text in the log.
     */
    protected void queueFailedText(String number, String message, String kind) {
        // The number is normalized with stripNumber and then stripOne, so it compares against the
        // stored form. The sent queue stands in for the sentList that processFailedMessage uses.
        String phone = Util.stripOne(Util.stripNumber(number));
        if (inSentQueue(phone)) {
            removeFromSent(phone);
            failedMessages.add(phone, message);
            service.sendLabelText(kind + " failed to send to " + phone + ". Message will be queued, and tried again later.");
        } else if (failedSent.contains(phone)) {
            removeFromFailed(phone);
            service.sendLabelText("Message retry failed to send as well! Phone: " + phone + "\nMessage: " + message + "\n\n");
        }
    }

    /*
     * The send lists of the one time and scheduled handlers: table Contacts of the handler's own
     * database, one Phone_Number a row.
     */

    /**
     * Takes a number off the list, e.g. when it opts out. While the list is being filled the
     * removal waits in removedList for the next tick's processRemovedList.
     */
    protected void removeFromList(SqlDb db, String phone) {
        // While the database is in batch mode, a direct delete would run inside the batch, so the
        // removal is queued.
        if (db.inBatchMode()) {
            synchronized (removedList) {
                removedList.add(phone);
            }
        } else {
            deleteFromList(db, phone);
        }
    }

    protected void processRemovedList(SqlDb db) {
        // The removedList lock is held through all the deletes. A concurrent removeFromList
        // therefore waits rather than changing the set during iteration.
        synchronized (removedList) {
            for (String phone : removedList) {
                deleteFromList(db, phone);
            }
            removedList.clear();
        }
    }

    /**
     * Substring match, as in the daily special list, so a stored number with or without the
     * leading 1 goes too.
     */
    protected static void deleteFromList(SqlDb db, String phone) {
        // For example, the pattern "%5551234567%" matches both the stored values 5551234567 and
        // 15551234567.
        db.delete("Contacts", "Phone_Number LIKE ?", new String[]{ "%" + Util.stripOne(phone) + "%" });
    }

    protected static int listSize(SqlDb db) {
        // Returns 0 when the query yields no cursor or no row.
        int size = 0;
        Query q = new Query().selectCount().from("Contacts");
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                if (c.moveToFirst()) {
                    size = c.getInt(0);
                }
                c.close();
            }
        }
        return size;
    }

    /**
     * Takes the first number off the list, or returns null when the list is empty.
     */
    protected static String nextNumber(SqlDb db) {
        String phone = null;
        Query q = new Query().select("Phone_Number").from("Contacts").limit(1);
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                if (c.moveToFirst()) {
                    phone = c.getString(0);
                }
                c.close();
            }
        }
        // The delete runs after the lock is released and matches the number exactly, so every
        // duplicate row of that number goes with it.
        if (phone != null) {
            db.delete("Contacts", "Phone_Number=?", new String[]{ phone });
        }
        return phone;
    }

    @Override
    public void onDestroy() {
        // The subclass database is closed only after the parent teardown has run.
        super.onDestroy();
        closeDB();
    }
}
