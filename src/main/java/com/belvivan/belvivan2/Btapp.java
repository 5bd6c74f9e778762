package com.belvivan.belvivan2;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import com.belvivan.belvivan.SMSHomeScreen;
import com.belvivan.belvivan.StartFirebaseService;

/**
 * The application. It keeps itself for getInstance, so screens can reach it from their field
 * initializers.
 */
public class Btapp extends Application
{

    private static Btapp instance;

    /**
     * The inbox screen while one is open; HomeScreen clears it.
     */
    public SMSHomeScreen smsHomeScreen;

    public static Btapp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Push registration: StartFirebaseService asks Firebase for this device's token.
        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(2,
                new ComponentName(this, StartFirebaseService.class)).setOverrideDeadline(0).build());
    }
}
