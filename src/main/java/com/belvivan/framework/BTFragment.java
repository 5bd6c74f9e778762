/*
 * Base fragment that mirrors BTForm: onCreateView records the simple class name and runs $define,
 * which must set mainView through a setContentView overload. It then polls every 16 ms until
 * mainView has a nonzero size, then notifies listeners with onInitialize and calls
 * screenInitialized. Each lifecycle callback forwards to the listeners added by
 * registerForLifeCycle, without locking. onDestroy cancels any pending size check.
 */
package com.belvivan.framework;

import android.support.v4.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public abstract class BTFragment extends Fragment {
	private static int nextRequestCode = 10001;
	private static final int SWITCH_FORM_REQUEST_CODE = 10000;
	private boolean screenInitialized;
	private View mainView;
	private ViewGroup container;
	private final Set<IActivityLifeCycleListener> lifeCycleListeners = new HashSet<IActivityLifeCycleListener>();
	private final Handler androidUIHandler = new Handler(Looper.getMainLooper());
	private String formName;
	private Runnable screenInitCheck;
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The container is kept so setContentView(int) can inflate with the parent's layout params
		// without attaching.
		this.container = container;
		String fullName = this.getClass().getName();
		this.formName = fullName.substring(fullName.lastIndexOf('.') + 1);
		this.$define();
		this.spawnScreenInitCheck ();
		return this.mainView;
	}
	
	private void spawnScreenInitCheck() {
		androidUIHandler.post(screenInitCheck = new Runnable() {

			@Override
			public void run() {
				boolean succeeded = mainView.getWidth() != 0
						&& mainView.getHeight() != 0;
				if(succeeded) {
					screenInitialized = true;
					for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
						cycleListener.onInitialize();
					}
					screenInitialized();
				} else {
					// Retries after 16 ms, about one frame at 60 Hz, until the view has been
					// measured.
					androidUIHandler.postDelayed(this, 16);
				}
			}
		});
	}
	
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results carrying SWITCH_FORM_REQUEST_CODE (10000) are not forwarded to listeners.
		if(requestCode != SWITCH_FORM_REQUEST_CODE) {
			for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
				cycleListener.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
			cycleListener.onStart();
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
			cycleListener.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
			cycleListener.onPause();
		}
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
			cycleListener.onStop();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending size check so it does not run against the destroyed view.
		androidUIHandler.removeCallbacks(screenInitCheck);
		for(IActivityLifeCycleListener cycleListener : lifeCycleListeners) {
			cycleListener.onDestroy();
		}
	}
	
	public abstract void $define();
	
	public abstract void screenInitialized();
	
	/**
	 * Duplicates are ignored because listeners are kept in a set.
	 */
	public void registerForLifeCycle(IActivityLifeCycleListener lifeCycleListener) {
		lifeCycleListeners.add(lifeCycleListener);
	}
	
	public View findViewById(int viewId) {
		// Searches only within mainView, so it works only after setContentView has run.
		return this.mainView.findViewById(viewId);
	}
	
	public Handler getHandler() { return androidUIHandler; }
	
	public void post(Runnable runnable) { androidUIHandler.post(runnable); }

	/**
	 * Inflates the given layout as this fragment's view.
	 * 
	 * @param resource
	 */
	public void setContentView(int resource) {
		mainView = this.getActivity().getLayoutInflater().inflate(resource, container, false);
	}

	public void setContentView(View view) {
		mainView = view;
	}

	public LayoutInflater getLayoutInflater2() {
		// Uses the host activity's inflater, so the fragment must be attached.
		return this.getActivity().getLayoutInflater();
	}
	
	/**
	 * @param layoutResourceId
	 * @return Inflated view of the resource view id passed.
	 */
	public View inflateLayout(int layoutResourceId) {
		LayoutInflater layoutInflater = getLayoutInflater2();
		return layoutInflater.inflate(layoutResourceId, null);
	}
	
	}
