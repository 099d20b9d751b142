/*
 * A JobScheduler job that runs the app's health check, with false as its argument, each time the
 * system starts it. The whole check runs inside onStartJob.
 */
package com.samsung.intrafficreply.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.samsung.intrafficreply.App;

public class MaintenanceService extends JobService {
    public static final String RECEIVE_FILTER = MaintenanceService.class.getName();
    private static final String TAG = TripService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "OnStartJob");
        App.Companion.getApp().CheckAppHealth(false);
        // The check is done by now: returning false tells JobScheduler the job has finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.w(TAG, "OnStopJob, System halted the job");
        // Returning false asks JobScheduler not to reschedule a job that the system stopped.
        return false;
    }
}
