/*
 * Forwards trip broadcasts to TripService.OnAction, passing the "extra_action" string and the
 * "extra_forced" flag. A broadcast without an action is ignored.
 */
package com.samsung.intrafficreply.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.samsung.intrafficreply.services.TripService

/**
 * Receiver for trip service actions
 */
class TripServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.getStringExtra("extra_action")

        // This defaults to false when the broadcast carries no "extra_forced" extra.
        val forced = intent.getBooleanExtra("extra_forced", false)

        intent.setClass(context, TripService::class.java)

        if (action == null) {
            return
        }

        TripService.OnAction(action, forced)
    }

    companion object {
        const val TAG = "com.samsung.intrafficreply.services.TripServiceReceiver"
    }
}
