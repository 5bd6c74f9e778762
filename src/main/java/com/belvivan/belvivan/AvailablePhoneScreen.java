package com.belvivan.belvivan;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvivan.R;
import com.belvivan.belvivan.adapters.AvailablePhoneAdapter;
import com.belvivan.belvivan.twilio.TwilioPhone;
import com.belvivan.belvivan.twilio.TwilioUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.view.BizNote;
import com.melvevo.api.APIUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lets the user pick one of the virtual numbers the server found, then buys it through
 * TwilioUtil.purchasePhonenumber. TwilioUtil starts this screen for a result, with the server's
 * reply under "data": the account's "twilio_auth" and "twilio_sid", and the numbers under
 * "available_phone_numbers" (each with "phone_number", "region" and "iso_country"). The screen
 * closes with RESULT_OK once the number is registered.
 */
public class AvailablePhoneScreen extends BaseForm {

    /**
     * The number checked in the list. AvailablePhoneAdapter checks the row that shows it.
     */
    public TwilioPhone selectedPhone;

    private AvailablePhoneAdapter adapter;
    private String auth;
    private String sid;

    @Override
    protected void $define() {
        setContentView(R.layout.available_phone_screen);
        setTitle("Choose Your Number");

        ArrayList<TwilioPhone> phones = new ArrayList<TwilioPhone>();
        try {
            JSONObject data = new JSONObject(getIntent().getStringExtra("data"));
            auth = APIUtil.getJSONString(data, "twilio_auth");
            sid = APIUtil.getJSONString(data, "twilio_sid");
            JSONArray numbers = APIUtil.getJSONArray(data, "available_phone_numbers");
            int length = numbers == null ? 0 : numbers.length();
            for (int i = 0; i < length; i++) {
                JSONObject number = numbers.getJSONObject(i);
                phones.add(new TwilioPhone(APIUtil.getJSONString(number, "phone_number"),
                        APIUtil.getJSONString(number, "region"), APIUtil.getJSONString(number, "iso_country")));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new AvailablePhoneAdapter(this, phones);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPhone = adapter.getItem(position);
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyClicked();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * On failure TwilioUtil shows its own error and this screen stays open, so another number can
     * be tried.
     */
    private void buyClicked() {
        if (selectedPhone == null) {
            BizNote.ShowAlert(this, "Please select a phone number first.");
            return;
        }
        TwilioUtil.getInstance().purchasePhonenumber(mService, this, getSharedPreferences("AB_Prefs", 0),
                auth, sid, selectedPhone.getNumber(), new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BindToService(CoreService.class);
    }

    @Override
    public void serviceBound() {
    }

    @Override
    public void serviceUnBound() {
    }

    @Override
    public int MenuId() {
        if (SBTConstants.ADVANCED_MODE) {
            return R.menu.main_actions_advanced;
        }
        return R.menu.main_actions;
    }

    @Override
    public void screenInitialized() {
    }

    @Override
    public void receivedMsgFromBTService(String message) {
    }

    @Override
    public void onSyncFromWebFinished() {
    }

    @Override
    public void onAlarm(int alarmId, String extraData) {
    }
}
