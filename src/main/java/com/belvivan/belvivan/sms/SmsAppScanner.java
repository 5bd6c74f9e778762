/*
 * On API levels below 19, finds installed apps whose package names appear in a string-array
 * resource and shows a warning dialog listing them. Tapping a row opens that app's system settings
 * page. doneAction runs after Okay is pressed, at once when nothing matches, or at once on newer
 * API levels. The static showing flag blocks a second dialog, and while it is set doneAction is
 * skipped.
 */
package com.belvivan.belvivan.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.view.BizDialog;

import java.util.ArrayList;
import java.util.List;

public class SmsAppScanner
{
	/**
	 * Filled from resources inside scanForSMSApps before loadSMSApps reads it;
	 * isConflictingMessagingApp needs it loaded first.
	 */
	private static String[] CONFLICTING_APPS;
	private List<ApplicationInfo> smsApps = new ArrayList<>();

	private static boolean showing = false;
	private final Context context;

	public SmsAppScanner(Context context){
		this.context = context;
	}

	/**
	 * doneAction may be null. When showing is already true, nothing runs on any API level.
	 */
	public void scanForSMSApps(final Runnable doneAction)
	{
		if (Build.VERSION.SDK_INT < 19 && !showing)
		{
		    // Must come before loadSMSApps, which matches against this list.
		    CONFLICTING_APPS = context.getResources().getStringArray(R.array.conflicting_apps);
			PackageManager pm = context.getPackageManager();
			smsApps = loadSMSApps(pm);

		    int numApps = smsApps.size();
		    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (numApps > 0)
			{
				showing = true;
				View dialogView = mInflater.inflate(R.layout.app_scan_dialog, null);
				LinearLayout holder = (LinearLayout) dialogView.findViewById(R.id.layout);

				for (int i = 0; i < numApps; i++)
				{
					final ApplicationInfo info = smsApps.get(i);
					View appDescView = mInflater.inflate(R.layout.sms_app_dialog_item, null);
					appDescView.setBackgroundResource(R.drawable.home_button_background);
					appDescView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// A "package:" URI opens the settings page for that one app.
							Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
						    i.setData(Uri.parse("package:" + info.packageName));
						    context.startActivity(i);
						}
					});

				    ImageView smsAppIcon = (ImageView) appDescView.findViewById(R.id.icon);
				    TextView smsAppTitle = (TextView) appDescView.findViewById(R.id.title);

				    smsAppIcon.setImageDrawable(info.loadIcon(pm));
				    smsAppTitle.setText(info.loadLabel(pm));
					holder.addView(appDescView);
				}

				BizDialog.Builder builder = new BizDialog.Builder(context);

				builder.setTitle("WARNING!");
				builder.setCancelable(true);
				builder.setContentView(dialogView);
				// Dismisses first, then runs the follow-up action if one was given.
				builder.setPositiveButton("Okay", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (doneAction != null)
							doneAction.run();
					}
				});
				builder.show();
			}
			else if (doneAction != null)
				doneAction.run();
		}
		else if (!showing && doneAction != null)
			doneAction.run();
	}

	/**
	 * Keeps installed apps whose package name exactly matches an entry in CONFLICTING_APPS.
	 */
	private List<ApplicationInfo> loadSMSApps(PackageManager pm){
		List<ApplicationInfo> included = new ArrayList<>();
		List<ApplicationInfo> installed = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		int count = installed.size();
		included.clear();
		for (int i = 0; i < count; i++)
		{
			ApplicationInfo info = installed.get(i);
			if (SmsAppScanner.isConflictingMessagingApp(info))
		    	included.add(info);
		}
		
		return included;
	}

    private static boolean isConflictingMessagingApp(ApplicationInfo appinfo)
    {
    	String packageName = appinfo.packageName;
    	// Case-sensitive exact match; a linear scan over the list.
    	for (String app : CONFLICTING_APPS){
    		if (app.equals(packageName))
    			return true;
    	}
    	
    	return false;
    }
}
