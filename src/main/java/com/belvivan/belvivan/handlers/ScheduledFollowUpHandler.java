package com.belvivan.belvivan.handlers;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.receivers.SentReceiver;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.ExtMessageSendResult;
import com.belvivan.belvivan.util.PhoneList;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.StorageConstants;
import com.belvivan.belvivan.util.Util;

import java.util.HashSet;

/**
 * Sends the scheduled campaigns once their send time has come: the active, not completed campaign
 * due first is loaded, its recipients (its send group, or its one contact when the group id is
 * -2) are copied to a working list in the scheduled database, and one of them gets the message
 * per timer tick. A campaign whose list is used up is marked completed and switched off.
 *
 * A campaign stopped halfway keeps its list and stays pending, so the screens can continue it
 * (continueMessage) or start it over (clearing the list first). Either way they set
 * reloadFollowup, which makes the handler load the campaign again.
 */
public class ScheduledFollowUpHandler extends BaseHandler
{

    /**
     * True when a pending campaign goes on with the numbers it has left, false when it starts over.
     */
    public static boolean continueMessage;

    /**
     * Set to make the next tick load the due campaign again from the main database.
     */
    public static boolean reloadFollowup;

    /**
     * Static, so the screens can tell which campaign is running.
     */
    private static ScheduledCampaign currentMessage;

    /**
     * Id of the campaign the working list belongs to.
     */
    private static final String IN_PROGRESS = "ScheduledCampaignInProgress";

    /**
     * With no campaign due, the handler looks again every minute.
     */
    private static final int IDLE_INTERVAL = 60000;

    private SqlDb sDb;
    private volatile boolean processing;

    public ScheduledFollowUpHandler(CoreService service)
    {
        super(service);
        setupDB();
        removedList = new HashSet<String>();
        this.setHandlerType("Scheduled Message");
    }

    public static ScheduledCampaign getCurrentMessage() {
        return currentMessage;
    }

    /**
     * Called when a screen switches a campaign on or off. Switching off the running campaign stops
     * it where it is, and its list is kept. Switching one on makes the handler look again for a
     * campaign due.
     */
    public static void setCurrentFollowupActive(CoreService service, ScheduledCampaign campaign, boolean active) {
        if (!active) {
            if (currentMessage != null && currentMessage.getId() == campaign.getId()) {
                currentMessage = null;
            }
            return;
        }
        reloadFollowup = true;
        service.EnableScheduledMessageTimer(true);
    }

    private void setupDB() {
        sDb = SQLFactory.getInstance().getScheduledMsgDb(getService());
    }

    @Override
    public void clearDB() {
        DBUtil.deleteDBFile(sDb);
        setupDB();
        service.getStorage().StoreLong(IN_PROGRESS, 0);
    }

    @Override
    public void closeDB() {
        sDb.closeDb();
    }

    public int getRate() {
        return service.getStorage().getInt(StorageConstants.SCHED_FUP_INTERVAL, SBTConstants.SEND_RATES[3]);
    }

    public void setRate(int rate) {
        service.getStorage().StoreInt(StorageConstants.SCHED_FUP_INTERVAL, rate);
    }

    public boolean isProcessing() {
        return processing && currentMessage != null;
    }

    /**
     * True when the campaign was stopped before it completed and its list still has numbers.
     */
    public boolean isPending(ScheduledCampaign campaign) {
        return service.getStorage().getLong(IN_PROGRESS) == campaign.getId() && listSize(sDb) > 0;
    }

    /**
     * Takes a number off the working list, e.g. when it opts out. While the list is being built
     * the removal waits for the next tick.
     */
    public void removeFromDB(String phone) {
        removeFromList(sDb, phone);
    }

