/*
 * Licensing helpers: shared string keys and request texts, a flat splitter for brace-and-quote
 * response strings, and a builder for a dialog with a single button.
 */
package com.belvivan.belvivan.util;

import android.content.Context;
import android.content.DialogInterface;

import com.belvivan.belvivan.view.BizDialog;

public class LicUtil
{
	private LicUtil()
	{
		
	}
	
	public static final String ACTIVE_KILL = "DeactivateWhileActive";
	public static final String DEACT = "DeactivatedLicense";
	public static final String LICTYPE = "LicenseType";
	
	public static final String SEND_LIC_REQUEST = "NewLicenseRequest";
	public static final String SEND_ACT_REQUEST = "NewActivationRequest";
	public static final String SEND_REACT_REQUEST = "ReactivationRequest";
	public static final String SEND_UPGD_REQUEST = "UpgradeRequest";
	
	public static final String SEND_REACT_TEXT = "Please reactivate my Small BelviVan app.";
	public static final String SEND_UPGD_TEXT = "Please upgrade my Small BelviVan app to the Pro version.";
	public static final String VERIFY_FAILED = "Verify Failed";
	
	/**
	 * Strips braces, splits on every comma and removes quotes, so {"a":"b","c":1} becomes [a:b,
	 * c:1]. A comma inside a value also causes a split.
	 */
	public static String[] splitResponse(String p_response)
	{
		p_response = p_response.replace("{", "").replace("}", "");
		
		String[] split = p_response.split(",");
		
		for(int i = 0; i < split.length; ++i)
			split[i] = split[i].replace("\"", "");
		
		return split;
	}
	
	/**
	 * Returns the configured, non-cancelable builder without showing it. The caller shows the
	 * dialog, and clickListener handles its one button.
	 */
	public static BizDialog.Builder buildSingleButtonDialog(Context context, String title, String message, String buttonText, DialogInterface.OnClickListener clickListener)
	{
		BizDialog.Builder builder = new BizDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(buttonText, clickListener);
		
		return builder;
	}
}
