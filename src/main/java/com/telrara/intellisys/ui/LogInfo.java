/*
 * Static helpers that post work to an activity's UI thread: they set and show a BizProgressDialog
 * message, cancel that dialog, or show a short Toast. Callers can call them from any thread, since
 * each body runs via runOnUiThread.
 */
package com.telrara.intellisys.ui;

import android.app.Activity;
import android.widget.Toast;

import com.belvivan.belvivan.view.BizProgressDialog;

public class LogInfo {


	public static void displayToast(final Activity activity, final String info,final BizProgressDialog Dialog) {

		activity.runOnUiThread(new Runnable() {

			public void run() {

				Dialog.setMessage("" + info);
				// show is only called when the dialog is hidden, so repeated calls just replace
				// the message.
				if(!Dialog.isShowing())
					Dialog.show();
				

			}

		});
	}
public static void hideToast(Activity activity,final BizProgressDialog Dialog) {
		
		activity.runOnUiThread(new Runnable() {

			public void run() {
				
					Dialog.cancel();
				
			}

		});
		}
public static void displayToastWithoutDialog(final Activity activity, final String info) {
	
	activity.runOnUiThread(new Runnable() {

		public void run() {

			// A null info shows as the text "null" because of the "" prefix.
			Toast.makeText(activity.getApplicationContext(), "" + info, Toast.LENGTH_SHORT).show();
			
		}	
		
		
	});
}

}
