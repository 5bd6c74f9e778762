/*
 * Receives package-replaced broadcasts and, when this app was updated while its main service is
 * running, restarts CoreService with an AppUpdated flag.
 */
package com.belvivan.belvivan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvivan.belvivan.util.Util;

public class UpdateReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || context == null || intent.getAction() == null) {
			return;
		}
		// The general broadcast fires for any package, so the package name in its data URI must
		// equal this app's.
		if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)
				|| (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
					&& intent.getData() != null
					&& context.getPackageName().equals(intent.getData().getSchemeSpecificPart()))) {
				if (Util.isMainServiceRunning(context)) {
					Intent i = new Intent(context, CoreService.class);
					i.putExtra("AppUpdated", true);
					context.startService(i);
				}
		}
	}
}
