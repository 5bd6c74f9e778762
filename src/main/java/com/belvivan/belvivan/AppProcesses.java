/*
 * Shows a status board of the bound CoreService's background jobs, refreshed on each timer tick.
 * $define builds the labels and a timer that calls timerFired, and onResume binds to CoreService.
 * Until mService is set, ticks change nothing. Each tick polls the service and shows a job in red
 * as "Running", black as "Sleeping" or green as "Idle"; import and the removed checker each have
 * only two states. Text passed to labelTextReceived becomes the status line.
 */
package com.belvivan.belvivan;

import android.graphics.Color;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.framework.BTTimer;

public class AppProcesses extends BaseForm {

    private TextView status, dailySpecial,autoresponse, sFollowups,onetime,lblImport,removedChecker;
    private BTTimer timer;

    @Override
	public void $define() {
		setContentView(R.layout.app_processes);

        status = (TextView) findViewById(R.id.status);
        onetime = (TextView) findViewById(R.id.statusLblOneTime);
        lblImport = (TextView) findViewById(R.id.statusLblImport);
        dailySpecial = (TextView) findViewById(R.id.statusLblDailySpecial);
        removedChecker = (TextView) findViewById(R.id.statusLblRemovedChecker);
        autoresponse = (TextView) findViewById(R.id.statusLblFollowUps);
        sFollowups = (TextView) findViewById(R.id.statusLblSFollowups);

        // Set up with an interval of 1000 and enabled, and it calls timerFired through the
        // listener below.
        timer = new BTTimer(this);
        timer.TimerInterval(1000);
        timer.TimerEnabled(true);
        timer.TimerAlwaysFires(false);

        timer.setListener(new BTTimer.TimerListener() {
            @Override
            public void onTimer() {
                timerFired();
            }
        });

        setTitle("App Processes");
	}

    @Override
    public void labelTextReceived(String text) {
        // Keeps the base handling and also shows the received text in the status line.
        super.labelTextReceived(text);
        status.setText(text);
    }

    private void timerFired()
    {
        // mService stays null until the bind started in onResume completes, so early ticks skip
        // the update.
        if (mService != null)
        {
            // Running is checked before Sleeping, so a job reported as both shows "Running"; the
            // same order holds for every job below.
            if (mService.runningWeeklySpecial()) {
                dailySpecial.setTextColor(Color.RED);
                dailySpecial.setText("Running");
            }else if(mService.isWeeklySpecialSleeping()) {
                dailySpecial.setTextColor(Color.BLACK);
                dailySpecial.setText("Sleeping");
            }
            else {
                dailySpecial.setTextColor(Color.GREEN);
                dailySpecial.setText("Idle");
            }
            if(mService.isOneTimeEngaged())
            {
                onetime.setTextColor(Color.RED);
                onetime.setText("Running");
            }else if(mService.isOneTimeSleeping())
            {
                onetime.setTextColor(Color.BLACK);
                onetime.setText("Sleeping");
            }
            else
            {
                onetime.setTextColor(Color.GREEN);
                onetime.setText("Idle");
            }

            // Import has no sleeping or idle state: it is either red "Running" or black "Not
            // Active".
            if(mService.isImpoting())
            {
                lblImport.setTextColor(Color.RED);
                lblImport.setText("Running");
            }else
            {
                lblImport.setTextColor(Color.BLACK);
                lblImport.setText("Not Active");
            }

            // The removed checker has no sleeping state: it is either red "Running" or green
            // "Idle".
            if (mService.isRemovedChecking())
            {
                removedChecker.setTextColor(Color.RED);
                removedChecker.setText("Running");
            }else
            {
                removedChecker.setTextColor(Color.GREEN);
                removedChecker.setText("Idle");
            }

            if(mService.isProcessingFollowUps()) {
                autoresponse.setTextColor(Color.RED);
                autoresponse.setText("Running");
            }else if(mService.isTimedFollowUpsSleeping())
            {
                autoresponse.setTextColor(Color.BLACK);
                autoresponse.setText("Sleeping");
            }
            else {
                autoresponse.setTextColor(Color.GREEN);
                autoresponse.setText("Idle");
            }

            if(mService.isProcessingScheduledFollowups()) {
                sFollowups.setTextColor(Color.RED);
                sFollowups.setText("Running");
            }else if(mService.isScheduledFollowupsSleeping()) {
                sFollowups.setTextColor(Color.BLACK);
                sFollowups.setText("Sleeping");
            }
            else {
                sFollowups.setTextColor(Color.GREEN);
                sFollowups.setText("Idle");
            }


        }
    }

    @Override
    public void serviceUnBound() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds again on every resume, and serviceBound runs once the binding completes.
        BindToService(CoreService.class);
    }

    @Override
    public void serviceBound() {
        // Requests the debug status from the service as soon as it is bound.
        mService.getDebugStatus();
    }

    @Override
    public int MenuId() {
        return R.menu.app_processes_actions;
    }

    @Override
    public void receivedMsgFromBTService(String msg) {

    }

    @Override
    public void onAlarm(int alarmNum, String payload) {

    }

    @Override
    public void onSyncFromWebFinished() {

    }

    @Override
    public void screenInitialized() {

    }
}
