package com.belvivan.framework;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

/**
 * A repeating timer on a handler of the creating thread, switched off or back on by the life cycle
 * of the form or service that owns it.
 */
public class BTTimer implements IActivityLifeCycleListener, IServiceLifeCycleListener{


	private boolean timerAlwaysFires;
	private boolean onScreen;
	private final Context context;
	private boolean timerOnOff;
	private TimerListener listener;
	private TimerInternal timerInternal;
	private boolean running;

	public BTTimer(Context container) {
		this.timerAlwaysFires=true;
		this.onScreen=false;
		this.timerOnOff=false;
		this.running=false;
		this.context= container;
		// Only BTForm and BTService containers send life cycle calls; with any other context the
		// timer is never stopped by onStop or onDestroy.
		if (container instanceof BTForm){
			((BTForm)container).registerLifeCycleListener(this);
		}
		else if (container instanceof BTService){
			((BTService)container).registerLifeCycleListener(this);
		}
		// TimerInternal starts enabled and posts its first tick here, so the timer fires one
		// second after construction unless disabled.
		timerInternal = new TimerInternal(this);
	}

	/**
	 * Registers a timer listener for the timer.
	 */
	public void setListener(TimerListener l) {
		listener = l;
	}

	public int TimerInterval() {
		return timerInternal.Interval();
	}

	public void TimerInterval(int v) {
		timerInternal.Interval(v);
	}

	public boolean TimerEnabled() {
		return timerInternal.Enabled();
	}

	public void TimerEnabled(boolean v) {
		timerInternal.Enabled(v);
		// running keeps the caller's requested state, so onResume turns back on only a timer that
		// was explicitly enabled.
		this.running=v;
	}

	public boolean TimerAlwaysFires() {
		return timerAlwaysFires;
	}

	public void TimerAlwaysFires(boolean fires) {
		timerAlwaysFires=fires;
	}
	
	/**
	 * When on, the timer is turned off on stop and turned back on on resume
	 * if it was enabled. Off by default.
	 */
	public void TimerToggleOnStopResume(boolean on){
		timerOnOff=on;
	}

	@Override
	public void onInitialize() {
		// do nothing
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// do nothing
	}

	@Override
	public void onPause() {
		// do nothing
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// do nothing
	}

	@Override
	public void onNewIntent(Intent intent) {
		// do nothing
	}

	@Override
	public void onStartCommand(Intent intent, int flags, int startId) {
		// do nothing
	}
	
	
	@Override
	public void onResume() {
		// running starts false, so the tick started at construction is not restored after a stop
		// unless TimerEnabled(true) was called.
		if(timerOnOff && running){
			timerInternal.Enabled(true);
		}
		this.onScreen=true;
	}

	@Override
	public void onStop() {
		if (timerOnOff){
			timerInternal.Enabled(false);
		}
		this.onScreen=false;
	}

	@Override
	public void onDestroy() {
		// Always disables, whatever the toggle setting, so no tick runs after destroy.
		timerInternal.Enabled(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// do nothing
	}

	public interface TimerListener {
		public void onTimer();
	}

	// A TimerInternal handles repeated calls to onTimer().
	public final class TimerInternal implements Runnable {
		// remember if its enabled so we don't remove callbacks we haven't
		// installed.
		private boolean enabled = true;
		private int interval = 1000; // 1 second default
		private Handler handler;
		private BTTimer component;

		public TimerInternal(BTTimer component, Handler handler) {
			this.handler = handler;
			// Install ourselves.
			handler.postDelayed(this, interval);
			this.component = component;
		}

		public TimerInternal(BTTimer component) {
			this.handler = new Handler();
			// Install ourselves.
			handler.postDelayed(this, interval);
			this.component = component;
		}

		public int Interval() {
			return interval;
		}

		/**
		 * Interval is in milliseconds; changing it while enabled restarts the countdown from now.
		 */
		public void Interval(int val) {
			interval = val;
			if (enabled) {
				// we need a new callback with the new interval value
				handler.removeCallbacks(this);
				handler.postDelayed(this, interval);
			}
		}

		public boolean Enabled() {
			return enabled;
		}

		public void Enabled(boolean val) {
			if (enabled) // If we're already enabled then remove any existing
							// callback
				handler.removeCallbacks(this);
			enabled = val;
			if (val == true) // Turning the timer on
				handler.postDelayed(this, interval);

		}

		@Override
		public void run() {
			if (enabled) {
				if (component.listener != null && (component.timerAlwaysFires || component.onScreen)) {
					component.listener.onTimer();
				}
				// Checked again because onTimer may have disabled the timer; without this it would
				// be posted once more.
				if (enabled) {
					handler.postDelayed(this, interval);
				}
			}
		}

		
	}

}
