/*
 * Handles Firebase push messages by handing them to CoreService. Each message is bound to
 * CoreService and its data map is converted to a JSONObject. The payload then goes to the
 * CoreService method for the first listed key it contains. A payload with none of the listed keys
 * goes to fcmEvent. Finally, if a service reference is held, checkValues runs.
 */
package com.belvivan.belvivan.fcm;

import android.util.Log;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.FCMService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FCMService {


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
   @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e("onMessageReceived", remoteMessage.toString() + " ");
        // BindToService asks for a binding to CoreService. checkService then copies boundService
        // into mService, but only if no reference is held yet.
        BindToService(CoreService.class);
        checkService();
        try
        {

            // The keys are tested in a fixed order, so a payload holding several known keys
            // reaches only the first match. A payload with "Blast" and "pw_sync", for example,
            // goes only to FCMBlastEvent.
            JSONObject json = new JSONObject(remoteMessage.getData());
            Log.e("json", json.toString() + " ");

            if (json.has("single_msg_send"))
                mService.WebManagerFCMEvent(json);
            else if (json.has("Blast")){
                mService.FCMBlastEvent(json.getString("Blast"));

            }else if (json.has("add_free_bonus_texts"))
                mService.FCMBonusTextEvent(json.getString("add_free_bonus_texts"));
            else if (json.has("Contact Sync"))
                mService.FCMContactSycnEvent(json.toString());
            else if (json.has("stats_sync"))
                mService.FCMStateSycn(json.getString("stats_sync"));
            else if (json.has("GCMSyncType"))
                mService.FCMCntactSycn(json.getString("GCMSyncType"));
            else if (json.has("SubscriptionLevel"))
            {
                JSONObject object =null;
                // The SubscriptionLevel value is a UTF-8-encoded string holding nested JSON. It is
                // decoded and parsed before it is passed on as an object.
                String sl = Util.decodeUTF8(json.getString("SubscriptionLevel"));
                object = new JSONObject(sl);
                mService.updateSubscriptionLevel(object);
            }
            else if (json.has("twilio_receive"))
            {
                JSONObject object =null;
                // The twilio_receive value is unwrapped the same way as SubscriptionLevel:
                // decoded, then parsed into a nested JSONObject.
                String sl = Util.decodeUTF8(json.getString("twilio_receive"));
                object = new JSONObject(sl);
                mService.TwilioReceive(object);

            } else if (json.has("web_reply_sync"))
                mService.GcmSycnReply(json.toString());

            else if (json.has("min_incoming_voice"))

                mService.GcmMinIincomngVoice(json);

            else if (json.has("pw_sync"))
                mService.GcmPWSycn(json);

            else if (json.has("Reply Group Sync"))
                mService.GcmReplyGroupSycn(json);

            else if (json.has("web_sync_followups"))
                mService.GcmSycnFOLLOWUPS(json);

            else if (json.has("broadcast_message"))
                mService.GcmBroadcastMSG(json);

            else if (json.has("add_bonus_texts")){
                mService.FCMPaidBonus(json.getString("add_bonus_texts"));
            }
            else if(json.has("inactive")){
                Log.e("DeactivateAccout call", "inactive ");
                mService.DeactivateAccout(json.getString("inactive"));

            }

            else if(json.has("virtualnumber")){
                Log.e("updatevirtual", json.toString()+" ");
                mService.GcmUpdateVirtual(json);

            }
            else {
                // Only this fallback branch checks mService. When it is null, the unmatched
                // payload is not passed on, and only a fresh bind is attempted.
                if(mService!=null)
                mService.fcmEvent(json);
                else{
                    try {
                        BindToService(CoreService.class);
                        mService = (CoreService) boundService;

                    }
                    catch (Exception e) {
                        Log.e("mservice" ,e.toString()+" ");
                    }
                }
            }

            // After any branch runs, a bind is retried if no reference is held. checkValues runs
            // only when a CoreService reference is now available.
            if (mService == null) {

                try {
                    BindToService(CoreService.class);
                    mService = (CoreService) boundService;

                }
                catch (Exception e) {
                    Log.e("mservice" ,e.toString()+" ");
                }
            }
            if (mService != null) {
                mService.checkValues();
            }} catch (Exception e) {
            e.printStackTrace();

        }



    }



    /**
     * Reuses an existing mService and fills it from boundService only when it is unset, so
     * repeated calls do not replace a held reference.
     */
    private void checkService() {
        if (mService == null) {
            mService = (CoreService) boundService;
        }
    }


}
