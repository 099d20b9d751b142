package com.samsung.intrafficreply.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.samsung.intrafficreply.App

class BootCompleteReceiver : BroadcastReceiver() {
    companion object {
        private val TAG: String = BootCompleteReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive ${intent.action}")
        // QUICKBOOT_POWERON actions cover fast-boot devices that do not send BOOT_COMPLETED.
        when (intent.action) {
            // on BootComplete start the app and it's services
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                // make sure that we start from a clean state
                App.app.Reset()
                App.init(context)
            }
            "android.intent.action.MY_PACKAGE_REPLACED" -> {
                // make sure that we start from a clean state
                App.app.Reset()
                // migrate settings to version updates
                App.app.VersionUpdated()
                App.init(context)
            }
        }
    }
}
