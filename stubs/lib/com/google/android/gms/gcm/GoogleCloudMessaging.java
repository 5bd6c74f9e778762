/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves and which
 * needs Google's push servers. It hands out a registration id made on this device, so that the
 * app's registration code runs; no message ever arrives through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("MISSING_SENDER");
        if (registrationId == null)
            registrationId = UUID.randomUUID().toString();
        return registrationId;
    }
}
