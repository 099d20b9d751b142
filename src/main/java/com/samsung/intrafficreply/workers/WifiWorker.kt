/*
 * Runs as a WorkManager job that creates a WifiHelper, registers its Wi-Fi callback with the
 * application context and reports success at once. Later network events are handled by that
 * callback, not by this job.
 */
package com.samsung.intrafficreply.workers

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.samsung.intrafficreply.net.NotificationService
import com.samsung.intrafficreply.utils.WifiHelper

class WifiWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    companion object {
        const val TAG = "WifiWorker"
    }

    override fun doWork(): Result {
        Log.i(NotificationService.TEST_TAG, "doWork")

        val wifiHelper = WifiHelper()
        wifiHelper.startListening(applicationContext)

        return Result.success()
    }
}
