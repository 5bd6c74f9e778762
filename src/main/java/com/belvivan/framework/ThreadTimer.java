package com.belvivan.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.belvivan.belvivan.CoreService;

/**
 * A repeating timer whose ticks run on a thread of its own, so dispatchTimerEvent may block. It
 * starts disabled with a one second interval, and it stops for good when the service is destroyed.
 */
public abstract class ThreadTimer implements IServiceLifeCycleListener {

	protected final Context context;
	private final HandlerThread thread;
	private final Handler handler;
	private volatile boolean enabled;
	private volatile int interval = 1000;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (enabled) {
				// A round that throws ends only that round, not the timer's thread.
				try {
					dispatchTimerEvent();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				// Interval or Enabled calls made during the tick may have posted already, so the
				// tick is removed first and exactly one is pending afterwards.
				handler.removeCallbacks(this);
				if (enabled) {
					handler.postDelayed(this, interval);
				}
			}
		}
	};

	protected ThreadTimer(CoreService service) {
		this.context = service;
		thread = new HandlerThread(getClass().getSimpleName());
		thread.start();
		handler = new Handler(thread.getLooper());
		service.registerLifeCycleListener(this);
	}

	/**
	 * Called on the timer thread once per interval while enabled.
	 */
	protected void dispatchTimerEvent() {
	}

	public boolean Enabled() {
		return enabled;
	}

	/**
	 * Turning the timer on schedules the first tick one interval from now.
	 */
	public void Enabled(boolean enabled) {
		handler.removeCallbacks(tick);
		this.enabled = enabled;
		if (enabled) {
			handler.postDelayed(tick, interval);
		}
	}

	public int Interval() {
		return interval;
	}

	/**
	 * Interval in milliseconds. While enabled, the next tick is rescheduled one new interval from now.
	 */
	public void Interval(int interval) {
		this.interval = interval;
		if (enabled) {
			handler.removeCallbacks(tick);
			handler.postDelayed(tick, interval);
		}
	}

	@Override
	public void onStartCommand(Intent intent, int flags, int startId) {
		// do nothing
	}

	@Override
	public void onDestroy() {
		Enabled(false);
		thread.quit();
	}

	/**
	 * Runs the runnable once on a new background thread.
	 */
	public static void runOneTimeThread(Runnable runnable) {
		new Thread(runnable).start();
	}

	/**
	 * Runs the runnable once on a new background thread after the given delay in milliseconds.
	 */
	public static void runOneTimeThreadAfter(final Runnable runnable, final int delay) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runnable.run();
			}
		}).start();
	}
}
