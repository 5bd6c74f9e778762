/*
 * Sends Google Analytics events and screen views through one lazily created shared instance.
 * Callers set an Activity context first; each send then builds a fresh Tracker from that stored
 * context and sends a single hit.
 */
package com.belvivan;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Easy class to track GA actions for the developer.
 */
public class EasyTracker {
    private static final String PROPERTY_ID = "UA-XXXXXXXX-XX";
    private static EasyTracker tracker;
    private Activity context;

    public static EasyTracker getTracker() {
        return getInstance();
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards; getTracker
     * simply delegates here.
     */
    public static EasyTracker getInstance() {
        if (tracker == null)
            tracker = new EasyTracker();
        return tracker;
    }

    /**
     * The argument is cast, so it must really be an Activity; any other Context throws
     * ClassCastException.
     */
    public void setContext(Context context) {
        this.context = (Activity) context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    /**
     * Makes a new Tracker on every call from the last context set, with library logging at level
     * 0.
     */
    synchronized Tracker getGoogleTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        analytics.getLogger().setLogLevel(0);
        Tracker tracker = analytics.newTracker(PROPERTY_ID);
        tracker.enableAdvertisingIdCollection(true);
        return tracker;
    }

    public void sendEvent(String category, String action, String label, long value) {
        Tracker tracker = getGoogleTracker();
        // The label doubles as the screen name for this hit.
        tracker.setScreenName(label);
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }

    public void sendView(String label) {
        Tracker tracker = getGoogleTracker();
        tracker.setScreenName(label);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void activityStart(Activity context) {
        GoogleAnalytics.getInstance(context).reportActivityStart(context);
    }
}
