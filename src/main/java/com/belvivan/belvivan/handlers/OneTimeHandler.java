package com.belvivan.belvivan.handlers;

import android.content.ContentValues;
import android.content.Intent;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.receivers.SentReceiver;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.ExtMessageSendResult;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.StorageConstants;
import com.belvivan.belvivan.util.Util;

import java.util.HashSet;
import java.util.List;

/**
 * The one time blast. CoreService sets it up (OneTimeText, setOneTimeGroups, setOneTimeAreaCode,
 * SetOneTimeList, which fills the one time list, then InitiateBlast), and this timer sends the
 * one time text to one number of the list per tick, so its interval, a SEND_RATES value, is the
 * pace. A number leaves the list when it is picked. The blast dialogs (Messaging, SendMessages)
 * follow it through onetime_update broadcasts. When the list is used up the timer stops and the
 * one time data is cleared.
 */
public class OneTimeHandler extends BaseHandler
{

    /**
     * Tag of the AlarmScheduler alarm that starts a blast set for later.
     */
    public static final String ONE_TIME_ALARM = "OneTimeBlastAlarm";

    private static final String UPDATE_ACTION = "com.melvevo.telrara.action.onetime_update";

    /**
     * The extra key the blast dialogs and BaseForm read the result text from.
     */
    private static final String STATUS = "Please wait while the one time list is loaded. \n\nStatus: ";

    /**
     * The one time list, table Contacts with Phone_Number only.
     */
    private SqlDb oDb;

    public OneTimeHandler(CoreService service)
    {
        super(service);
        setupDB();
        removedList = new HashSet<String>();
        this.setHandlerType("One Time");
        Interval(service.getStorage().getInt(StorageConstants.ONE_TIME_INTERVAL, SBTConstants.SEND_RATES[3]));
    }

    private void setupDB() {
        oDb = SQLFactory.getInstance().getOneTimeDb(getService());
    }

    @Override
    public void clearDB() {
        DBUtil.deleteDBFile(oDb);
        setupDB();
    }

    @Override
    public void closeDB() {
        oDb.closeDb();
    }

    /**
     * Sets the pace, in ms between sends, and keeps it for the next start.
     */
    public void setRate(int rate) {
        Interval(rate);
        service.getStorage().StoreInt(StorageConstants.ONE_TIME_INTERVAL, rate);
    }

    /**
     * Adds numbers to the one time list, in one batch.
     */
    public void addToList(List<String> numbers) {
        oDb.startBatch();
        for (String number : numbers) {
            ContentValues values = new ContentValues(1);
            values.put("Phone_Number", number);
            oDb.insert("Contacts", values);
        }
        oDb.endBatch();
    }

    /**
     * The numbers still to be sent to.
     */
    public int getListSize() {
        return listSize(oDb);
    }

    /**
     * Takes a number off the one time list, e.g. when it opts out.
     */
    public void removeFromDB(String phone) {
        removeFromList(oDb, phone);
    }

    @Override
    protected void dispatchTimerEvent()
    {
        if (!oDb.isOpen()) {
            oDb.initialize();
        }

        if (removedList.size() > 0) {
            processRemovedList(oDb);
        }

        // Outside texting hours the blast waits, ticking at its pace.
        if (!canSend()) {
            if (!sleeping) {
                sleeping = true;
                sendUpdate("updateonetimedialogtext", "Outside of texting hours. The one time blast will go on when texting hours begin.");
            }
            return;
        }
        sleeping = false;

        // Every 11th tick, or every tick once the list is used up, retries a failed text.
        if (sendCheck && failedCheck()) {
            String phone = failedMessages.getFirst(0);
            String message = failedMessages.getSecond(0);
            failedMessages.remove(0);
            failedSent.add(phone);
            send(phone, message, true);
            return;
        }

        String phone = nextNumber(oDb);
        if (phone == null) {
            if (sendCheck && failedMessages.size() > 0) {
                finishFailed(true);
                return;
            }
            finishBlast();
            return;
        }

        send(phone, service.OneTimeText(), false);
    }

