/*
 * Gets a Google Cloud Messaging registration ID and reports it through the RegistrationReceived
 * callback. The ID is cached in private preferences together with the app's version code, and a
 * cached ID counts only while that version matches. On construction, a valid cached ID is reported
 * at once as already existing; otherwise registration runs on an AsyncTask with one retry, and the
 * new ID is reported and then stored. Success callbacks are posted to the main looper, while
 * failure is reported from onPostExecute.
 */
package com.belvivan.belvivan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.belvivan.util.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMRegistration
{

    public interface RegistrationReceived
    {
        void failedRegistration(String err);

        void gotRegistration(String regid, boolean alreadyExists);
    }

    static final String TAG = "GCMRegistration";

    public static final String PROPERTY_REG_ID = "registration_id";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private Context context;

    private GoogleCloudMessaging gcm;

    private String regid;

    private RegistrationReceived listener;

    public GCMRegistration(Context ctx, RegistrationReceived regRecd)
    {
        context = ctx;
        listener = regRecd;

        // Without Play services, gotRegistration is called right away with an empty ID and true,
        // instead of being posted like the cached case.
        if (Util.isGooglePlayServicesAvailable(context))
        {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            // An empty string from getRegistrationId means either that no ID is stored or that it
            // belongs to an older app version.
            if (regid.equals(""))
                registerInBackground();
            else
            {
                // post a message to simulate reg received...
                if (listener != null)
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        public void run()
                        {
                            listener.gotRegistration(regid, true);
                        }
                    });
            }
        } else
        {
            if (listener != null)
                listener.gotRegistration("", true);
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns the cached ID only when the stored version code equals the current one, so an app
     * update forces registration again.
     */
    private String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals(""))
        {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE as the default makes a missing version never match a real version
        // code.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Same lookup as getRegistrationId, available to callers that hold no instance.
     */
    public static String getRegId(Context context)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals(""))
        {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context context)
    {
        // All GCM state is kept in a private preferences file named after this class.
        return context.getSharedPreferences(GCMRegistration.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Any message containing "Error" is passed to failedRegistration; success is reported from
     * sendRegistrationIdToBackend instead.
     */
    private void registerInBackground()
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String msg = "";
                try
                {
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Assigning regid here lets the posted success callback read the new ID.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    sendRegistrationIdToBackend();
                    storeRegistrationId(context, regid);
                } catch (IOException ex)
                {
                    try
                    {
                        // After an IOException, the code waits 250 ms and tries once more with a
                        // fresh instance.
                        Thread.sleep(250);
                        gcm = GoogleCloudMessaging.getInstance(context);
                        regid = gcm.register(SENDER_ID);
                        msg = "Device registered, registration ID=" + regid;
                        Log.e("gcm", "Device registered");
                        sendRegistrationIdToBackend();
                        storeRegistrationId(context, regid);
                    } catch (InterruptedException e)
                    {
                    } catch (IOException e)
                    {
                        Log.e("TelraRa",
                                "Failed connecting to Google Cloud Messaging:" + e.getLocalizedMessage());
                        msg = "Error connecting to GCM service";
                    }
                } catch (SecurityException se)
                {
                    Log.e("TelraRa",
                            "Failed connecting to Google Cloud Messaging SecurityException:" + se.getLocalizedMessage());
                    msg = "Error starting GCM service. Received a Security Exception!";
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String res)
            {
                if (res.contains("Error"))
                {
                    if (listener != null)
                    {
                        listener.failedRegistration(res);
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Posts gotRegistration with false, marking the ID as newly obtained rather than cached.
     */
    private void sendRegistrationIdToBackend()
    {
        // post a message to simulate reg received...
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    listener.gotRegistration(regid, false);
                }
            });
    }

    /**
     * Saves the ID with the current version code so that getRegistrationId can tell when it goes
     * stale; commit writes it before returning.
     */
    private void storeRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * context must be an Activity because of the casts. Returns true only when Play services are
     * available; otherwise it shows the resolution dialog if the error can be resolved by the
     * user, and returns false in both cases.
     */
    @SuppressWarnings("deprecation")
    private boolean checkPlayServices()
    {
        int resultCode;
        // Above API 19 GoogleApiAvailability is used; older versions use the deprecated
        // GooglePlayServicesUtil calls.
        if (Build.VERSION.SDK_INT > 19)
        {
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            resultCode = instance.isGooglePlayServicesAvailable((Activity) context);
            if (resultCode != ConnectionResult.SUCCESS)
            {
                if (instance.isUserResolvableError(resultCode))
                {
                    instance.getErrorDialog((Activity) context, resultCode,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else
                {
                    return false;
                }
                return false;
            }
            return true;
        } else
        {
            resultCode = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable((Activity) context);
            if (resultCode != ConnectionResult.SUCCESS)
            {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else
                {
                    return false;
                }
                return false;
            }
            return true;
        }

    }
}
