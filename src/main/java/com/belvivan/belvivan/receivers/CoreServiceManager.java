package com.belvivan.belvivan.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.Convert;

/**
 * CORE SERVICE SHOULD ALWAYS BE RUNNING
 * <p/>
 * Whenever the core gets the opportunty to be started as part of the boot process, that is what it should do
 */
public class CoreServiceManager extends BroadcastReceiver
{
  public static final String TAG = "SmallBizTextSvcManager";

  @Override
  public void onReceive(Context ctxt, Intent actualIntent)
  {
    // Defaults to true when StartupOnBoot was never stored.
    boolean startupOnBoot = Convert.toBoolean(TinyDB.GetValue(ctxt, "StartupOnBoot", true));
    // Only a boot broadcast with startup enabled schedules the job. Other actions are ignored
    // while enabled, and any broadcast is logged while disabled.
    if (Intent.ACTION_BOOT_COMPLETED.equals(actualIntent.getAction()) && startupOnBoot)
    {
      // make sure the CoreService is running after reboot
      Util.scheduleJob(ctxt);
    }
    else if (!startupOnBoot)
    {
      Log.e(TAG, "Received unexpected intent " + actualIntent.toString());
    }
  }
}
