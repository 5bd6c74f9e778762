package com.belvivan.belvivan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BTUtil {
	
	/**
	 * Broadcasts the message to the BTUtilityApp.
	 * @param number the destination number
	 * @param msg the message text
	 */
	public static void sendUtilAppOutMsg(Context context, String number, String msg) {
		
		// must be installed for this to work
		if (SBTConstants.UTIL_APP_INSTALLED != null && SBTConstants.UTIL_APP_INSTALLED){
			Intent intent = new Intent("com.melvevo.CAMPAIGN_UTIL");
		 	intent.setPackage("com.melvevo.btutilityapp");
		 	intent.putExtra("number", number);
		 	intent.putExtra("msg", msg);
		 	try {
		 		context.sendBroadcast(intent);
		 	} catch (Exception e){ e.printStackTrace(); }
		}
	}

	/**
	 * Checks to see if the util app is installed
	 * @return true if is installed
	 */
	public static boolean isUtilAppInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
		    pm.getPackageInfo("com.melvevo.btutilityapp",PackageManager.GET_ACTIVITIES);
		    app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		    app_installed = false;
		}
		return app_installed;
	}
}
