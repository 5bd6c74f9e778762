/*
 * Base activity for the app's screens: onCreate records the simple class name, makes this the
 * static active form, reads rotate and alarm extras and the screen density, then runs preUILoad,
 * $define and Initialize in that order. A subclass must override $define to build its UI, because
 * the base version throws. Initialize keeps re-posting a check on the main looper until the
 * content layout has a nonzero size, then records screen sizes and notifies listeners and
 * screenInitialized. Each lifecycle callback forwards to the listeners in lifeCycleListeners under
 * cycleLock. BindToService and formServiceConnection bind a service, which must be a CoreService,
 * and report through serviceBound and serviceUnBound.
 */
package com.belvivan.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.handlers.UpdateHandler;
import com.belvivan.belvivan.util.ViewUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

/**
 * Base Activity for the pages of the App. It dispatches lifecycle
 * events to registered listeners, tracks screen dimensions and
 * can bind to a BTService.
 */
public abstract class BTForm extends AppCompatActivity 
{
	
	/**
	 * Intent extra keys read in onCreate: ALARM_EVENT carries the alarm id as an int, ALARM_TAG a
	 * string, and ALARM_WAKE an int array of window flags.
	 */
	public static final String ALARM_EVENT = "Alarm";
	public static final String ALARM_TAG = "AlarmTag";
	public static final String ALARM_WAKE = "WakeAlarm";
	
	private static final boolean APPEND_TITLES = false;
	/**
	 * RotateActivity puts this extra on the outgoing intent, and the receiving form's onCreate
	 * sees it and sets rotateIn so the spin-in plays.
	 */
	public static final String ACTIVITY_ROTATE = "Activity_Rotate";

	private static final String ARGUMENT_NAME = "BT_START";
	private static final String LOG_TAG = "Form";
	
	private static final int SWITCH_FORM_REQUEST_CODE = 1;
	/**
	 * Starts at 2 so generated codes never equal SWITCH_FORM_REQUEST_CODE. It is static, so all
	 * forms draw from one counter.
	 */
	private static  int nextRequestCode = 2;
	private static BTForm activeForm;	// the currently running Activity
	
	// duration after which another toast can be displayed in nanoseconds
	private static long minimumToastWait = 1000000000L * 10;
	
	
	/**
	 * True from the end of onStart until onStop.
	 */
	private boolean showing;
	private int backgroundColor;
	private String backgroundImagePath = "";
	private Drawable backgroundDrawable;
	private String formName;
	private boolean alarm;
	private String alarmTag;
	private int alarmId;
	
	protected Service boundService;
	/**
	 * availWidth and availHeight hold the content layout size, and scrnWidth and scrnHeight the
	 * display size. All four stay zero until setScrnVars runs from the Initialize check.
	 */
	protected int availWidth;
	protected int availHeight;
	public int scrnWidth;
	public int scrnHeight;
	
	private boolean rotateIn;
	private boolean resetAlpha;
	/**
	 * Holds the return value of bindService and is cleared on disconnect. UnBindService only
	 * unbinds while it is true.
	 */
	private boolean mBound;
	private boolean screenInitialized;
	public CoreService mService;
	// time at which a toast was last shown.
	private long lastToastTime = System.nanoTime() - minimumToastWait;
	private PowerManager.WakeLock wakeLock;
	private Class<?> boundServiceClass;
	private ViewGroup xmlLayout;
	public double density;
	
	/**
	 * When true, onStart registers a receiver for "BT_Service_Message" broadcasts that forwards
	 * each message to receivedMsgFromBTService.
	 */
	private boolean setSvcListener;
	private BTServiceReceiver svcMsgListener;
	private IntentFilter svcFilter;
	private boolean useWakelock;
	private boolean openGl;
	private View glView;
	
