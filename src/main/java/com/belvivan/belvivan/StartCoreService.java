/*
 * Queued background work whose only task is to start CoreService as an ordinary started service
 * through the application context.
 */
package com.belvivan.belvivan;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class StartCoreService extends JobIntentService {

    /**
     * enqueueWork always queues under this id, so all work for this class shares one job.
     */
    public static final int JOB_ID = 1;

    private static final String TAG = "SyncService";

    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, StartCoreService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        Intent coreService = new Intent(getApplicationContext(), CoreService.class);

        // Start Core Service as a regular service
        getApplicationContext().startService(coreService);
    }
}
