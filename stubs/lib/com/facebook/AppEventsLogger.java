/*
 * Stand-in for the Facebook SDK's AppEventsLogger (an ads and analytics service, not rebuilt
 * here): it notes which app ids were activated and reports nothing to any server.
 */
package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class AppEventsLogger {
    private static final Set<String> activatedAppIds = new HashSet<String>();

    public static void activateApp(Context context, String applicationId) {
        synchronized (activatedAppIds) {
            activatedAppIds.add(applicationId);
        }
    }
}
