package com.belvivan.framework;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.belvivan.R;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

/**
 * A BTService is an implementation of the Android service which passes its
 * life cycle on to registered listeners.
 * 
 */
public abstract class BTService extends Service {

	/**
	 * The same id is used on every call, so a later setToForeGround replaces the notification
	 * instead of adding one.
	 */
	private static final int FOREGROUND_ID = 61;
	
	/** Required logging tag */
	private static final String LOG_TAG = "FormService";

	/** The level of stickyness of the service. Default is not sticky. */
	private int stickyVal = START_NOT_STICKY;
	/** Whether the service is currently running */
	public boolean isRunning= false;
	/** The simple class name of the service */
	private String formServiceName;
	private boolean useThread;
	/** A handler on the main looper */
	private final Handler serviceHandler = new Handler(Looper.getMainLooper());
	/** A list of listeners for the services life cycle */
	private final Set<IServiceLifeCycleListener> lifeCycleListeners = new HashSet<IServiceLifeCycleListener>();

	private final IBinder mBinder = new BTBinder();

	/**
	 * Create a new BTService.
	 */
	public BTService() {
		super();
	}

	/**
	 * called when service starts
	 */
	public abstract void create();

	/**
	 * called on alarm fire
	 */
	public abstract void onAlarm(int alarmCode, String alarmTag);
	
	public Handler getHandler() {
		// Unlike serviceHandler, this handler is bound to the calling thread's looper, and
		// creating it on a thread without a looper throws.
		return new Handler();
	}

	/**
	 * Runs an operation on the main thread
	 */
	public void post(Runnable r) {
		serviceHandler.post(r);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		String tempName=this.getClass().getName();
		
		// Keeps the text after the last dot, so "a.b.MyService" gives "MyService"; a name without
		// a dot is kept whole because lastIndexOf returns -1.
		formServiceName = tempName.substring(tempName.lastIndexOf(".")+1);
		this.isRunning= true;
		// isRunning is set before create() so subclass setup already sees the service as running.
		this.create();
		
	}

	/**
	 * Passes the start command to the listeners and fires onAlarm when the
	 * intent carries an alarm.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Listeners are told of the start before onAlarm runs.
		for (final IServiceLifeCycleListener listener:lifeCycleListeners){
			listener.onStartCommand(intent, flags, startId);
		}
		// The intent is null when the system restarts a START_STICKY service, so it is checked
		// before reading extras. A missing AlarmTag arrives as null.
		if (intent!=null&&intent.hasExtra("Alarm")){
			this.onAlarm(intent.getIntExtra("Alarm", 0), intent.getStringExtra("AlarmTag"));
		}
		// The system reads this value on every start, so a setStickyVal call takes effect from the
		// next start.
		return stickyVal;
	}

	/**
	 * Sets the level of stickyness.
	 */
	public void setStickyVal(final int val) {
		this.stickyVal = val;
	}

	/**
	 * Registers listeners that will be called
	 * 
	 * @param listener
	 */
	public void registerLifeCycleListener(final IServiceLifeCycleListener listener) {
		// Being a set, registering the same listener twice still gives one call per event.
		lifeCycleListeners.add(listener);
	}

	/**
	 * Will pass a message to any listening forms.
	 * 
	 * @param message
	 *            The message to pass.
	 */
	public void SendMessageToForm(final String message) {
		final Intent i = new Intent(BTServiceReceiver.BT_SVC_MSG);
		i.putExtra(BTServiceReceiver.BT_SVC_MSG, message);
		// Every registered BTServiceReceiver for this action gets the message, not only one form.
		this.sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// If a listener registers another listener during this loop, the exception ends the
			// loop and the remaining listeners get no onDestroy.
			for (final IServiceLifeCycleListener listener:lifeCycleListeners){
				listener.onDestroy();
			}
		}
		catch (ConcurrentModificationException e){
			e.printStackTrace();
		}
		
		this.isRunning= false;
	}

	/**
	 * BTBinder class to make the sevice attachable to a meaningful object.
	 * Clients that bind to the service get the service itself from it.
	 *
	 */
	public class BTBinder extends Binder {
		public BTService getService() {
			// The service object itself is handed out, so this works only for clients in the same
			// process.
			return (BTService) BTService.this;
		}
	}	

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(final Intent arg0) {

		return mBinder;
	}

	/**
	 * Stops the given service.
	 * 
	 * @param toBeClobbered
	 *            The service to stop.
	 */
	public static void destroyService(final BTService toBeClobbered) {
		toBeClobbered.stopSelf();
	}

	/**
	 * Will transition the service to the state of a foreground process. The
	 * notification has to have a PendingIntent, so we generate one that opens
	 * the given activity.
	 * 
	 * @param iconResource
	 *            The app icon, only used by a notification that is not shown
	 * @param appName
	 *            The title of the notification
	 * @param messageText
	 *            The ticker text, only used by a notification that is not shown
	 * @param messageTitle
	 *            A message to show on the notification
	 * @param launchActivity
	 *            The activity opened from the notification
	 */
	public void setToForeGround(final int iconResource, final String appName,
			final String messageText, final String messageTitle, final Class<?> launchActivity) {
		final Notification notification = new Notification(iconResource,
				messageText, System.currentTimeMillis());
		// Request code 0 with flags 0 returns the existing PendingIntent when one already matches
		// this activity intent.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, launchActivity), 0);
		Notification not2 = new Notification.Builder(this).setContentIntent(contentIntent).setSmallIcon(R.drawable.default_notification_icon)
				 .setContentTitle(appName).setContentText(messageTitle).build();
		this.startForeground(FOREGROUND_ID, not2);
	}

	
	/**
	 * Returns this service as its context.
	 * @return The service
	 */
	public Service $context() {
		return this;
	}
}
