/*
 * Reports a server-pushed item's status back to the server. A lazily created shared instance keeps
 * the service from its first creation and posts the ack id and status code to the update endpoint.
 * The caller's follow-up runs only when the reply body is exactly "Success"; any other reply,
 * error callback or thrown exception shows the same failure label instead.
 */
package com.belvivan.belvivan.handlers;

import android.util.Log;

import com.melvevo.api.GcmStatus;
import com.belvivan.belvivan.CoreService;
import com.belvivan.framework.AltWeb;

public class GCMACKHandler {

	private static GCMACKHandler handler = null;
	private CoreService mService;
	
	private GCMACKHandler()
	{
		
	}
	
	public static GCMACKHandler getInstance(CoreService srv)
	{
		// Only the first call stores srv; later calls return the existing instance and ignore
		// their argument.
		if (handler == null)
		{
			handler = new GCMACKHandler();
			handler.mService = srv;
		}
		
		return handler;
	}
	
	//sends the ack id (id of gcm item) and its status to the server,
	//then runs next once the server answers with success
	public void UpdateServerStatus(long ackId, GcmStatus status, final Runnable next)
	{
		// An id of 0 sends nothing and never runs next.
		if (ackId == 0) return;
		
		try
		{
			AltWeb web = new AltWeb(mService);
			web.Url(String.format("https://mobile.textgateway.example/gcm_update?ackId=%s&status=%s", ackId, status.getStatus()));
			web.Post(new AltWeb.ResponseListener()
			{
				@Override
				public void Response(String result)
				{	
					Log.e("blast Response", result);
					if ("Success".equals(result))
					{
						if (next!=null)
							next.run();
					}
					else
					{
						mService.sendLabelText("Unable to reach EQ server to update GCM status.");
					}
				}

				@Override
				public void GotError(String error, String url)
				{
					mService.sendLabelText("Unable to reach EQ server to update GCM status.");
				}
			}, false);
		}
		catch (Exception e)
		{
			mService.sendLabelText("Unable to reach EQ server to update GCM status.");
			e.printStackTrace();
		}
		
	}
	
}
