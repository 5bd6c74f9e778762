package com.belvivan.belvivan;

import com.belvivan.framework.BTService;

public class CoreService extends BTService {
    @Override
    public void create() {
    }

    @Override
    public void onAlarm(int alarmCode, String alarmTag) {
    }
}
