/*
 * Receives Firebase Cloud Messaging messages and, on each one, records the simple class name and
 * makes this instance the one getActiveForm returns. It keeps a Handler on the main looper for
 * post, a lock-guarded set of lifecycle listeners, and a binding to a service whose binder is a
 * BTService.BTBinder. BindToService starts the binding and, off the main thread, waits on the
 * ServiceConnection until onServiceConnected stores the service; that callback then, if the
 * service has an update handler, sets the current-user flag and dispatches a timer event.
 */
package com.belvivan.framework;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.handlers.UpdateHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FCMService extends FirebaseMessagingService {
	/**
	 * Static, so it holds the last instance that received a message and keeps it reachable.
	 */
	private static FCMService activeForm;

	private static final int SWITCH_FORM_REQUEST_CODE = 1;
	private static int nextRequestCode = SWITCH_FORM_REQUEST_CODE + 1;

	private static final String LOG_TAG = "Form";
	private final Handler androidUIHandler;
	private final Object cycleLock = new Object();
	private final Set<IActivityLifeCycleListener> lifeCycleListeners = new HashSet<IActivityLifeCycleListener>();

	private String formName;
	private boolean stopOnUnBind;
	private boolean showing; 
	private Class<?> boundServiceClass;
	protected Service boundService;
	public CoreService mService;

	public FCMService() {
		this.androidUIHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Log.e("firebase test", "From: " + remoteMessage.getFrom());


		String fullName = this.getClass().getName();
		// Keeps the part after the last dot, so com.example.MyService gives MyService; a name
		// without a dot is kept whole, since lastIndexOf returns -1.
		formName = fullName.substring(fullName.lastIndexOf('.') + 1);

		activeForm = this;

	Map<String,String> data = remoteMessage.getData();
	List<String> values = new ArrayList<>(data.values());
	if (values.size() >= 2) {
		String firstValue = values.get(0);
		String secondValue = values.get(1);
	}

	}


	public void StopServiceOnUnbind(boolean stopOnUnBind) {
		this.stopOnUnBind = stopOnUnBind;
	}

	protected String getFormName() {
		return formName;
	}

	public Handler getHandler() {
		return androidUIHandler;
	}

	public void post(Runnable run) {
		androidUIHandler.post(run);
	}

	public void registerLifeCycleListener(IActivityLifeCycleListener ...newListeners) {
		if (newListeners != null) {
			// Adds under cycleLock; the HashSet drops a listener that is already present, so
			// registering one twice keeps a single entry.
			synchronized (cycleLock) {
				for (IActivityLifeCycleListener newListener : newListeners) {
					lifeCycleListeners.add(newListener);
				}
			}
		} else {
			Log.e("LifeCycle Registration", "No listeners were given!");
		}
	}


	public void UnBindService() {
		// Does nothing unless a bind succeeded and onServiceConnected has already stored the
		// service.
		if (mBound == true && boundService != null) {
			try {
				getApplicationContext().unbindService(formServiceConnection);
				boundService = null;
				mBound = false;
				if (stopOnUnBind) {
					stopService(new Intent(this, boundServiceClass));
				}
			} catch (IllegalArgumentException ex) {
				// No need in printing error message or stacktrace
				Log.d(LOG_TAG, "Service not registered. Service must have already been unbound, or it shutdown before trying to unbind.");
			}
		}
	}
	
	public static FCMService getActiveForm() {
		return activeForm;
	}
	
	public boolean isShowing() {
		return showing;
	}

	public boolean BindToService(Class<?> theServiceClass) {
		boundServiceClass = theServiceClass;
		// boundService and mService are set in onServiceConnected, on the main thread. Firebase
		// delivers messages on another thread, which waits here until the service is connected.
		mBound = this.getApplicationContext().bindService(new Intent(this, boundServiceClass), formServiceConnection, Context.BIND_AUTO_CREATE);
		// Locks the same object that onServiceConnected locks with synchronized(this), since this
		// inside the anonymous class is formServiceConnection, so its notifyAll wakes this wait.
		synchronized (formServiceConnection) {
			try {
				// The condition is rechecked after every wake-up. A failed bind (mBound false)
				// skips the wait, and the main thread never waits because the connection callback
				// needs that thread to run.
				while (mBound && boundService == null && Looper.myLooper() != Looper.getMainLooper()) {
					formServiceConnection.wait();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns mBound, which can then be true while
				// boundService is still null.
				Thread.currentThread().interrupt();
			}
		}
		return mBound;
	}

	private boolean mBound;

	private ServiceConnection formServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			boundService = null;
			mBound = false;

			if (stopOnUnBind) {
				Intent intent = new Intent(FCMService.this, boundServiceClass);
				stopService(intent);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a BTService.BTBinder and the service it returns a CoreService, or
			// these casts throw ClassCastException.
			BTService.BTBinder binder = (BTService.BTBinder) service;
			synchronized (this) {
				boundService = binder.getService();
				mService = (CoreService)boundService;
				notifyAll();
			}
			if (mService.getUpdateHandler() != null) {
				try {
					UpdateHandler.setCurrentUser(mService.getStorage().getBoolean("IsCurrentUser", false));
					mService.getUpdateHandler().dispatchTimerEvent();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}; 

}
