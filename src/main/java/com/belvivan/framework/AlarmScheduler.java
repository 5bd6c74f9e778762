package com.belvivan.framework;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * One-shot alarms identified by a tag. When an alarm goes off, the service it was added for is
 * started with the extras "Alarm" (the alarm's code) and "AlarmTag" (its tag), which BTService
 * passes on to onAlarm. An alarm counts as registered until it goes off or is cancelled.
 */
public class AlarmScheduler {

	/** Holds the service class of each pending tag, so a tag alone can find its alarm again. */
	private static final String PREFS = "AlarmScheduler";

	private final Context context;
	private final AlarmManager alarmManager;
	private final SharedPreferences prefs;

	public AlarmScheduler(Context context) {
		this.context = context;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Sets the alarm for time (epoch ms), replacing one with the same tag. wakeUp wakes the
	 * device for it; otherwise it goes off when the device next wakes.
	 */
	public void addAlarm(String tag, long time, Class<? extends BTService> service, boolean wakeUp) {
		prefs.edit().putString(tag, service.getName()).commit();
		Intent intent = getIntent(tag, service.getName());
		intent.putExtra("Alarm", tag.hashCode());
		intent.putExtra("AlarmTag", tag);
		PendingIntent pending = PendingIntent.getService(context, tag.hashCode(), intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(wakeUp ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, time, pending);
	}

	public boolean isAlarmRegistered(String tag) {
		return getPendingIntent(tag) != null;
	}

	public void cancelAlarm(String tag) {
		PendingIntent pending = getPendingIntent(tag);
		if (pending != null) {
			alarmManager.cancel(pending);
			pending.cancel();
		}
		prefs.edit().remove(tag).commit();
	}

	/**
	 * The pending alarm of the tag, or null. A one-shot PendingIntent is gone once it has fired.
	 */
	private PendingIntent getPendingIntent(String tag) {
		String service = prefs.getString(tag, null);
		if (service == null) {
			return null;
		}
		return PendingIntent.getService(context, tag.hashCode(), getIntent(tag, service),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE);
	}

	/**
	 * The tag is the action, so alarms with different tags never match each other.
	 */
	private Intent getIntent(String tag, String service) {
		Intent intent = new Intent(tag);
		intent.setClassName(context, service);
		return intent;
	}
}