    private void send(final String phone, final String message, boolean retry) {
        // A number that opted out since the list was made is skipped.
        if (service.isInRemovedDatabase(phone)) {
            service.sendLabelText("One Time text not sent to " + phone + ". The number has opted out.");
            return;
        }

        String groups = service.getOneTimeGroups();
        // All texts of one blast (same groups and text) share one one-time thread.
        long threadId = SMSUtil.getOrCreateOneTimeThreadId(service, System.currentTimeMillis(), groups, message);
        if (sendCheck && !retry) {
            addToSentQueue(threadId, phone);
        }

        SendResult result = service.sendText(phone, message, groups, SMSUtil.TYPE_ONE_TIME, threadId, new ExtMessageSendResult() {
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
                service.sendLabelText("One Time text sent to " + phone + ".");
                // With sendCheck on, the sent receipt counts it.
                if (!sendCheck) {
                    countSent(phone);
                }
                break;
            case DEBUG:
                service.sendLabelText("One Time text NOT sent to " + phone + " (Debug).");
                confirmSent(phone);
                break;
            case EXTENSION:
                service.sendLabelText("One Time text sent to " + phone + " through an extension app.");
                confirmSent(phone);
                break;
            case OVER_LIMIT:
                // The number goes back on the list, so the blast can go on once texts are
                // available again.
                service.sendLimitReached();
                SMSUtil.getInstance().markSMSFailed(getService(), phone, message);
                removeFromSent(phone);
                ContentValues values = new ContentValues(1);
                values.put("Phone_Number", phone);
                oDb.insert("Contacts", values);
                stopBlast("Text Limit reached. The one time blast has been paused.");
                break;
            default:
                service.sendLabelText("One Time text failed to send to " + phone + " (Error Occurred).");
                SMSUtil.getInstance().markSMSFailed(getService(), phone, message);
                removeFromSent(phone);
                break;
        }
    }

    private void confirmSent(String phone) {
        removeFromSent(phone);
        removeFromFailed(phone);
        countSent(phone);
    }

    private void countSent(String phone) {
        service.increaseOneTimeCount();
        Intent update = new Intent(UPDATE_ACTION);
        update.putExtra("onetimeTotalTextsToBlast", service.getOneTimeTotalCount());
        update.putExtra("onetimeSentThisBlast", service.getOneTimeSendCount());
        update.putExtra("currentOneTimeNumberSendTo", phone);
        service.sendBroadcast(update);
    }

    private void sendUpdate(String key, String text) {
        Intent update = new Intent(UPDATE_ACTION);
        update.putExtra(key, text);
        service.sendBroadcast(update);
    }

    /**
     * Pauses the blast and keeps what is left of the list.
     */
    private void stopBlast(String status) {
        Enabled(false);
        service.updateNotificationText("");
        Intent stop = new Intent("OneTimeCampaignStop");
        stop.putExtra(STATUS, status);
        service.sendBroadcast(stop);
    }

    private void finishBlast() {
        Enabled(false);
        service.updateNotificationText("");
        // Without a one time text no blast was running.
        if (Util.isEmpty(service.OneTimeText())) {
            return;
        }
        String status = "One time blast finished. " + service.getOneTimeSendCount() + " of "
                + service.getOneTimeTotalCount() + " texts sent.";
        service.clearOneTimeList();
        Intent done = new Intent(UPDATE_ACTION);
        done.putExtra("OneTimeFinished", true);
        done.putExtra(STATUS, status);
        service.sendBroadcast(done);
    }

    @Override
    public SentReceiver createSentReceiver() {
        return new SentReceiver() {
            @Override
            public void msgSent(String number, String message) {
                String phone = Util.stripOne(Util.stripNumber(number));
                if (inSentQueue(phone) || failedSent.contains(phone)) {
                    confirmSent(phone);
                }
            }

            @Override
            public void msgFailed(String number, String message) {
                queueFailedText(number, message, "One Time text");
            }
        };
    }

    @Override
    public int getType() {
        // Constant, because BaseHandler's constructor reads it before this class is set up.
        return SMSUtil.TYPE_ONE_TIME;
    }

}
