package com.belvivan.belvivan.handlers;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.receivers.SentReceiver;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.ExtMessageSendResult;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.StorageConstants;
import com.belvivan.belvivan.util.Util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sends the timed follow-ups: each contact added with the time of its first text gets the active
 * follow-ups, in order of their delay, once that delay has passed since the first text. The
 * follow-up database keeps, per contact, how many follow-ups it is past (FollowUpSent), so a
 * contact past the last one is done and dropped. One text goes out per timer tick.
 */
public class TimedFollowupHandler extends BaseHandler
{

    /**
     * With nothing due, the handler looks again every minute.
     */
    private static final int IDLE_INTERVAL = 60000;

    private SqlDb tDb;
    private volatile boolean processing;

    public TimedFollowupHandler(CoreService service)
    {
        super(service);
        setupDB();
        this.setHandlerType("Timed Followup");
    }

    private void setupDB() {
        tDb = SQLFactory.getInstance().getTimedDb(getService());
    }

    public SqlDb getDB() {
        return tDb;
    }

    @Override
    public void clearDB() {
        DBUtil.deleteDBFile(tDb);
        setupDB();
    }

    @Override
    public void closeDB() {
        tDb.closeDb();
    }

    public int getRate() {
        return service.getStorage().getInt(StorageConstants.TIMED_FUP_INTERVAL, SBTConstants.SEND_RATES[3]);
    }

