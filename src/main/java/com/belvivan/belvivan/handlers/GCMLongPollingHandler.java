/*
 * On each timer tick, dispatchTimerEvent reads the stored API key and posts a long-check request
 * carrying that key and the device id. When the reply has a "data" array, it hands every object in
 * it to the service for sending, one at a time. Empty, "Fail" and "notexist" replies and error
 * callbacks are dropped without any message.
 */
package com.belvivan.belvivan.handlers;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.ThreadTimer;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMLongPollingHandler extends ThreadTimer{

        CoreService service = null;

        public GCMLongPollingHandler(CoreService service) {
		super(service);
		this.service = service;
	}

	@Override
	protected void dispatchTimerEvent() {
            if (service!=null) {
                String apiKey = service.getStorage().getString(service.getString(R.string.key_api_key));
                AltWeb web = new AltWeb(service);
                // 300000 ms is five minutes.
                web.setTimeout(300000);
                web.Url("https://mobile.textgateway.example/smartSendApi?apiKey=" + apiKey + "&deviceId=" + Util.getDeviceId(service) + "&longcheck=true");
                web.SSL(true);
                web.Post(new AltWeb.ResponseListener() {
                    @Override
                    public void Response(String result) {

                        // The reply is parsed as JSON only when it is non-empty and is neither of
                        // the two failure words.
                        if (result != null && result.length() > 0 && !"Fail".equals(result) && !"notexist".equals(result)) {
                            try {
                                JSONObject json = new JSONObject(result);
                                JSONArray list = (JSONArray) json.get("data");

                                if (list != null) {
                                    service.sendLabelText("[Long polling] Processing " + list.length() + " messages from server queue...");
                                    for (int i=0; i<list.length(); i++) {
                                        JSONObject jsonMessage = list.getJSONObject(i);
                                        // Each message is passed as its JSON text, with a 2000 ms
                                        // sleep after it, so a batch of 10 holds this callback's
                                        // thread for about 20 seconds. The single catch wraps the
                                        // whole loop, so one bad entry abandons the rest of the
                                        // batch.
                                        service.gcmSendText(jsonMessage.toString(), false);
                                        Thread.sleep(2000);
                                    }
                                }
                            } catch (Exception e) {e.printStackTrace();}
                        }
                }

                    @Override
            public void GotError(String error, String url){}

        }, false);
            }
    }
}