	/**
	 * Bound to the main looper, so posted runnables, including the layout checks, run on the UI
	 * thread.
	 */
	private final Handler androidUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guards lifeCycleListeners: registration and every dispatch synchronize on it.
	 */
	private final Object cycleLock = new Object();
	/**
	 * A set, so registering the same listener twice keeps one entry. Dispatch order is not
	 * defined.
	 */
	private final Set<IActivityLifeCycleListener> lifeCycleListeners = new HashSet<IActivityLifeCycleListener>();
	/**
	 * When true, onServiceDisconnected also stops the bound service.
	 */
	private boolean stopOnUnBind;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String fullName = this.getClass().getName();
		// Keeps the text after the last dot, e.g. "com.x.HomeForm" gives "HomeForm". With no dot,
		// lastIndexOf returns -1 and the whole name is kept.
		formName = fullName.substring(fullName.lastIndexOf('.') + 1);
		activeForm = this;
		Intent startingIntent = getIntent();
		if(startingIntent != null) {
			startingIntent.hasExtra(ARGUMENT_NAME);
		}
		if(startingIntent != null && startingIntent.hasExtra(ACTIVITY_ROTATE))
			rotateIn = true;
		
		if(startingIntent != null && startingIntent.hasExtra(ALARM_EVENT)) {
			alarm = true;
			alarmId = startingIntent.getIntExtra(ALARM_EVENT, 0);
			alarmTag = startingIntent.getStringExtra(ALARM_TAG);
			if(startingIntent.hasExtra(ALARM_WAKE)) {
				int[] wakeFlags = startingIntent.getIntArrayExtra(ALARM_WAKE);
				// Asks onResume to take a wake lock, then ORs the given flags together, e.g. {0x1,
				// 0x4} gives 0x5, and adds them to the window.
				LockScreen(true);
				int flags = 0;
				for(int i=0; i < wakeFlags.length; i++) {
					flags |= wakeFlags[i];
				}
				getWindow().addFlags(flags);
			}
		}
		
		// Set the scale for px to dp
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Pixels per dp, e.g. 2.0 means 1 dp is 2 px.
		this.density = metrics.density;
		
