package com.belvivan.framework;

import android.content.Intent;

/**
 * Receives the life cycle of a BTService it is registered with.
 */
public interface IServiceLifeCycleListener {

	public void onStartCommand(Intent intent, int flags, int startId);

	public void onDestroy();
}
