/*
 * Opens the platform share chooser with prefilled email intents. chooseEmailAccount finds Google
 * accounts whose names are valid email addresses and asks the user to pick one when there are
 * several. It passes the choice to sendEmailWithAttachment, which builds the ACTION_SEND intent,
 * may attach a file and finishes the calling activity. The two static helpers send fixed-subject
 * messages to the support address, and one of them adds device details.
 */
package com.telrara.intellisys.email;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class EmailUtil {
	
	public void chooseEmailAccount(
			final Context context, 
			final Activity activity,
			final String subject, 
			final String text, 
			final String filepath, 
			final boolean isAttachment) {
		// The account lookup and the dialog run on the UI thread, because the dialog must be shown
		// there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				// A set drops accounts that appear more than once under the same name.
				Set<String> accounts = new HashSet<String>();
				Account[] allAccounts = AccountManager.get(context).getAccountsByType("com.google");
				
				for (Account a : allAccounts) {
					if (emailPattern.matcher(a.name).matches()) {
						accounts.add(a.name);
					}
				}

				int count = accounts.size();
				
				// With several accounts the user is asked; with exactly one the email is sent at
				// once; with none nothing is sent and no message is shown.
				if (count > 1) {
					final String[] names = accounts.toArray(new String[0]);
					BizDialog.Builder builder = new BizDialog.Builder(context);
					builder.setTitle("Which is your main Google account?");
					// -1 preselects no item. Tapping a row sends the email and closes the dialog
					// in the same click.
					builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which >= 0) {
								String email = names[which];
								sendEmailWithAttachment(context, activity, email, subject, text, filepath, isAttachment);
							}
							
							dialog.dismiss();
						}
					});
					
					// Back can't dismiss the dialog, so the user must pick an account.
					builder.setCancelable(false);
					builder.create().show();
				} else if (count == 1) {
					for (String email : accounts) {
						if (!Util.isEmpty(email)) {
							sendEmailWithAttachment(context, activity, email, subject, text, filepath, isAttachment);
						}
					}
				}
			}
		});
	}
	
	/*SEND EMAIL WITH FILE ATTACHMENT*/
	
	public void sendEmailWithAttachment(Context context, Activity activity, String email, 
			String subject, String text, String filepath, boolean isAttachment) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("vnd.android.cursor.dir/email");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		// The subject and text are always set; the file stream is added only when isAttachment is
		// true.
		if (isAttachment) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filepath));
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
		// The calling activity is finished right after the chooser starts, so it is gone when the
		// user comes back.
		activity.finish();
	}
	
	/*SEND EMAIL TO SUPPORT */
	
	public static void sendNoSMSEmail(Activity activity) {
	    final Intent emailIntent = new Intent(
	        android.content.Intent.ACTION_SEND);

	    emailIntent.setType("vnd.android.cursor.dir/email");
	    String to[] = {"support@helpdesk.example"};
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
	   
	    
	    // the mail subject
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Need SMS Enabled Device");
	    // The body names the device maker, brand and Android release, taken from android.os.Build.
	    emailIntent.putExtra(Intent.EXTRA_TEXT, "I'm on a " +  android.os.Build.MANUFACTURER + " ( " + android.os.Build.BRAND + " )  on Android " + android.os.Build.VERSION.RELEASE + " and need an SMS Enabled device.");
	    activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
	    // Unlike sendSupportRequestEmail, this also finishes the activity.
	    activity.finish();
	}
	
	
	/*SEND EMAIL TO SUPPORT */
	
	public static void sendSupportRequestEmail(Activity activity, String userMessage) {
	    final Intent emailIntent = new Intent(
	        android.content.Intent.ACTION_SEND);

	    emailIntent.setType("vnd.android.cursor.dir/email");
	    String to[] = {"support@helpdesk.example"};
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
	   
	    // the mail subject
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Customer Support Request");
	    emailIntent.putExtra(Intent.EXTRA_TEXT, userMessage);
	    activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}
}
