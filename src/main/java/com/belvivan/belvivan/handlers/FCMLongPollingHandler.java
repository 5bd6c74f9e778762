/*
 * Polls a sync server for messages that arrive without a push. Each timer tick posts this device's
 * id with action longcheck. If the reply does not contain "notexist" and holds a "data" array,
 * each element of the array is passed to CoreService.fcmEvent. These messages therefore skip the
 * key-based dispatch in the Firebase messaging service. The poll interval is not set here, so the
 * ThreadTimer period applies.
 */
package com.belvivan.belvivan.handlers;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.ThreadTimer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMLongPollingHandler extends ThreadTimer {


    CoreService service = null;
    public FCMLongPollingHandler(CoreService service) {
        super(service);
        this.service = service;
    }


    @Override
    protected void dispatchTimerEvent() {
        super.dispatchTimerEvent();

        if(service!=null) {
            String data = "deviceId=" + Util.getDeviceId(service) + "&action=longcheck";
            // A null reply skips processing, and the next tick polls again.
            String ResultJson = AltWeb.GetJsonFromURL(data, " https://cloud.sync.example/fcm_query");
            if (ResultJson != null) {
                try {
                    if (!ResultJson.contains("notexist")) {
                        JSONObject json = null;
                            json = new JSONObject(ResultJson);

                            if (json.has("data")) {
                                JSONArray jsonArray = json.getJSONArray("data");
                                // Elements are handed over one at a time in array order. A
                                // malformed element throws a JSONException, which is printed and
                                // stops the rest of this batch.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject ichild = jsonArray.getJSONObject(i);

                                    service.fcmEvent(ichild);
                                }
                            }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }
    }
}