    public void setRate(int rate) {
        service.getStorage().StoreInt(StorageConstants.TIMED_FUP_INTERVAL, rate);
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * Starts the follow-ups of a contact, timed from its first text. A contact already in the
     * database keeps its place.
     */
    public void addToDBNoThread(String phone, long firstText) {
        String number = Util.stripOne(phone);
        if (DBUtil.newInDb(tDb, number)) {
            return;
        }
        ContentValues values = new ContentValues(3);
        values.put("Phone_Number", number);
        values.put("First_Text_Date", firstText);
        values.put("FollowUpSent", 0);
        tDb.insert("Contacts", values);
    }

    /**
     * Ends the follow-ups of a contact.
     */
    public void removeFromAllTables(String phone) {
        deleteFromList(tDb, phone);
    }

    @Override
    protected void dispatchTimerEvent()
    {
        if (!tDb.isOpen()) {
            tDb.initialize();
        }

        if (!canSend()) {
            sleeping = true;
            stopProcessing();
            Interval(IDLE_INTERVAL);
            return;
        }
        sleeping = false;

        // A running one time blast goes first.
        if (service.isOneTimeEngaged()) {
            return;
        }

        TimedFollowup[] followups = getFollowups();

        if (sendCheck && failedCheck()) {
            String phone = failedMessages.getFirst(0);
            String message = failedMessages.getSecond(0);
            failedMessages.remove(0);
            failedSent.add(phone);
            // The failed text had the contact's fields filled in.
            Contact contact = ContactUtil.getInstance().getContact(getMainDb(), phone);
            for (TimedFollowup followup : followups) {
                if (Util.generateRealMessage(followup.getMessage(), contact).equals(message)) {
                    send(phone, followup, -1);
                    break;
                }
            }
            return;
        }

        if (sendNextDue(followups)) {
            if (!processing) {
                processing = true;
                service.updateNotificationText("Processing Timed Followups..");
            }
            Interval(getRate());
        } else {
            stopProcessing();
            Interval(IDLE_INTERVAL);
        }
    }

    private void stopProcessing() {
        if (processing) {
            processing = false;
            service.updateNotificationText("");
        }
    }

    /**
     * The follow-ups in order of their delay, shortest first.
     */
    private TimedFollowup[] getFollowups() {
        TimedFollowup[] followups = TimedUtil.getInstance().getTimedFollowups(getMainDb());
        if (followups == null) {
            return new TimedFollowup[0];
        }
        Arrays.sort(followups, new Comparator<TimedFollowup>() {
            @Override
            public int compare(TimedFollowup a, TimedFollowup b) {
                return a.getDayHourTrigger() - b.getDayHourTrigger();
            }
        });
        return followups;
    }

    /**
     * Sends the first follow-up that is due. Contacts whose follow-up is switched off when it comes
     * due pass it without a text. Returns false when nothing was due.
     */
    private boolean sendNextDue(TimedFollowup[] followups) {
        if (followups.length > 0) {
            tDb.delete("Contacts", "FollowUpSent>=?", new String[]{ String.valueOf(followups.length) });
        }

        long now = System.currentTimeMillis();
        for (int i = 0; i < followups.length; i++) {
            TimedFollowup followup = followups[i];
            long cutoff = now - followup.getDayHourTrigger() * 60000L;
            ContentValues next = new ContentValues(1);
            next.put("FollowUpSent", i + 1);

            if (!followup.isActive()) {
                tDb.update("Contacts", next, "FollowUpSent=? AND First_Text_Date<?",
                        new String[]{ String.valueOf(i), String.valueOf(cutoff) });
                continue;
            }

            String phone = null;
            Query q = new Query().select("Phone_Number").from("Contacts").where("FollowUpSent").equalTo(i)
                    .and("First_Text_Date").lessThan(cutoff).limit(1);
            synchronized (tDb.getLock()) {
                Cursor c = q.executeQuery(tDb);
                if (c != null) {
                    if (c.moveToFirst()) {
                        phone = c.getString(0);
                    }
                    c.close();
                }
            }
            if (phone == null) {
                continue;
            }

            tDb.update("Contacts", next, "Phone_Number=?", new String[]{ phone });
            // A follow-up with a send group goes only to the contacts of that group.
            if (followup.getGroupId() > 0 && !GroupUtil.getInstance().inGroup(getMainDb(), followup.getGroupId(), phone)) {
                return true;
            }
            send(phone, followup, i);
            return true;
        }
        return false;
    }

    /**
     * index is the follow-up's place in the order, or -1 for a retry.
     */
    private void send(String phone, TimedFollowup followup, int index) {
        boolean retry = index == -1;
        if (service.isInRemovedDatabase(phone)) {
            service.sendLabelText("Timed followup not sent to " + phone + ". The number has opted out.");
            return;
        }

        if (sendCheck && !retry) {
            addToSentQueue(followup.getId(), phone);
        }

        // {Name}, {First Name} and {Last Name} are filled in for the contact.
        String text = Util.generateRealMessage(followup.getMessage(), ContactUtil.getInstance().getContact(getMainDb(), phone));
        SendResult result = service.sendText(phone, text, followup.getName(), SMSUtil.TYPE_TIMED_FOLLOWUP, 0L, new ExtMessageSendResult() {
            @Override
            public void onMessageSent(String number, String msg, int parts) {
            }

            @Override
            public void onMessageFailed(String number, String msg) {
                SMSUtil.getInstance().markSMSFailed(getService(), number, msg);
            }
        });

        switch (result) {
            case SENT:
            case EXTENSION:
                service.sendLabelText("Timed followup \"" + followup.getName() + "\" sent to " + phone + ".");
                if (!retry) {
                    countSent(followup, phone);
                }
                break;
            case DEBUG:
                service.sendLabelText("Timed followup \"" + followup.getName() + "\" NOT sent to " + phone + " (Debug).");
                if (!retry) {
                    countSent(followup, phone);
                }
                break;
            case OVER_LIMIT:
                // The contact waits for this follow-up until texts are available again.
                service.sendLimitReached();
                service.sendLabelText("Text Limit reached. Timed followups stopped.");
                SMSUtil.getInstance().markSMSFailed(getService(), phone, text);
                removeFromSent(phone);
                if (!retry) {
                    ContentValues back = new ContentValues(1);
                    back.put("FollowUpSent", index);
                    tDb.update("Contacts", back, "Phone_Number=?", new String[]{ phone });
                }
                stopProcessing();
                Enabled(false);
                break;
            default:
                service.sendLabelText("Timed followup failed to send to " + phone + " (Error Occurred).");
                SMSUtil.getInstance().markSMSFailed(getService(), phone, text);
                removeFromSent(phone);
                break;
        }
    }

    private void countSent(TimedFollowup followup, String phone) {
        followup.increaseSentCount();
        followup.update(getMainDb());
        Contact contact = ContactUtil.getInstance().getContact(getMainDb(), phone);
        if (contact != null) {
            contact.addTimedFUp(followup.getName());
            contact.update(getMainDb());
        }
    }

    @Override
    public SentReceiver createSentReceiver() {
        return new SentReceiver() {
            @Override
            public void msgSent(String number, String message) {
                String phone = Util.stripOne(Util.stripNumber(number));
                removeFromSent(phone);
                removeFromFailed(phone);
            }

            @Override
            public void msgFailed(String number, String message) {
                queueFailedText(number, message, "Timed followup");
            }
        };
    }

    @Override
    public int getType() {
        // Constant, because BaseHandler's constructor reads it before this class is set up.
        return SMSUtil.TYPE_TIMED_FOLLOWUP;
    }

}
