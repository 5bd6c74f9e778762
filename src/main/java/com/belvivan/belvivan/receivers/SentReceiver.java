package com.belvivan.belvivan.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells a handler how the texts of the send path went out. Each handler makes one
 * (BaseHandler.createSentReceiver) and CoreService.registerSentReceiver keeps it under the
 * handler's type, for the sent receipts (SMSUtil.SENT_INTENT) whose PendingIntents SimSender
 * attaches with the extras of Texter.getSentReceiptIntent.
 *
 * A receipt does not say which handler sent the text, so every receiver hears every receipt and
 * a handler acts only on the numbers it sent. A text in several parts counts as sent once its
 * last part went out, and as failed for each part that did not.
 */
public abstract class SentReceiver extends BroadcastReceiver
{

    public abstract void msgSent(String number, String message);

    public abstract void msgFailed(String number, String message);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String number = intent.getStringExtra("number");
        // The whole text, not the part this receipt is for.
        String message = intent.getStringExtra("origMsg");

        if (getResultCode() == Activity.RESULT_OK) {
            if (intent.getIntExtra("current_part", 0) == intent.getIntExtra("total_parts", 1) - 1) {
                msgSent(number, message);
            }
        } else {
            msgFailed(number, message);
        }
    }
}
