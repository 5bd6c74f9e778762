/*
 * Sends SMS through the Twilio REST API on a one-time background thread. send fills a missing
 * account SID and auth token from SharedPreferences, then from Prefs, and adjusts the address. It
 * then posts each split part as its own request, updating that part's outbox state and refreshing
 * the service as it goes. Last, it sums the part prices and turns the total into extra sent
 * counts. simpleSend posts one message using the fields as they stand. Values that send loads into
 * the credential fields stay set for later calls, including simpleSend.
 */
package com.belvivan.belvivan.sendpath;

import android.content.SharedPreferences;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.Texter;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.BTRandom;
import com.belvivan.framework.ThreadTimer;
import com.twilio.sdk.TwilioRestClient;
import com.twilio.sdk.TwilioRestException;
import com.twilio.sdk.TwilioRestResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TwilioSender implements Sender {

    /**
     * Used as From on every request and never loaded from preferences here, so it must be set
     * through its setter.
     */
    String twilioVirtualPhone;
    /**
     * Goes into both the client and the request path; send fills it when empty and keeps the
     * loaded value.
     */
    String twilioSID;
    String twilioAuth;

    public void setTwilioVirtualPhone(String twilioVirtualPhone) {
        this.twilioVirtualPhone = twilioVirtualPhone;
    }

    public void setTwilioAuth(String twilioAuth) {
        this.twilioAuth = twilioAuth;
    }

    public void setTwilioSID(String twilioSID) {
        this.twilioSID = twilioSID;
    }

    @Override
    public void send(final CoreService mService, final Texter texter, final String phonenumber, final String message, final boolean addOne, final boolean addPlus, final String threadName, final int type, final long otThreadId) {
        // The caller returns at once; outcomes are reported only through the service and the
        // outbox marks.
        ThreadTimer.runOneTimeThread(new Runnable() {
            public void run() {
                double mMessagePrice;
                List<Double> priceList = new ArrayList<Double>();
                int i = 0;
                // Each part in this list becomes its own POST request.
                final ArrayList<String> messageParts = Util.splitSMSMessage(false, message);
                int messageParts_size = messageParts.size();
                // Lookup order: AB_Prefs under the resource key, then Prefs under prefsTwilioSID;
                // if both are empty, a label is shown and the send stops. With a null service this
                // is skipped, and the SID goes to the client as it is.
                if (mService != null && (twilioSID == null || twilioSID.length() == 0)) {
                    try {
                        SharedPreferences setPref = mService.getSharedPreferences("AB_Prefs", 0);
                        twilioSID = setPref.getString(mService.getString(R.string.key_phone_opts_twilio_sid), "");
                        if (twilioSID == null || twilioSID.length() == 0) {
                            Prefs prefs = new Prefs(mService);
                            twilioSID = prefs.GetString("prefsTwilioSID", "");
                        }
                        if (twilioSID == null || twilioSID.length() == 0) {
                            mService.sendLabelText("Failed to send message because missing AUTH 1 info.");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Same lookup for the auth token, with its own keys and failure label.
                if (mService != null && (twilioAuth == null || twilioAuth.length() == 0)) {
                    try {
                        SharedPreferences setPref = mService.getSharedPreferences("AB_Prefs", 0);
                        twilioAuth = setPref.getString(mService.getString(R.string.key_phone_opts_twilio_auth), "");
                        if (twilioAuth == null || twilioAuth.length() == 0) {
                            Prefs prefs = new Prefs(mService);
                            twilioAuth = prefs.GetString("prefsTwilioAuth", "");
                        }
                        if (twilioAuth == null || twilioAuth.length() == 0) {
                            mService.sendLabelText("Failed to send message because missing AUTH 2 info.");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Built once and reused for every part.
                TwilioRestClient client = new TwilioRestClient(twilioSID, twilioAuth, null);
                // addPlus is applied to the result of ensureStartsWith1.
                String address = addOne ? Util.ensureStartsWith1(phonenumber, true) : phonenumber;
                if (addPlus) {
                    address = Util.addPlus(address);
                }
                BTRandom.RndString(12, null);
                for (i = 0; i < messageParts_size; i++) {
                    try {
                        // The outbox row is posted before the request, so the part is listed even
                        // if its request then fails.
                        if (mService != null && !mService.isDontShowInbox()) {
                            texter.postToOutBox(address, messageParts.get(i), threadName, type, otThreadId);
                        }
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("To", address);
                        params.put("From", twilioVirtualPhone);
                        params.put("Body", messageParts.get(i));
                        // The request carries To, From and Body for this part only.
                        TwilioRestResponse response = client.request("/2010-04-01/Accounts/" + twilioSID + "/SMS/Messages.json", "POST", params);
                        if (response != null && !response.isError()) {
                            try {
                                JSONObject jobj = new JSONObject(response.getResponseText());
                                String status = jobj.optString("status", "");
                                // Any of these four statuses counts as success; any other status,
                                // including a missing one, marks the part failed.
                                if ("sent".equalsIgnoreCase(status) || "queued".equalsIgnoreCase(status) || "sending".equalsIgnoreCase(status) || "delivered".equalsIgnoreCase(status)) {
                                    if (mService != null && !mService.isDontShowInbox()) {
                                        SMSUtil.getInstance().markSMSSent(mService, address, messageParts.get(i));
                                        mService.sendSMSRefresh(address);
                                    }
                                    // A missing or zero price falls back to the estimate from
                                    // getTwilioTextPrice; for example, parts returning 0.0075 and
                                    // no price add 0.0075 plus the estimate.
                                    double testPrice = jobj.optDouble("price", 0);
                                    // Without a price in the response, use the estimated text price
                                    if (testPrice == 0) {
                                        testPrice = Util.getTwilioTextPrice(mService, twilioVirtualPhone, address, "0");
                                        priceList.add(testPrice);
                                    } else {
                                        priceList.add(jobj.optDouble("price", 0));
                                    }
                                } else if (mService != null && !mService.isDontShowInbox()) {
                                    SMSUtil.getInstance().markSMSFailed(mService, address, messageParts.get(i));
                                    mService.sendSMSRefresh(address);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (mService != null) {
                            if (!mService.isDontShowInbox()) {
                                SMSUtil.getInstance().markSMSFailed(mService, address, messageParts.get(i));
                                mService.sendSMSRefresh(address);
                                mService.sendLabelText("Failed to send message to " + address);
                            }
                        }
                        // A 300 ms pause between parts and none after the last one.
                        if (i < (messageParts_size - 1)) {
                            try {
                                Thread.sleep(300);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (TwilioRestException e) {
                        e.printStackTrace();
                        if (mService != null && !mService.isDontShowInbox()) {
                            SMSUtil.getInstance().markSMSFailed(mService, address, messageParts.get(i));
                            mService.sendSMSRefresh(address);
                        }
                    }
                }
                // Only parts with an accepted status added a price to the list.
                mMessagePrice = 0;
                for (double testPrice : priceList) {
                    mMessagePrice += testPrice;
                }
                if (mService != null) {
                    int badgeCount;
                    // haveCredits is true when the stored SubscriptionLevel contains Credits, and
                    // it shapes how the price is converted.
                    boolean haveCredits = mService.getStorage().getString("SubscriptionLevel", "").contains("Credits");
                    badgeCount = Util.convertPriceToText(mService, mMessagePrice, haveCredits);
                    // Only the count beyond one is added; for example, a result of 3 adds 2, while
                    // 0 or 1 adds nothing.
                    if (badgeCount > 1) {
                        mService.adjustSentCounts(badgeCount - 1);
                    }
                }
            }
        });
    }

    @Override
    public void simpleSend(final CoreService mService, final String mAddress, final String message) {
        // Runs with no preference lookup, so the credentials must already be set by setters or an
        // earlier send.
        ThreadTimer.runOneTimeThread(new Runnable() {
            public void run() {
                double mMessagePrice = 0;
                TwilioRestClient client = new TwilioRestClient(twilioSID, twilioAuth, null);
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("To", mAddress);
                    params.put("From", twilioVirtualPhone);
                    params.put("Body", message);
                    TwilioRestResponse response = client.request("/2010-04-01/Accounts/" + twilioSID + "/SMS/Messages.json", "POST", params);
                    if (response != null && !response.isError()) {
                        try {
                            JSONObject jobj = new JSONObject(response.getResponseText());
                            jobj.optString("status", "");
                            // The price stays 0 when it is absent, when the body cannot be read or
                            // when the request fails.
                            if (jobj.has("price")) {
                                mMessagePrice = jobj.optDouble("price", 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (TwilioRestException e) {
                    e.printStackTrace();
                }
                if (mService != null) {
                    boolean haveCredits = mService.getStorage().getString("SubscriptionLevel", "").contains("Credits");
                    int badgeCount = Util.convertPriceToText(mService, mMessagePrice, haveCredits);
                    // Unlike send, the whole converted count is added, not the count minus one,
                    // and it is added even when the request failed.
                    mService.adjustSentCounts(badgeCount);
                }
            }
        });
    }
}
