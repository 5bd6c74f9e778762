package com.belvivan.belvivan.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.LicenseService;
import com.belvivan.belvivan.compat.KitKatCompat;
import com.belvivan.belvivan.sms.SMS;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.util.Util;
import com.helper.PermissionHelperMethods;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming SMS broadcasts. With the default setting on and no virtual number, messages go
 * to the core service or the app inbox. Otherwise they go to the system inbox only on KitKat or
 * later, with the app as default and a virtual number in use.
 */
public class BTSMSReceiver extends BroadcastReceiver
{
  private PermissionHelperMethods permissionHelperMethods = PermissionHelperMethods.getInstance();

  public BTSMSReceiver()
  {
  }

  public static final int IN_MSG_CODE = 171;

  /**
   * Read from prefs only once per process. A later change to the setting takes effect only if this
   * is reset to null.
   */
  public static Boolean ENABLED;
  /**
   * Re-read from prefs on every broadcast.
   */
  public static boolean usingVirtualNumber = false;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (ENABLED == null)
      ENABLED = getDefaultEnabled(context);
    // if not set as default, then do not read the SMS from BT...
    Prefs fs = new Prefs(context);
    usingVirtualNumber = fs.GetBoolean(context.getString(R.string.key_phone_opts_twilio), false);
    if (ENABLED && !usingVirtualNumber)
    {
      SmsMessage[] msgs = getMessagesFromIntent(intent);
      String msg = new String();
      Log.e("Texter", msg);

      for (int i = 0; i < msgs.length; i++)
      {
        // A long SMS arrives as several PDUs. Their bodies are joined in array order to rebuild
        // the text.
        msg += msgs[i].getMessageBody().toString();
      }

      // The sender comes from the first part. msgs must not be empty.
      SmsMessage sms = msgs[0];
      if (sms != null)
        MessageReceived(sms.getOriginatingAddress(), msg, context);
    }
     else {

    if (permissionHelperMethods.checkPermission(context, permissionHelperMethods.PERMISSIONS[0])) {

        TelephonyManager telMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {

          if (KitKatCompat.isKitKat()) {
            if (KitKatCompat.isDefault(context)) {
              // this is kitkat and we are default... if using virt. number drop it in
              //
              if (usingVirtualNumber) {

                SmsMessage[] msgs = getMessagesFromIntent(intent);
                String msg = new String();
                for (int i = 0; i < msgs.length; i++) {
                  msg += msgs[i].getMessageBody().toString();
                }

                SmsMessage sms = msgs[0];
                if (sms != null)
                  SMSUtil.postIncomingToDefaultInbox(context, sms.getOriginatingAddress(), msg);
                else {
                  Log.i("Texter", "Sms message suppposedly received but with no actual content.");
                }
              }
            }
          }
        }
    }else {
        Activity mainActivity = (Activity)context;
        permissionHelperMethods.requestPermission(mainActivity, permissionHelperMethods.PERMISSIONS[0], 0);
      }
    }
  }

  public static boolean getDefaultEnabled(Context context)
  {
    Prefs fs = new Prefs(context);

    boolean isDefaultSetting = fs.GetBoolean(context.getString(R.string.key_set_as_default), false);

    return isDefaultSetting;
  }

  public static void MessageReceived(String phonenumber, String msg, Context context)
  {
    String phone = Util.stripNumber(phonenumber);
      Log.e(" BT MessageReceived", phone + "  MessageReceived");
    // A "deactivate" text in any letter case from a registered number only stores a value to
    // TinyDB. It is neither shown nor forwarded.
    if (LicenseService.isRegNumber(phone) && msg.toLowerCase(SBTConstants.CURRENT_LOCALE).equals("Deactivate".toLowerCase(SBTConstants.CURRENT_LOCALE)))
    {
      new TinyDB(context).StoreValueToSD("asbtactf.act",
              "OV834GJ723Jsakh834ndfF934DSJHF384df");
      return;
    }
    else
    {
      // A running main service gets the message. Otherwise it is stored in the app inbox with a
      // notification.
      if (Util.isMainServiceRunning(context))
      {
        sendMessageToService(phone, msg, context);
      }
      else
      {// Store the message in the BT Inbox
        postToInbox(context, phone, msg);
      }
    }
  }

  private static void postToInbox(Context c, String phone, String msg)
  {
    SqlDb db = SQLFactory.getInstance().getSMSDb(c);
    SMS sms = SMSUtil.getInstance().postToBTInboxThread(c, db, phone, msg);
    Prefs prefs = new Prefs(c);
    SMSUtil.getInstance().showMsgReceivedNotification(c, sms, prefs);
  }

  private static void sendMessageToService(String phone, String message, Context c)
  {
    Intent i = new Intent(c, CoreService.class);
    JSONObject params = new JSONObject();
    try
    {
      params.put("number", phone);
      params.put("message", message);

      // CoreService reads the number and message from this JSON string in the "Incoming_SMS"
      // extra.
      i.putExtra("Incoming_SMS", params.toString());
      c.startService(i);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Builds one SmsMessage per PDU in the "pdus" extra, in the same order. A missing extra throws
   * NullPointerException.
   */
  public static SmsMessage[] getMessagesFromIntent(Intent intent)
  {
    SmsMessage retMsgs[] = null;
    Bundle bdl = intent.getExtras();
    Object pdus[] = (Object[]) bdl.getSerializable("pdus");
    byte[][] objText = new byte[pdus.length][]; // each index contains a pdu
    for (int j = 0; j < pdus.length; j++)
    {
      objText[j] = (byte[]) pdus[j];
    }
    // each index in the array corresponds to a pdu containing
    // a text message fragment
    byte[][] byteMsgFragments = new byte[objText.length][];
    retMsgs = new SmsMessage[objText.length];
    for (int k = 0; k < objText.length; k++)
    {
      byteMsgFragments[k] = objText[k];
      retMsgs[k] = SmsMessage.createFromPdu(byteMsgFragments[k]);
    }
    return retMsgs;
  }

}
