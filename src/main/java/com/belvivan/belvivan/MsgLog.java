/*
 * Shows the operational log kept by CoreService, with buttons to refresh and clear it. The screen
 * binds to CoreService on resume and unbinds on stop, and serviceBound loads the log as soon as
 * the binding exists. Loading calls getMsgLog on a background thread and posts the text back to
 * the UI thread while the title-bar spinner is shown. The options menu can start log maintenance
 * on the service.
 */
package com.belvivan.belvivan;

import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.framework.ThreadTimer;

public class MsgLog extends BaseForm {


    @Override public void preUILoad() {
        // Window features must be requested before any content view is set, so this cannot be done
        // in $define.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override public void serviceBound() {
        refreshLog();
    }

    /**
     * A given menu item was clicked on
     *
     * @param string The name of the item that was clicked on.
     */
    private void menuWasClicked(String string) {
        if (string.equals("Log Maintenance"))
            this.mService.RunLogMaintenance();
    }

    /**
     * Looked up in $define and null until then.
     */
    private TextView status, msgBody;
    private Button refresh, clear;

    @Override public void onAlarm(int what, String data) {
    }

    @Override public void serviceUnBound() {
    }

    @Override public void screenInitialized() {
    }

    @Override public void receivedMsgFromBTService(String msg) {
    }

    @Override protected void $define() {
        setContentView(R.layout.msglog);

        setTitle("Operational Log");

        this.refresh = (Button) this.findViewById(R.id.msgRefresh);
        this.refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refreshLog();
            }
        });

        this.clear = (Button) this.findViewById(R.id.msgClearLog);
        this.clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearLog();
            }

        });

        this.status = (TextView) this.findViewById(R.id.status);
        this.msgBody = (TextView) this.findViewById(R.id.msgLabel1);

    }

    @Override public void labelTextReceived(String msg) {
        super.labelTextReceived(msg);
        // The status label shows the text the base form receives, after the base class has handled
        // it.
        this.status.setText(msg);
    }

    @Override public void onSyncFromWebFinished() {
    }

    /**
     * Clears the log in the service and blanks the view locally instead of reloading it.
     */
    private void clearLog() {
        this.mService.clearLog();
        this.msgBody.setText("");
    }

    /**
     * The log is read off the UI thread; the text view and the spinner are only touched inside
     * runOnUiThread, because Android views must be changed on the main thread.
     */
    private void refreshLog() {
        this.setProgressBarIndeterminateVisibility(true);
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override public void run() {
                final String log = mService.getMsgLog();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        msgBody.setText(log);
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        });
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Starts maintenance on the bound service, and still passes the item to the base class.
        if (item.getItemId() == R.id.action_logMaintenance) {
            this.mService.RunLogMaintenance();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.BindToService(CoreService.class);
    }

    @Override
    public void onStop(){
        super.onStop();
        // unbindService throws IllegalArgumentException when the screen is not bound, and that
        // case is swallowed so stopping never fails.
        try{this.UnBindService();}catch(IllegalArgumentException e){}
    }
    @Override
    public int MenuId(){
        // Advanced mode selects the menu that has the extra actions.
        return SBTConstants.ADVANCED_MODE?R.menu.mlog_actions_advanced:R.menu.mlog_actions;
    }
}
