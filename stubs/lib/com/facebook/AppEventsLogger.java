/*
 * Stand-in for the Facebook SDK's AppEventsLogger (an ads and analytics service, not rebuilt
 * here): it reports nothing to any server.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
    }
}
