package com.belvivan.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * In order to receive a message from a broadcast service, an activity should
 * make this its receiver and register itself.
 * 
 */
public abstract class BTServiceReceiver extends BroadcastReceiver {

	public static final String BT_SVC_MSG = "BT_Service_Message";

	/**
	 * Basic receiver message for services.
	 * 
	 * @param message
	 *            The message passed from the service.
	 */
	public abstract void messageReceived(String message);

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Broadcasts without the extra are ignored; the action name doubles as the extra key.
		if (intent.hasExtra(BT_SVC_MSG)) {
			messageReceived(intent.getStringExtra(BT_SVC_MSG));
		}
	}

}
