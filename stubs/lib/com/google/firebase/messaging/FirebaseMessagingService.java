/*
 * Stand-in for Firebase Cloud Messaging's service (firebase-messaging): no served version works
 * beside the support library, and Google's push servers can't be reached here. A push is
 * delivered when something on this device starts the app's messaging service with the action
 * com.google.firebase.MESSAGING_EVENT: the string extras become the message data, and the
 * extra "from" its sender. The message is handled on a thread of its own.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Map<String, String> data = new HashMap<String, String>();
            Bundle extras = intent.getExtras();
            if (extras != null)
                for (String key : extras.keySet())
                    if (!key.equals("from") && extras.get(key) != null)
                        data.put(key, String.valueOf(extras.get(key)));
            final RemoteMessage message = new RemoteMessage(intent.getStringExtra("from"), data);
            final int id = startId;
            // As Firebase does, the message is handled off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onMessageReceived(message);
                    stopSelf(id);
                }
            }).start();
            return START_NOT_STICKY;
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
