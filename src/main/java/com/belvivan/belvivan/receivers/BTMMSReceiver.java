package com.belvivan.belvivan.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Inbox;

import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.DeliveryInd;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.ReadOrigInd;

/**
 * Parses a pushed MMS PDU from the "data" extra. It stores delivery reports, read reports and
 * download notifications in the MMS inbox, and ignores other types.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BTMMSReceiver extends BroadcastReceiver {

  public BTMMSReceiver(){}

  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent != null) {

      byte[] pushPdu = intent.getByteArrayExtra("data");
      // parse returns null for data it cannot read, and the PDU is then dropped.
      GenericPdu pdu = new PduParser(pushPdu).parse();

      if (pdu != null) {
        PduPersister pduPersister = PduPersister.getPduPersister(context);
        ContentResolver cResolver = context.getContentResolver();

        int type = pdu.getMessageType();
        // -1 means no matching sent message was found.
        long threadId = -1;

      switch (type) {
        case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
        case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND: {
        try {
          // Reports are stored only if they match a message this device sent.
          threadId = findThreadId(context, pdu, type);
          if (threadId == -1) {
            // The associated SendReq isn't found, therefore skip
            // processing this PDU.
              break;
            }

          // The report is persisted first and then given the sent message's thread id, so it joins
          // that conversation.
          Uri uri = pduPersister.persist(pdu, Inbox.CONTENT_URI, true, false, null);
          // Update thread ID for ReadOrigInd & DeliveryInd.
          ContentValues values = new ContentValues(1);
          values.put(Mms.THREAD_ID, threadId);
          SqliteWrapper.update(context, cResolver, uri, values, null, null);
          } catch (MmsException e) {
            break;
          } catch (RuntimeException e) {
            break;
          }
  
          break;
        } case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: {
          try {
            NotificationInd nInd = (NotificationInd) pdu;

            // When enabled, a content location ending in '=' gets the transaction id appended. For
            // example, "...?id=" with transaction id "42" becomes "...?id=42".
            if (MmsConfig.getTransIdEnabled()) {
              byte [] contentLocation = nInd.getContentLocation();
              if ('=' == contentLocation[contentLocation.length - 1]) {
                byte [] transactionId = nInd.getTransactionId();
                byte [] contentLocationWithId = new byte [contentLocation.length
                + transactionId.length];
                System.arraycopy(contentLocation, 0, contentLocationWithId,
                  0, contentLocation.length);
                System.arraycopy(transactionId, 0, contentLocationWithId,
                  contentLocation.length, transactionId.length);
                nInd.setContentLocation(contentLocationWithId);
              }
            }

            // Save the notification to the inbox.
            new String(nInd.getContentLocation());
            // Only the notification is stored; downloading the message body is not started here.
            pduPersister.persist(pdu, Inbox.CONTENT_URI, true,
            false, null);
          } catch (MmsException e) {
            break;
          } catch (RuntimeException e) {
            break;
          }

          break;
        }
      }
    }
  }
}

  /**
   * Returns the thread of the sent message whose Message-ID equals the report's, or -1.
   */
  private static long findThreadId(Context context, GenericPdu pdu, int type) {
    String messageId;
    if (type == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) {
      messageId = new String(((DeliveryInd) pdu).getMessageId());
    } else {
      messageId = new String(((ReadOrigInd) pdu).getMessageId());
    }

    StringBuilder sb = new StringBuilder('(');
    sb.append(Mms.MESSAGE_ID);
    sb.append('=');
    // sqlEscapeString quotes the id, so quotes inside it cannot break the selection.
    sb.append(DatabaseUtils.sqlEscapeString(messageId));
    sb.append(" AND ");
    sb.append(Mms.MESSAGE_TYPE);
    sb.append('=');
    sb.append(PduHeaders.MESSAGE_TYPE_SEND_REQ);

    Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
    Mms.CONTENT_URI, new String[] { Mms.THREAD_ID }, sb.toString(),
    null, null);
    if (cursor != null) {
         try {
         // Exactly one match is required. Zero or several matches give -1.
         if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
              return cursor.getLong(0);
              }
         } finally {
              cursor.close();
              }
    }

    return -1;
}

}