		// preUILoad runs before $define, and Initialize runs last so the layout set by $define
		// exists when the posted check first runs.
		preUILoad();
		$define();
		Initialize();
	}
	
	/**
	 * Empty hook that subclasses may override to run before $define.
	 */
	public void preUILoad() {}
	public void StopServiceOnUnbind(boolean stopServiceOnUnbind) {
		this.stopOnUnBind = stopServiceOnUnbind;
	}
	
	protected String getFormName() {
		return formName;
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forms marked as OpenGL through setOpenGL skip this dispatch entirely. Orientations other
		// than portrait and landscape are not dispatched either.
		if(!openGl) {
			final int newOrientation = newConfig.orientation;
			// If the orientation is portrait or landscape, check alignment
			// (if not we don't care)
			if((newOrientation == Configuration.ORIENTATION_LANDSCAPE) || (newOrientation == Configuration.ORIENTATION_PORTRAIT)) {
				androidUIHandler.post(new Runnable() {
					@Override
					public void run() {
						// Check to make sure xmlLayout and internal components have been properly laid out.
						boolean layoutSet = xmlLayout != null
								&& (newOrientation == Configuration.ORIENTATION_LANDSCAPE 
										? xmlLayout.getWidth() >= xmlLayout.getHeight() 
										: xmlLayout.getHeight() >= xmlLayout.getWidth());
						
						if(layoutSet) {
							synchronized(cycleLock) {
								// Iterates the live set under the lock, unlike onActivityResult,
								// which iterates a copy.
								for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
									cycleListener.onConfigurationChanged(newConfig);
								}
							}
						}   else {
							// Post again
							androidUIHandler.post(this);
							return;
						}
					}
				});
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatch runs over a copy of the set, so a listener added during dispatch does not get
		// this result. The lock is reentrant, so a listener registering on the same
		// thread gets in.
		synchronized(cycleLock) {
			// Run this in a try-catch because during the onActivityResult some elements may 
			// be added or removed to this list structure triggering a ConcurrentModificationException
			try {
				for(IActivityLifeCycleListener cycleListener : new HashSet<IActivityLifeCycleListener>(lifeCycleListeners)) {
					cycleListener.onActivityResult(requestCode, resultCode, data);
				}
			} catch(ConcurrentModificationException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runnables posted here or through post() run on the main thread.
	 */
	public Handler getHandler() { return androidUIHandler; }
	/**
	 * Called by the receiver that onStart registers when setSvcListener is set.
	 */
	public abstract void receivedMsgFromBTService(String message);
	
	public void post(Runnable runnable) {
		androidUIHandler.post(runnable);
	}
	
	/**
	 * Adds every given listener under cycleLock. A null array only logs an error.
	 */
	public void registerLifeCycleListener(IActivityLifeCycleListener... listeners) {
		if(listeners != null) {
			synchronized(cycleLock) {
				for(IActivityLifeCycleListener listener : listeners) {
					lifeCycleListeners.add(listener);
				}
			}
		} else {
			Log.e("LifeCycle Registration", "No listeners were given!");
		}
	}
	
	/**
	 * Replaces the content of a container with the given fragment.
	 * 
	 * @param resourceId Id of the container to replace.
	 * @param fragment Fragment to show in the container.
	 */
	public void ReplaceBTFragment(int resourceId, BTFragment fragment) {
		// commit() schedules the transaction, so the fragment is not in place when this returns.
		getSupportFragmentManager().beginTransaction().replace(resourceId, fragment).commit();
	}
	
	private static int generateNewRequestCode() {
		// Returns the current value and then increments it: the first call gives 2, the next 3.
		return nextRequestCode++;
	}
	
	/**
	 * Fade Animation between activities.
	 */
	public void FadeToActivity(boolean reverse) {
		// Animation ids are looked up by name in the app's package. An id of 0 means no animation.
		// Call this right after startActivity or finish.
		int hold = this.getResources().getIdentifier("hold", "anim", this.getPackageName());
		if(reverse) {
			int fade = this.getResources().getIdentifier("fade2", "anim", this.getPackageName());
			this.overridePendingTransition(hold, fade);
			
		} else {
			int fade = this.getResources().getIdentifier("fade", "anim", this.getPackageName());
			this.overridePendingTransition(fade, hold);
		}
	}
	public void RotateActivity(final Intent intent) {
		// The pivot is the screen centre by integer division, e.g. a width of 1081 gives 540. It
		// is 0,0 if setScrnVars has not run yet.
		float x = scrnWidth/2;
		float y = scrnHeight/2;
		// The system transition is suppressed and the extra tells the next form to play RotateIn.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(ACTIVITY_ROTATE, true);
		AnimationSet set = new AnimationSet(true);

		set.setInterpolator(new AnticipateInterpolator());
		set.setDuration(1000);
		set.setFillAfter(true);
		// The next activity starts only when the one-second animation ends. setFillAfter keeps
		// this layout faded and shrunk until resetAlpha runs.
		set.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				startActivity(intent);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationStart(Animation arg0) {}
		});
		Animation rotate = new RotateAnimation(0, -360, x, y);
		rotate.setDuration(1000);
		Animation fade = new AlphaAnimation(1f, 0f);
		fade.setDuration(1000);
		Animation scale = new ScaleAnimation(1f, 0.2f, 1f, 0.2f, ScaleAnimation.RELATIVE_TO_SELF,0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(1000);
		set.addAnimation(fade);
		set.addAnimation(scale);
		set.addAnimation(rotate);
		// Reset the alpha when this activity resumes.
		resetAlpha = true;
		xmlLayout.startAnimation(set);
	}

	/**
	 * Mirror of the exit animation: it grows from 0.2 to 1, fades in and spins +360 degrees about
	 * the view's own centre.
	 */
	private void RotateIn() {
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new OvershootInterpolator());
		set.setDuration(1000);
		set.setFillAfter(true);
		Animation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		Animation fade = new AlphaAnimation(0f, 1f);
		fade.setDuration(1000);
		fade.setRepeatMode(Animation.RESTART);
		Animation scale = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, ScaleAnimation.RELATIVE_TO_SELF,0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(1000);
		set.addAnimation(fade);
		set.addAnimation(scale);
		set.addAnimation(rotate);
		xmlLayout.startAnimation(set);
		rotateIn = false;
	}
	/**
	 * A new zero-length alpha animation replaces the filled-after faded state that RotateActivity
	 * left on the layout.
	 */
	private void resetAlpha() {
		Animation alpha = new AlphaAnimation(0.0F, 1.0F);
		xmlLayout.startAnimation(alpha);
		resetAlpha = false;
	}
	/**
	 * Zoom to activity.
	 */
	public void ZoomToActivity(boolean reverse) {
		// Same name lookup as FadeToActivity. reverse picks the "2" variants of both the enter and
		// exit animations.
		int enterAnim = 0;
		int exitAnim = 0;
		if(reverse) {
			enterAnim = this.getResources().getIdentifier("zoom_enter2", "anim", this.getPackageName());
			exitAnim = this.getResources().getIdentifier("zoom_exit2", "anim", this.getPackageName());
		} else {
			enterAnim = this.getResources().getIdentifier("zoom_enter", "anim", this.getPackageName());
			exitAnim = this.getResources().getIdentifier("zoom_exit", "anim", this.getPackageName());
		}
		this.overridePendingTransition(enterAnim, exitAnim);
	}
	
	@Override
	protected void onResume() {
		// rotateIn is set only in onCreate and cleared by RotateIn, so the spin-in plays on the
		// first resume only. Both animations start before super.onResume().
		if(rotateIn)
			RotateIn();
		if(resetAlpha) 
			resetAlpha();
		super.onResume();
		if(useWakelock && (wakeLock == null || !wakeLock.isHeld())) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// A new FULL_WAKE_LOCK tagged with the form name is acquired on resume unless one is
			// still held. onStop releases it.
			wakeLock = pm.newWakeLock(android.os.PowerManager.FULL_WAKE_LOCK, formName);
			wakeLock.acquire();
		}
		
		// Reassigned on every resume, so returning to a form makes it the active form again.
		activeForm = this;
		
		synchronized(cycleLock) {
			for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
				cycleListener.onResume();
			}
		}
	}
	
	@Override
	public void onStart() {
		// Listeners are notified before the service receiver is registered. showing is set last.
		super.onStart();
		synchronized(cycleLock) {
			for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
				cycleListener.onStart();
			}
		}
		if(setSvcListener) {
			svcMsgListener = new BTServiceReceiver() {
				@Override
				public void messageReceived(String message) {
					receivedMsgFromBTService(message);
				}
			};
			svcFilter = new IntentFilter("BT_Service_Message");
			registerReceiver(svcMsgListener, svcFilter);
		}
		showing = true;
	}
	

	@Override
	public void onNewIntent(Intent intent) {
		synchronized(cycleLock) {
			for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
				// setIntent is not called, so getIntent() still returns the intent that started
				// the form.
				cycleListener.onNewIntent(intent);
			}
		}
	}
	/**
	 * Only stores the flag, which takes effect at the next onResume.
	 */
	public void LockScreen(boolean useWakeLock) {
		this.useWakelock = useWakeLock;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Releasing the wake lock here lets the screen turn off while the form is hidden.
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		synchronized(cycleLock) {
			for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
				cycleListener.onStop();
			}
		}
		if(setSvcListener || svcMsgListener != null) {
			unregisterReceiver(svcMsgListener);
			svcFilter = null;
			svcMsgListener = null;
		}
		
		showing = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		synchronized(cycleLock) {
			for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
				cycleListener.onPause();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		synchronized(cycleLock) {
			for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
				cycleListener.onDestroy();
			}
		}
		// Release the background drawable
		Drawable background = xmlLayout.getBackground();
		if(background != null) {
			xmlLayout.setBackgroundDrawable(null);
		}
		xmlLayout.removeAllViews();
		xmlLayout = null;
		UnBindService();
	}
	/**
	 * Unbinds through the application context, the same context BindToService binds through. An
	 * IllegalArgumentException from unbinding a connection that is not bound is only logged.
	 */
	public void UnBindService() {
		if(mBound) {
			try {
				getApplicationContext().unbindService(formServiceConnection);
			} catch(IllegalArgumentException e) {
				Log.d("Form", "Service not registered. Service must have already been unbound, or it shutdown before trying to unbind.");
			}
		}
	}
	/**
	 * Subclasses override this to build their UI, normally by calling setContentView.
	 */
	protected void $define() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * If you are using an OpenGL View component as your content view, you'll need
	 * to update the BTForm to let it know this.
	 */
	public void setOpenGL(boolean isOpenGL, View openGLView) {
		// When isOpenGL is true, onConfigurationChanged forwards nothing to listeners.
		this.openGl = isOpenGL;
		this.glView = openGLView;
	}
	
	public void Initialize() {
		// Each pass re-posts with no delay until the layout has a nonzero width and height.
		// screenInitialized is set before listeners get onInitialize and before
		// screenInitialized() runs.
		androidUIHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean succeeded = xmlLayout != null && xmlLayout.getWidth() != 0
						&& xmlLayout.getHeight() != 0;
				if(succeeded) {
					setScrnVars();
					screenInitialized = true;
					synchronized(cycleLock) {
						for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
							cycleListener.onInitialize();
						}
					}
					screenInitialized();
					
				} else {
					androidUIHandler.post(this);
				}
			}
		});
	}
	
	/**
	 * screenInitialized runs once the sizes are known, serviceBound after a connection, and
	 * serviceUnBound when the connection is lost.
	 */
	public abstract void screenInitialized();
	public abstract void serviceUnBound();
	public abstract void serviceBound();
	
	@SuppressLint("NewApi")
	public void setScrnVars() {
		Display display = getWindowManager().getDefaultDisplay();
		// From API 13, getSize is used, and older versions fall back to the deprecated getWidth
		// and getHeight. The avail values come from the laid-out content root, so they can be
		// smaller than the display size.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			scrnWidth = size.x;
			scrnHeight = size.y;
		} else {
			scrnWidth = display.getWidth();
			scrnHeight = display.getHeight();
		}
		availWidth = xmlLayout.getWidth();
		availHeight = xmlLayout.getHeight();
	}
	
	public View getView() {
		return xmlLayout;
	}
	
	@Override
	public void setContentView(int viewResourceId) {
		super.setContentView(viewResourceId);
		// The first child of the android.R.id.content frame is the root of the inflated layout,
		// which must be a ViewGroup. backgroundColor is only reset as a record, not painted.
		// requestLayout leads to the measuring that the Initialize check waits for.
		xmlLayout = (ViewGroup)((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);	
		backgroundColor = 0;
		xmlLayout.requestLayout();
	}
	
	/**
	 * Sets the content view, optionally inflating the layout manually first.
	 */
	public void setContentView(int viewResourceId, boolean inflate) {
		if(inflate) {
			LayoutInflater inflater = this.getLayoutInflater();
			// Inflating with a null parent drops the root's XML layout params before the view is
			// set as content.
			View inflatedView = inflater.inflate(viewResourceId, null);
			super.setContentView(inflatedView);
		} else {
			super.setContentView(viewResourceId);
		}
		xmlLayout = (ViewGroup)((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
		backgroundColor = 0;
		xmlLayout.requestLayout();
	}
	
	public int BackgroundColor() {
		return this.backgroundColor;
	}
	public void BackgroundColor(int colorCode) {
		// Stores the colour and paints it on the content root.
		backgroundColor = colorCode;
		xmlLayout.setBackgroundColor(backgroundColor);
	}
	public String BackgroundImage() {
		return backgroundImagePath;
	}
	public void BackgroundImage(String imagePath) {
		// A null path is stored as "". On an IOException the error is logged and a null drawable
		// is still passed on to the layout.
		backgroundImagePath = imagePath == null ? "" : imagePath;
		try {
			backgroundDrawable = MediaUtil.getDrawable(this, backgroundImagePath);
		} catch (IOException e) {
			Log.e("Form", "Unable to load " + backgroundImagePath);
			backgroundDrawable = null;
		}
		
		ViewUtil.setBackgroundImage(xmlLayout, backgroundDrawable);
		xmlLayout.invalidate();
	}
	
	public String Title() {
		return this.getTitle().toString();
	}
	
	public void Title(String newTitle) {
		this.setTitle(newTitle);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	/**
	 * Binds to the given service class, creating the service if needed.
	 * 
	 * @return whether the binding was requested successfully
	 */
	public boolean BindToService(Class<?> serviceClass) {
		// BIND_AUTO_CREATE creates the service if it is not running. The return value only says
		// the request was accepted, and the connection arrives later in formServiceConnection.
		boundServiceClass = serviceClass;
		Intent intent = new Intent(BTForm.this, boundServiceClass);
		mBound = getApplicationContext().bindService(intent, formServiceConnection,Context.BIND_AUTO_CREATE);
		return mBound;
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Removes all views from the xmlLayout contentView
	 */
	public void removeAllViews() {
		if(xmlLayout != null)
			xmlLayout.removeAllViews();
	}
	
	/**
	 * This ServiceConnection makes it possible for the view to be informed
	 * when the BTService has been initialized or unloaded.
	 */
	private ServiceConnection formServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			boundService = null;
			mBound = false;
			serviceUnBound();
			if(stopOnUnBind) {
				Intent intent = new Intent(BTForm.this, boundServiceClass);
				stopService(intent);
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder loader) {
			// The binder must be a BTService.BTBinder and the service a CoreService, or the casts
			// throw. Errors from the update step, which reads "IsCurrentUser" from storage (false
			// by default) and fires a timer event, are only printed, so binding still reaches
			// serviceBound.
			boundService = ((BTService.BTBinder)loader).getService();
			mService = (CoreService)boundService;
			mService.checkValues();
			if(mService.getUpdateHandler() != null) {
				try {
					UpdateHandler.setCurrentUser(mService.getStorage().getBoolean("IsCurrentUser", false));
					mService.getUpdateHandler().dispatchTimerEvent();
				}catch(Throwable e) {
					e.printStackTrace();
				}
			}
			if(boundService != null) {
				serviceBound();
			}
		}
	};
	
	
	public Activity $context() {
		return this;
	}
	
	public View inflateLayout(int layoutId) {
		LayoutInflater layoutInflater = getLayoutInflater();
		// Inflates with no parent, so the root's XML layout params are not applied.
		return layoutInflater.inflate(layoutId, null);
	}

	/**
	 * Returns the BTForm containing the active screen.
	 * 
	 * @return the active form
	 */
	public static BTForm getActiveForm() {
		return activeForm;
	}
	 
	public static void finishApplication() {
		// Throws if no form exists. Otherwise it finishes the active form and then ends the whole
		// process with System.exit(0).
		if(activeForm == null) {
			throw new IllegalStateException("activeForm is null");
		}
		activeForm.finish();
		System.exit(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	public void addExitButtonToMenu(Menu menu) {
		// Group 0, item id 0, order 1. A click opens the confirmation dialog.
		MenuItem exitMenuItem = menu.add(0, 0, 1, "Stop this application");
		exitMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showExitApplicationNotification();
				return true;
			}
			
		});
		exitMenuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	}
	
	/** Asks the user whether to stop the application */
	private void showExitApplicationNotification() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BTForm.this);
		final AlertDialog dialog = builder.create();
		dialog.setTitle("Stop application?");
		// Not cancelable, so the back key does not dismiss it, and "Don't stop" only closes it.
		dialog.setCancelable(false);
		String stopMessage = "Stop this application and exit?  You'll need to relaunch the application to use it again.";
		dialog.setMessage(stopMessage);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Stop and exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				BTForm.finishApplication();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Don't stop", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
		dialog.show();
	}
	
	
	/**
	 * Clears screenInitialized but does not run Initialize again.
	 */
	public void clear() {
		xmlLayout.removeAllViews();
		screenInitialized = false;
	}
	
	public void dontGrabTouchEventsForComponent() {
		// Stops the parents of the content root from intercepting the current touch sequence.
		xmlLayout.requestDisallowInterceptTouchEvent(true);
	}
	
	/**
	 * @return true if this form is currently the one showing
	 */
	public boolean isShowing() {
		return showing;
	}
	
	
	protected boolean toastAllowed() {
		// The wait is 10 s. lastToastTime starts 10 s in the past, so the first call at creation
		// time returns true, a call 5 s later returns false, and one 10.001 s later returns true.
		// The comparison is strict.
		long now = System.nanoTime();
		if(now > lastToastTime + minimumToastWait) {
			lastToastTime = now;
			return true;
		} else {
			return false;
		}
	}
	
	public void callInitialize(Object component) throws Throwable {
		Method init;
		try {
			// getMethod finds a public no-argument Initialize, including inherited ones. If none
			// exists the call does nothing, and a SecurityException is only logged.
			init = component.getClass().getMethod("Initialize", (Class[]) null);
		} catch (SecurityException e) {
			Log.d(LOG_TAG, "Security exception " + e.getMessage());
			return;
		} catch (NoSuchMethodException e) {
			// the component does not have an Initialize method.
			return;
		}

		try {
			init.invoke(component, (Object[]) null);
		} catch (InvocationTargetException e) {
			Log.d(LOG_TAG, "invoke exception: " + e.getMessage());
			// Rethrows the exception thrown inside Initialize itself rather than the reflection
			// wrapper.
			throw e.getTargetException();
		}
	}
	

}
