package com.belvivan.belvivan.util;

import android.content.Context;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;

import java.lang.reflect.Method;

/**
 * 
 * This class provides access to 'devices' that are determined at runtime such as the
 * GXV3275
 */
public class DeviceUtil
{
	/**
	 * @param context
	 * @return true if running on the GXV3275
	 */
	public static boolean isGXV3275(Context context)
	{
		return context.getResources().getBoolean(R.bool.is_gxv3275);
	}
	
	/**Show the setup dialog**/
	public static void showGXV3275Setup(Context context)
	{
		try
		{
			// Looked up by reflection, so this code needs no compile-time link to that class. Any
			// failure, such as the class being absent, is swallowed and no dialog appears.
			Class<?> factory = Class.forName("com.melvevo.telrara.gxv3275.GXV3275Util");
			
			Class<?>[] paramTypes = {Context.class, Runnable.class};
		    
			Method show = factory.getDeclaredMethod("showGXVSetupPopup", paramTypes);
		    
			// A null receiver requires a static method. The Runnable argument is passed as null.
			show.invoke(null, context, null);
		}
		catch(Exception e) { }
	}
	
	public static void performDeviceChecks(Context context, CoreService mService)
	{
		// The flag is stored before the device test, so the check runs once per storage, even on
		// other devices.
		if(!mService.getStorage().getBoolean("Checked_GXV3275_Setup", false))
		{
			mService.getStorage().StoreBoolean("Checked_GXV3275_Setup", true);
			if(isGXV3275(context))
			{
				mService.getStorage().StoreBoolean("IsGXV3275", true);
				showGXV3275Setup(context);
			}
		}
	}
}
