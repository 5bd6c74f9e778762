package com.belvivan.belvivan;

import android.app.Fragment;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.belvivan.R;
import com.belvivan.belvivan.util.SBTConstants;
import com.telrara.intellisys.ui.AdvancedIDLFragment;
import com.telrara.intellisys.ui.CustomIDLFragment;
import com.telrara.intellisys.ui.StandardIDLFragment;

/**
 * The intelligence debug log, opened from Responders. Three tabs show the SQLiteHandler log rows
 * of the standard, custom and advanced replies, one IDL fragment each.
 */
public class IntelligenceDebugLogScreen extends BaseForm {

    private Button standard;
    private Button custom;
    private Button advanced;

    @Override
    protected void $define() {
        setContentView(R.layout.intelligence_debug_log);
        setTitle("Intelligence Debug Log");

        standard = (Button) findViewById(R.id.StandardTab);
        custom = (Button) findViewById(R.id.CustomTab);
        advanced = (Button) findViewById(R.id.advancedTab);
        standard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(new StandardIDLFragment(), standard);
            }
        });
        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(new CustomIDLFragment(), custom);
            }
        });
        advanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(new AdvancedIDLFragment(), advanced);
            }
        });

        showTab(new StandardIDLFragment(), standard);
    }

    private void showTab(Fragment fragment, Button selected) {
        getFragmentManager().beginTransaction().replace(R.id.fragContainer, fragment).commit();
        for (Button tab : new Button[]{standard, custom, advanced}) {
            tab.setBackgroundResource(tab == selected ? R.drawable.selectedtab : R.drawable.notselectedtab);
            tab.setTextColor(tab == selected ? Color.BLACK : Color.WHITE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BindToService(CoreService.class);
    }

    @Override
    public void serviceBound() {
        mService.getDebugStatus();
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
