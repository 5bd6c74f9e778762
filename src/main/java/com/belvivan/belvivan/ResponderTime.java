/*
 * Screen for picking a responder delay in hours and minutes, showing it as a label and storing it
 * with an on/off flag in the "AB_Prefs" preferences. $define loads the stored values into
 * selectedHour and selectedMinute and wires the listeners. The picker callback updates those
 * fields, the label and SBTConstants.SEND_BUFFER. The save button and the checkbox each write the
 * fields and the flag back. A pick is not stored by the picker itself, so it is kept only if the
 * user then saves or toggles the checkbox.
 */
package com.belvivan.belvivan;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvivan.R;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.view.BizNote;

import java.util.concurrent.TimeUnit;

public class ResponderTime extends BaseForm
{
    Button save_btn, standard, responseTimeHelp;
    LinearLayout res_layout;
    SharedPreferences preferences;
    TextView res_Time;
    CheckBox respCheck;

    /**
     * The pending time lives in these two fields: they are loaded in $define, replaced by
     * onTimeSet and read by both write paths.
     */
    private int selectedMinute;
    private int selectedHour;
    private String timerLab = "";
    private String hourLab, mintLab;
    
    @Override
    public int MenuId()
    {
        return 0; 
    }

    @Override
    protected void $define() 
    {
        setContentView(R.layout.responder_time_layout);

        setTitle("Responder Time");    
        
        save_btn = (Button) findViewById(R.id.respSave);
        res_layout = (LinearLayout) findViewById(R.id.set_responder_time);
        res_Time = (TextView) findViewById(R.id.set_responder_time_lab);
        responseTimeHelp = (Button) findViewById(R.id.responderTimeHelp);
        respCheck = (CheckBox) findViewById(R.id.respActivateReply);
        
        // The same private preferences file and keys are read here and written by the checkbox
        // listener and secondRespChecked.
        preferences = getSharedPreferences("AB_Prefs", Context.MODE_PRIVATE);

        boolean resCheckStatus = preferences.getBoolean(getString(R.string.key_is_res_active), false);
        respCheck.setChecked(resCheckStatus);
        int savedHours = preferences.getInt(getString(R.string.key_res_hours), 1);
        int savedMinutes = preferences.getInt(getString(R.string.key_res_minuts), 0);
        // Start from the stored time so saving without picking keeps it
        selectedHour = savedHours;
        selectedMinute = savedMinutes;

        // Only values below 10 get a leading zero and a singular unit, so 1 hour 5 minutes shows
        // "01 Hour : 05 Minute" and 12 hours 30 minutes shows "12 Hours : 30 Minutes".
        if(savedHours < 10)
            hourLab = "0"+savedHours+" Hour";
        else
            hourLab = savedHours+" Hours";
        if(savedMinutes < 10) 
            mintLab = "0"+savedMinutes+" Minute";
        else
            mintLab = savedMinutes+" Minutes";

        timerLab = hourLab +" : "+ mintLab;    
        res_Time.setText("Responder Time: "+ timerLab);
        

        res_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                // The picker opens at the stored time, not at an unsaved pick, and the hour
                // defaults to 1 here.
                int hour = preferences.getInt(getString(R.string.key_res_hours), 1);
                int minute = preferences.getInt(getString(R.string.key_res_minuts), 0);
                // The last argument sets 24-hour mode, so the chosen hour runs from 0 to 23 with
                // no AM/PM.
                TimePickerDialog tpDialog = new TimePickerDialog(ResponderTime.this, timePickerListener, hour, minute, true);
                tpDialog.setTitle("Set Responder Time");
                tpDialog.show();
            }
        });

        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                secondRespChecked();
            }
        });

        responseTimeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                responseTimeHelp();
            }
        });

        respCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

                // Toggling the box stores the flag together with the current pending time, so it
                // also keeps any unsaved pick.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.key_is_res_active), arg1);
                editor.putInt(getString(R.string.key_res_hours), selectedHour);
                editor.putInt(getString(R.string.key_res_minuts), selectedMinute);
                // commit writes to storage before it returns, so the stored values are in place
                // once the listener ends.
                editor.commit();
            }
        });
    }

    private TimePickerDialog.OnTimeSetListener timePickerListener 
    = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

            view.setIs24HourView(true); 
            long total = 0;
            // The delay is turned into milliseconds: 2 hours 15 minutes gives 7,200,000 + 900,000
            // = 8,100,000.
            long minutes = TimeUnit.MINUTES.toMillis(selectedMinute);
            long hours = TimeUnit.HOURS.toMillis(selectedHour);
            
            total = hours + minutes;
            // The parameters hide the fields of the same name, so the qualifier is needed to write
            // the fields.
            ResponderTime.this.selectedMinute = selectedMinute;
            ResponderTime.this.selectedHour = selectedHour;
            
            view.setCurrentHour(ResponderTime.this.selectedHour);    //popup should appear initialised with our hours
            view.setCurrentMinute(ResponderTime.this.selectedMinute); //popup should appear initialised with our minutes
            
            // The shared buffer is set in memory as soon as the user picks, even if the pick is
            // never saved.
            SBTConstants.SEND_BUFFER = total;
            if(selectedHour < 10)
                hourLab = "0"+selectedHour+" Hour";
            else
                hourLab = selectedHour+" Hours";
            if(selectedMinute < 10)
                mintLab = "0"+selectedMinute+" Minute";
            else
                mintLab = selectedMinute+" Minutes";

            timerLab = hourLab +" : "+ mintLab;  
            res_Time.setText("Responder Time: "+ timerLab);
            
        }
    }; 

    
    /**
     * Writes the same three keys as the checkbox listener, taking the flag from the checkbox's
     * current state.
     */
    private void secondRespChecked() {
        SharedPreferences.Editor edi = preferences.edit();
        boolean resCheckStatus = respCheck.isChecked();
        
        edi.putBoolean(getString(R.string.key_is_res_active), resCheckStatus);
        edi.putInt(getString(R.string.key_res_minuts), selectedMinute);
        edi.putInt(getString(R.string.key_res_hours), selectedHour);
        edi.commit();
    }

    private void responseTimeHelp(){
        
        // Shows the responder timer help text in a dialog with a single OK button.
        BizNote alert = new BizNote(this);
        alert.ShowDialog
        (
                getString(R.string.ResponderTimerText), 
            "Responder Timer Help", 
            null,
            new String[] { "OK" }
        );
    }
    
    
    /**
     * This screen takes no action on sync, screen-init, service, message or alarm callbacks from
     * BaseForm.
     */
    @Override
    public void onSyncFromWebFinished()
                                       {
    }


    @Override
    public void screenInitialized()
    {
    }

    @Override
    public void serviceBound()
    {
    }

    @Override
    public void serviceUnBound()
    {
    }

    @Override
    public void receivedMsgFromBTService(String text)
    {
    }

    @Override
    public void onAlarm(int time, String timeType)
    {
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent responderIntent = new Intent(this, Responders.class);
        // Any menu item leads back to Responders. CLEAR_TOP reuses an instance already in the task
        // and closes the activities above it.
        responderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(responderIntent);
        // The navigation above runs before the superclass handles the item, whatever item was
        // chosen.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
