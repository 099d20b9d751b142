package com.samsung.intrafficreply.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.samsung.intrafficreply.App;

/**
 * Scheduled health check that hands the work to the App's CheckAppHealth.
 */
public class MaintenanceService extends JobService {
    public static final String RECEIVE_FILTER = MaintenanceService.class.getName();
    private static final String TAG = TripService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "OnStartJob");
        App.Companion.getApp().CheckAppHealth(false);
        // Returning true tells JobScheduler the job is still running, and it stays counted as
        // running until jobFinished is called for it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.w(TAG, "OnStopJob, System halted the job");
        // Returning false asks JobScheduler not to reschedule a job it stopped.
        return false;
    }
}
