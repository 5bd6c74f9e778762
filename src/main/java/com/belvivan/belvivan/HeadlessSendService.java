/*
 * Android service that offers no binder: onBind returns null for every intent.
 */
package com.belvivan.belvivan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSendService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
