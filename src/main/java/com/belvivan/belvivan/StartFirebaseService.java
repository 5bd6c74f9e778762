/*
 * A JobScheduler job, for API 21 and up, that starts FirebaseInstanceIdService through the
 * application context and finishes at once.
 */
package com.belvivan.belvivan;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

@TargetApi(21)
public class StartFirebaseService extends JobService
{
    private static final String TAG = "SyncService";

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        Intent firebaseIntent = new Intent(getApplicationContext(), FirebaseInstanceIdService.class);

        getApplicationContext().startService(firebaseIntent);

        // Returning false tells JobScheduler the job's work is already done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        // Returning true asks JobScheduler to reschedule the job if it is stopped before it
        // finishes.
        return true;
    }
}
