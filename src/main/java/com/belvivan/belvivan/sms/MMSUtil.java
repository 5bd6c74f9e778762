/*
 * Sends MMS messages through the klinker send_message library and keeps the phone's MMS APN data
 * cached in default SharedPreferences. Each send method copies the MMSC URL, proxy and port from
 * preferences into a new Settings. It then wraps the text, the optional subject and the optional
 * image in a Message and hands it to a new Transaction. The send path reads its own preference
 * keys, not the cached APN list. getAPNs returns the list cached as JSON under "apnlist", and when
 * that cache is empty it queries the current carrier rows and caches what it finds. checkForAPNs
 * builds on getAPNs and starts the library's default APN set-up when no entry is found.
 */
package com.belvivan.belvivan.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.belvivan.belvivan.util.Util;
import com.klinker.android.send_message.ApnUtils;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMSUtil {
    /**
     * Created lazily by getInstance on first use; the class has no other fields, so all callers
     * share this one object.
     */
    private static MMSUtil mUtil = null;

    private MMSUtil() {

    }

    public static MMSUtil getInstance() {
        if (mUtil == null) {
            mUtil = new MMSUtil();
        }
        return mUtil;
    }

    /**
     * This calls getAPNs(context) and if that list is empty, it initialises the default APNs.
     */
    public void checkForAPNs(Context context, ApnUtils.OnApnFinishedListener listener) {
        // Goes through getAPNs, so a non-empty cached list is used first, and an empty cache
        // triggers the carrier query, which caches any rows it finds.
        List<APN> list = getInstance().getAPNs(context);
        // Only when neither the cache nor the query yields an entry is the listener handed to
        // ApnUtils.initDefaultApns; otherwise this method never passes it on.
        if (list.size() < 1) {
            ApnUtils.initDefaultApns(context, listener);
        }
    }

    /**
     * Writes into the given Settings and returns that same object; a missing preference key
     * becomes an empty string, not null.
     */
    private static Settings getSettings(SharedPreferences sharedPreferences, Settings settings) {

        settings.setMmsc(sharedPreferences.getString("mmsc_url", ""));
        settings.setProxy(sharedPreferences.getString("mms_proxy", ""));
        settings.setPort(sharedPreferences.getString("mms_port", ""));

        return settings;
    }

    /**
     * Settings are rebuilt from preferences on every call, so changed MMSC, proxy or port values
     * take effect on the next send; the message goes to the Transaction with 0L as the second
     * argument.
     */
    public void sendImageMMS(Context context, Bitmap bitmap, String address, String message) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Settings settings = MMSUtil.getSettings(pref, new Settings());
        Transaction transaction = new Transaction(context, settings);
        Message wContent = new Message(message, address);
        wContent.setImage(bitmap);
        transaction.sendNewMessage(wContent, 0L);
    }


    /**
     * Same as the four-argument image send, except that the subject is set on the Message before
     * it is sent.
     */
    public void sendImageMMS(Context context, Bitmap bitmap, String address, String message, String subject) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Settings settings = MMSUtil.getSettings(pref, new Settings());
        Transaction transaction = new Transaction(context, settings);
        Message wContent = new Message(message, address);
        wContent.setSubject(subject);
        wContent.setImage(bitmap);
        transaction.sendNewMessage(wContent, 0L);

    }

    /**
     * Text-only variant: no image is attached, so the Message carries just the text and the
     * address.
     */
    public void sendTextMMS(Context context, String address,  String message) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Settings settings = MMSUtil.getSettings(pref, new Settings());
        Transaction transaction = new Transaction(context, settings);
        Message wContent = new Message(message, address);
        transaction.sendNewMessage(wContent, 0L);
    }

    /**
     * Text-only variant with the subject set on the Message before sending.
     */
    public void sendTextMMS(Context context, String address,  String message, String subject) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Settings settings = MMSUtil.getSettings(pref, new Settings());
        Transaction transaction = new Transaction(context, settings);
        Message wContent = new Message(message, address);
        wContent.setSubject(subject);
        transaction.sendNewMessage(wContent, 0L);
    }

    /**
     * Returns the current APN's on the phone. First it checks in SharedPreferences to see if there was already a query
     * done on the phone. If there is a cached query there, it will be returned.
     * <p/>
     * If not, it runs a query to load the APN's from the database.
     * <p/>
     * After loading the list, it will be cached and is immediately returned.
     *
     * @param context the application context
     * @return the list of APN's for the phone
     */
    public List<APN> getAPNs(Context context) {
        // A non-empty cached list is returned as is, and the content provider is not queried.
        List<APN> list = getAPNList(context);

        if (list.size() < 1) {
            // Any exception from the query or the row reads is swallowed, and the rows added
            // before it are still returned. They are not cached, because storing happens only
            // after the loop completes.
            try {
                ContentResolver resolver = context.getContentResolver();
                Cursor c = resolver.query(Uri.withAppendedPath(Uri.parse("content://telephony/carriers"), "current"),
                        null, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            String mmsc = c.getString(c.getColumnIndex("mmsc"));
                            String mmsProxy = c.getString(c.getColumnIndex("mmsproxy"));
                            String port = c.getString(c.getColumnIndex("mmsport"));

                            APN a = new APN();
                            a.MMSCenterUrl = mmsc;

                            // A port that Util.isEmpty reports as empty is replaced by "80"; for
                            // example, a row with mmsport "" is listed with port "80".
                            if (!Util.isEmpty(port)) {
                                a.MMSPort = port;
                            } else {
                                a.MMSPort = "80";
                            }

                            a.MMSProxy = mmsProxy;

                            list.add(a);
                        } while (c.moveToNext());
                    }

                    c.close();

                    // Caching happens only when the provider returned a cursor. storeAPNList also
                    // skips an empty list, so a query with no rows is repeated on the next call.
                    storeAPNList(context, list);
                }
            } catch (Exception e) {
            }
        }

        return list;
    }

    /**
     * Rebuilds the list from the JSON array under "apnlist". With no stored value, or text that
     * does not parse as a JSON array, the result is an empty list.
     */
    private ArrayList<APN> getAPNList(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<APN> apns = new ArrayList<APN>();
        String object = sharedPreferences.getString("apnlist", null);
        JSONArray jsonArray;
        if (object != null) {
            try {
                jsonArray = new JSONArray(object);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = null;
                    try {
                        // An entry that lacks the mmsc, proxy or port key throws JSONException and
                        // is skipped, so the rest of the array is still read.
                        item = jsonArray.optJSONObject(i);
                        APN apn = new APN();
                        apn.MMSCenterUrl = readNullable(item, "mmsc");
                        apn.MMSProxy = readNullable(item, "proxy");
                        apn.MMSPort = item.getString("port");
                        apns.add(apn);

                    } catch (JSONException e) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return apns;
    }

    /**
     * Turns a stored JSON null back into a Java null, matching how storeAPNList writes null
     * fields; any other value comes back as a string, and a missing key throws JSONException.
     */
    private static String readNullable(JSONObject item, String key) throws JSONException {
        return item.get(key) == JSONObject.NULL ? null : item.getString(key);
    }

    /**
     * Serialises the list as a JSON array of objects with the keys mmsc, proxy and port and
     * commits it synchronously; a null or empty list leaves the stored value unchanged.
     */
    private void storeAPNList(Context c, List<APN> list) {

        if (list != null && list.size() > 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

            JSONArray savedApns = new JSONArray();
            JSONObject object;
            for (int i = 0; i < list.size(); i++) {
                object = new JSONObject();
                try {
                    // A null URL or proxy is written as JSONObject.NULL so the key stays present
                    // and readNullable restores it as null.
                    object.put("mmsc", list.get(i).MMSCenterUrl == null ? JSONObject.NULL : list.get(i).MMSCenterUrl);
                    object.put("proxy", list.get(i).MMSProxy == null ? JSONObject.NULL : list.get(i).MMSProxy);
                    object.put("port", list.get(i).MMSPort);
                } catch (JSONException e) {

                }
                savedApns.put(object);
            }
            if (!list.isEmpty()) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("apnlist", savedApns.toString());
                edit.commit();
            }
        }
    }

}
