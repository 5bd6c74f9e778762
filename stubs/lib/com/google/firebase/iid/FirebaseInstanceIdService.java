/*
 * Stand-in for Firebase Instance ID's service (FirebaseInstanceIdService, in no served version).
 * Started as this class itself, it passes the token refresh on to the app's service that handles
 * com.google.firebase.INSTANCE_ID_EVENT; started as that subclass, it calls onTokenRefresh().
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (getClass() == FirebaseInstanceIdService.class) {
            Intent event = new Intent(ACTION_INSTANCE_ID_EVENT).setPackage(getPackageName());
            for (ResolveInfo info : getPackageManager().queryIntentServices(event, 0))
                startService(new Intent(event).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
        } else {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
