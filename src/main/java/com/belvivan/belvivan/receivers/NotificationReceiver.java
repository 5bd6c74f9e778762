package com.belvivan.belvivan.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.belvivan.R;

/**
 * Posts notification id 1 for a message from the "IncomeNumber" extra and plays the user's chosen
 * sound for up to 10 seconds.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private Context context;
    private SharedPreferences sPrefs;
    private NotificationManager mNotificationManager = null;
    private Ringtone currentRingtone;
    private RingtoneManager ringtoneManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        String from = intent.getStringExtra("IncomeNumber");

        // Mode 0 is Context.MODE_PRIVATE.
        sPrefs = context.getSharedPreferences("AB_Prefs",0);
        createAndGenerateNotifcation(from);
    }

    private void createAndGenerateNotifcation(String from) {
        String ringtoneName = sPrefs.getString(context.getString(R.string.key_sound_path), "");
        boolean selectedVibration = sPrefs.getBoolean(context.getString(R.string.key_vibrate_active), false);

        Uri soundUri = Uri.parse(ringtoneName);
        String channelId = context.getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

     // On Android 8.0 and higher need to setup a channel
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating the channel again with the same id does not add a second channel.
            NotificationChannel mChannel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = "";
        long when = System.currentTimeMillis();

        new Notification(icon, tickerText, when);
        CharSequence contentTitle = "BT-App Incomming Message";
        CharSequence contentText = "From: " + from;
        Intent notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

        // Request code 0 with flags 0 reuses one PendingIntent for every notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelId)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSmallIcon(R.drawable.default_notification_icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(false)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent);
        // The notification id is fixed at 1, so each new message replaces the previous
        // notification.
        Notification mBuilder = builder.build();

        // after we have created the notification, we start playing the sound
        // selected by the user.


        if (selectedVibration)
            mBuilder.vibrate = new long[]{0, 100, 200, 300};

        //Send the notification.

        mNotificationManager.notify(1, mBuilder);

        ringtoneManager = new RingtoneManager(context);
        currentRingtone = RingtoneManager.getRingtone(context,
                soundUri);
        if (currentRingtone != null)
            currentRingtone.play();

        // We stop the ringtone after 10 seconds so that we do not bother the
        // user ... :)
        final Handler handler = new Handler();
        // After 10000 ms, a ringtone still playing is stopped and the notification removed. If it
        // already ended, the notification stays.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentRingtone != null && currentRingtone.isPlaying()) {
                    currentRingtone.stop();
                    mNotificationManager.cancel(1);
                }
            }
        }, 10000);

    }
}
