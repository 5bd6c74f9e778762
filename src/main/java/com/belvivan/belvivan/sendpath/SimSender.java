/*
 * Sends SMS through the device's SmsManager, using the default manager when none was set. send
 * adjusts the address, splits the text with the manager, and either sends the parts with no
 * receipts or first posts each part to the outbox through the Texter and attaches a sent-receipt
 * broadcast to each part. simpleSend sends one text as given, with no receipts.
 */
package com.belvivan.belvivan.sendpath;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.sms.Texter;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.BTRandom;

import java.util.ArrayList;

public class SimSender implements Sender {

    /**
     * Filled with SmsManager.getDefault() on first use when setManager was never called.
     */
    private SmsManager manager;

    public SmsManager getManager() {
        return manager;
    }

    public void setManager(SmsManager manager) {
        this.manager = manager;
    }

    @Override
    public void send(CoreService mService, Texter texter, String phonenumber, String message, boolean addOne, boolean addPlus, String threadName, int type, long otThreadId) {
        if (manager == null) {
            manager = SmsManager.getDefault();
        }
        String address = phonenumber;
        if (addOne) {
            address = Util.ensureStartsWith1(phonenumber, true);
        }
        if (addPlus) {
            address = Util.addPlus(address);
        }
        long mID = 0;
        ArrayList<String> messageParts = manager.divideMessage(message);
        int messageParts2 = messageParts.size();
        // One reference string shared by every part's receipt intent within this call.
        String sRefID = BTRandom.RndString(12, null);
        ArrayList<PendingIntent> pendingIntentArrayList = new ArrayList<>();
        // With no service, or with the inbox hidden, parts go out with no outbox rows and no sent
        // intents.
        if (mService == null || mService.isDontShowInbox()) {
            manager.sendMultipartTextMessage(address, null, messageParts,
                    null, null);
        } else {
            Intent intent;
            // One outbox row and one receipt intent per part, each carrying index i and the part
            // count; for example, a text split into 3 parts gives intents with indices 0, 1 and 2.
            if (messageParts2 > 1) {
                for (int i = 0; i < messageParts2; i++) {
                    long[] ids = texter.postToOutBox(address, messageParts.get(i), threadName, type, otThreadId);
                    long mMessageRowID = ids[0];
                    intent = texter.getSentReceiptIntent(address, messageParts.get(i), message, sRefID, messageParts2, i, mMessageRowID);
                    // A random request code makes a clash unlikely; equal codes with matching
                    // intents would make Android return one shared PendingIntent for several
                    // parts.
                    int sent = BTRandom.RndInt(0, 49499);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mService, sent, intent, 0);
                    pendingIntentArrayList.add(pendingIntent);
                }
            } else {
                // Single part: the whole message is posted once and its receipt gets index 0.
                long[] ids = texter.postToOutBox(address, message, threadName, type, otThreadId);
                mID = ids[0];
                intent = texter.getSentReceiptIntent(address, message, message, sRefID, messageParts2, 0, mID);
                int sent = BTRandom.RndInt(0, 49499);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mService, sent, intent, 0);
                pendingIntentArrayList.add(pendingIntent);
            }
            manager.sendMultipartTextMessage(address, null, messageParts, pendingIntentArrayList,
                    null);
        }
        // Adds parts minus one, so 3 parts add 2 and a single part adds nothing; this also runs
        // after the no-receipt branch.
        if (messageParts2 > 1 && mService != null) {
            mService.adjustSimSentCounts(messageParts2 - 1);
        }
    }

    @Override
    public void simpleSend(CoreService mService, String mAddress, String message) {
        // Sends the text without dividing it; a null address or text sends nothing.
        if (manager == null) {
            manager = SmsManager.getDefault();
        }
        if (manager != null && mAddress != null && message != null) {
            manager.sendTextMessage(mAddress, null, message, null, null);
        }
    }

}
