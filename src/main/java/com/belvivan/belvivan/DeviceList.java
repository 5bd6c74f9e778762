/*
 * Lists the user's devices from a JSON array cached under "deviceList" in the "AB_Prefs"
 * preferences. $define sets the layout and then starts GetDEvice. GetDEvice parses the cached text
 * into DeviceModal objects off the main thread while a progress dialog shows. It then hands the
 * list to a DeviceAdapter on the ListView.
 */
package com.belvivan.belvivan;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.belvivan.R;
import com.belvivan.belvivan.adapters.DeviceAdapter;
import com.belvivan.belvivan.modal.DeviceModal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends BaseForm {

    SharedPreferences preferences;
    ListView device_list;
    /**
     * Filled by GetDEvice's background step and read only in onPostExecute, after parsing has
     * finished.
     */
    List<DeviceModal> deviceList;


    @Override
    protected void $define() {
        Log.e("Device_list", " $define");
        setTitle("My Devices $define");
        setLayout();
        deviceList = new ArrayList<>();
        setDevicePref();
    }

    private void setDevicePref() {
        Log.e("Device_list", " setDevicePref");
        preferences = getSharedPreferences("AB_Prefs", MODE_PRIVATE);
        // Nothing is fetched from elsewhere here; only what is already stored gets shown.
        String response = preferences.getString("deviceList", "");
        Log.e("Device_list setDevicePref", response + " ");

        new GetDEvice().execute(response);

    }

    private void setLayout() {
        setContentView(R.layout.device_list);
        device_list = (ListView) findViewById(R.id.device_list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void screenInitialized() {

    }

    @Override
    public void serviceBound() {

    }

    @Override
    public void serviceUnBound() {

    }

    @Override
    public int MenuId() {
        return 0;
    }

    @Override
    public void receivedMsgFromBTService(String message) {

    }

    @Override
    public void onAlarm(int messageType, String message) {

    }

    @Override
    public void onSyncFromWebFinished() {

    }


    class GetDEvice extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(DeviceList.this);
            dialog.setMessage("Please wait");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // If the text is not a JSON array, or an entry lacks one of the six keys, the
                // JSONException is caught; entries parsed before the failure stay in the list and
                // the rest are skipped.
                JSONArray response = new JSONArray(strings[0]);
                for (int i = 0; i < response.length(); i++) {
                    JSONObject sub = response.getJSONObject(i);

                    DeviceModal obj = new DeviceModal();
                    obj.setAndroidVersion(sub.getString("Android Version"));
                    obj.setAppVersion(sub.getString("AppVersion"));
                    obj.setDeviceId(sub.getString("deviceId"));
                    obj.setDeviceName(sub.getString("DeviceName"));
                    obj.setDeviceType(sub.getString("DeviceType"));
                    obj.setPhonenumber(sub.getString("Phonenumber"));

                    deviceList.add(obj);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The result is unused; onPostExecute reads deviceList directly.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Dismissed before the adapter is set, whether or not parsing succeeded, so an empty
            // or partial list still shows.
            dialog.dismiss();

            DeviceAdapter adapter = new DeviceAdapter(DeviceList.this, deviceList);
            device_list.setAdapter(adapter);
        }

    }
}