    @Override
    protected void dispatchTimerEvent()
    {
        if (!sDb.isOpen()) {
            sDb.initialize();
        }

        if (removedList.size() > 0) {
            processRemovedList(sDb);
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

        if (currentMessage == null || reloadFollowup) {
            loadDueCampaign();
        }

        if (currentMessage == null) {
            stopProcessing();
            Interval(IDLE_INTERVAL);
            return;
        }

        if (!processing) {
            processing = true;
            service.updateNotificationText("Processing Scheduled Messages..");
        }
        Interval(getRate());

        if (sendCheck && failedCheck()) {
            String phone = failedMessages.getFirst(0);
            String message = failedMessages.getSecond(0);
            failedMessages.remove(0);
            failedSent.add(phone);
            send(phone, message, true);
            return;
        }

        String phone = nextNumber(sDb);
        if (phone == null) {
            if (sendCheck && failedMessages.size() > 0) {
                finishFailed(true);
                return;
            }
            completeCampaign();
            return;
        }

        send(phone, currentMessage.getMessage(), false);
    }

    private void stopProcessing() {
        if (processing) {
            processing = false;
            service.updateNotificationText("");
        }
    }

    /**
     * Loads the active, not completed campaign whose send time came first. A campaign other than
     * the one the list belongs to gets a new list, and so does one the screens chose to start over.
     */
    private void loadDueCampaign() {
        boolean startOver = reloadFollowup && !continueMessage;
        reloadFollowup = false;

        ScheduledCampaign due = null;
        long now = System.currentTimeMillis();
        for (ScheduledCampaign campaign : SchedUtil.getInstance().getScheduledCampaigns(getMainDb())) {
            if (campaign.isActive() && !campaign.isCompleted() && campaign.getSendTime() <= now
                    && (due == null || campaign.getSendTime() < due.getSendTime())) {
                due = campaign;
            }
        }

        if (due != null && (startOver || service.getStorage().getLong(IN_PROGRESS) != due.getId())) {
            buildList(due);
        }
        currentMessage = due;
    }

    private void buildList(ScheduledCampaign campaign) {
        PhoneList list = new PhoneList();
        if (campaign.getSendGroupId() == -2) {
            list.add(campaign.getContactNumber());
        } else {
            Query query = new Query().select("Phone_Number").from("Contacts").where("C_Groups")
                    .like(DBUtil.addQuotes(campaign.getSendGroupId()));
            SqlDb db = getMainDb();
            synchronized (db.getLock()) {
                Cursor cursor = query.executeQuery(db);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            list.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        }

        sDb.delete("Contacts", null, null);
        sDb.startBatch();
        for (String phone : list) {
            ContentValues values = new ContentValues(1);
            values.put("Phone_Number", phone);
            sDb.insert("Contacts", values);
        }
        sDb.endBatch();
        service.getStorage().StoreLong(IN_PROGRESS, campaign.getId());
    }

    private void completeCampaign() {
        ScheduledCampaign campaign = SchedUtil.getInstance().getScheduledCampaign(getMainDb(), currentMessage.getId());
        if (campaign != null) {
            campaign.setCompleted(true);
            campaign.setActive(false);
            campaign.update(getMainDb());
            service.sendLabelText("Scheduled message \"" + campaign.getName() + "\" completed.");
        }
        service.getStorage().StoreLong(IN_PROGRESS, 0);
        currentMessage = null;
        stopProcessing();
        Interval(IDLE_INTERVAL);
    }

    private void send(final String phone, final String message, boolean retry) {
        if (service.isInRemovedDatabase(phone)) {
            service.sendLabelText("Scheduled message not sent to " + phone + ". The number has opted out.");
            return;
        }

        final ScheduledCampaign campaign = currentMessage;
        if (sendCheck && !retry) {
            addToSentQueue(campaign.getId(), phone);
        }

        SendResult result = service.sendText(phone, message, campaign.getName(), SMSUtil.TYPE_SCHEDULED_MESSAGE, 0L, new ExtMessageSendResult() {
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
                service.sendLabelText("Scheduled message sent to " + phone + ".");
                if (!retry) {
                    countSent(campaign, phone);
                }
                break;
            case DEBUG:
                service.sendLabelText("Scheduled message NOT sent to " + phone + " (Debug).");
                if (!retry) {
                    countSent(campaign, phone);
                }
                break;
            case OVER_LIMIT:
                // The number goes back on the list and the campaign stops until it is continued.
                service.sendLimitReached();
                service.sendLabelText("Text Limit reached. Scheduled message stopped.");
                SMSUtil.getInstance().markSMSFailed(getService(), phone, message);
                removeFromSent(phone);
                ContentValues values = new ContentValues(1);
                values.put("Phone_Number", phone);
                sDb.insert("Contacts", values);
                currentMessage = null;
                stopProcessing();
                Enabled(false);
                break;
            default:
                service.sendLabelText("Scheduled message failed to send to " + phone + " (Error Occurred).");
                SMSUtil.getInstance().markSMSFailed(getService(), phone, message);
                removeFromSent(phone);
                break;
        }
    }

    private void countSent(ScheduledCampaign campaign, String phone) {
        SchedUtil.getInstance().increaseSentCount(getMainDb(), campaign.getId());
        Contact contact = ContactUtil.getInstance().getContact(getMainDb(), phone);
        if (contact != null) {
            contact.addScheduledMsg(campaign.getId());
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
                queueFailedText(number, message, "Scheduled message");
            }
        };
    }

    @Override
    public int getType() {
        // Constant, because BaseHandler's constructor reads it before this class is set up.
        return SMSUtil.TYPE_SCHEDULED_MESSAGE;
    }

}
