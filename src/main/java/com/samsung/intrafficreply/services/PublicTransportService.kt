package com.samsung.intrafficreply.services

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.core.app.JobIntentService
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.constants.JobID
import com.samsung.intrafficreply.net.WifiSniffer
import com.samsung.intrafficreply.utils.ErrorUtil

/**
 * Service dealing with determining if the user is actually on public transport
 */
class PublicTransportService : JobIntentService() {

    override fun onHandleWork(work: Intent) {
        val action = work.getStringExtra(EXTRA_ACTION)

        Log.i(TAG, "OnHandleWork($action)")

        if (action == null) {
            return
        }

        OnAction(action)
    }

    companion object : WifiSniffer.WifiListener {
        val TAG = PublicTransportService::class.java.simpleName

        private const val RECEIVE_FILTER = "com.samsung.intrafficreply.services.PublicTransportService"

        //seconds in which we recheck with WiFi again
        private const val PUBLIC_TRANSPORT_RECHECK = 15

        const val EXTRA_ACTION = "extra_action"
        const val ACTION_CHECK = "check"

        // sniff Wifi networks to see if we are connected to a public transport network
        var wifi: WifiSniffer? = null

        var checking = false

        /**
         * Enqueue a new task for this process
         *
         * @param context context
         * @param work    basic work details
         */
        fun EnqueueWork(context: Context?, work: Intent) {
            val action = work.getStringExtra(EXTRA_ACTION)

            Log.i(TAG, "EnqueueWork($action)")

            if (ErrorUtil.hasCriticalError()) {
                Log.i(TAG, "App has errors, not triggering public transport check")
                return
            }
            // Each enqueueWork call for this class must use the same job id. A null context throws
            // here.
            JobIntentService.enqueueWork(context!!, PublicTransportService::class.java, JobID.PUBLIC_TRANSPORT_SERVICE, work)
        }

        fun Check() {
            OnAction(ACTION_CHECK)
        }

        // is run when an action has been assigned to this service
        fun OnAction(action: String) {
            if (ACTION_CHECK == action) {
                // Each explicit check resets the counter, so the two sightings needed below must
                // both come from this check run.
                NetworkFound(0)
                CheckPublicTransport()
            }
        }

        // checks if the user is on public transport using Wifi
        fun CheckPublicTransport() {
            // This flag lets the delayed recheck tell a check that is still running apart from one
            // already finished.
            checking = true
            if (wifi == null) {
                wifi = WifiSniffer(this)
            }
            // With Wifi off there is nothing to scan, so the result is reported as not on public
            // transport right away.
            if (!wifi!!.WifiEnabled()) {
                WifiFound(false)
                return
            }
            // The scan result arrives later through OnWifiNetworksFound.
            wifi!!.GetWifiNetworks()
        }

        // amount of times a specific network has been found
        fun NetworkFound(): Int =
            App.app.getSharedPreferences("global", Context.MODE_PRIVATE).getInt("wifi_network_found", 0)

        fun NetworkFound(value: Int) {
            with(App.app.getSharedPreferences("global", Context.MODE_PRIVATE).edit()) {
                putInt("wifi_network_found", value)
                commit()
            }
        }


        // checks the Wifi networks again after a delay
        private fun RecheckPublicTransport() {
            val handler = Handler()
            // The recheck runs 15 seconds later (15 * 1000 ms) and only while the trip is still in
            // the precheck state and a check is running.
            handler.postDelayed({
                if ("state_started_precheck" == TripService.getTripState()) {
                    // already found public transport or not at all, don't check anymore
                    if (checking) {
                        CheckPublicTransport()
                    } else {
                        Log.i(TAG, "RecheckPublicTransport, no need to check as trip has ended prematurely")
                    }
                }
            }, (PUBLIC_TRANSPORT_RECHECK * 1000).toLong())
        }

        fun WifiFound(found: Boolean) {
            WifiFound(found, null)
        }

        // called when the wifi has been found or not found
        fun WifiFound(found: Boolean, ssid: String?) {
            Log.i(TAG, "Wifi found : $found $ssid, ${NetworkFound()} times")

            if (found) {
                // The count is kept in shared preferences, so the first and second sighting can
                // come from separate scans.
                NetworkFound(NetworkFound() + 1)
                // A first match is not trusted on its own and triggers one more scan. Example:
                // found, count 1, recheck, found again, count 2, trip stopped.
                if (NetworkFound() == 1) {
                    // we need to check again to make sure
                    Log.i(TAG, "Found matching wifi network $ssid")
                    Log.i(TAG, "Time to recheck, just to be sure")
                    RecheckPublicTransport()
                } else {
                    Log.i(TAG, "Found matching wifi network ${NetworkFound()} times $ssid")

                    // found a public wifi network at least twice, take action
                    checking = false
                    // The counter is reset to 0 after a decision, so the next trip starts counting
                    // from zero.
                    NetworkFound(0)
                    if ("state_started_precheck" == TripService.getTripState()) {
                        TripService.TripStopOnPublicTransport()
                    }
                }
            } else {
                if (NetworkFound() == 1) {
                    Log.i(TAG, "Wifi found only once")
                } else {
                    Log.i(TAG, "No Wifi found")
                }

                checking = false
                // A miss at any point, including on the recheck after a first match, ends the
                // check as not on public transport.
                NetworkFound(0)

                // the user is not on public transport
                TripService.TripStartNotOnPublicTransport()
            }
        }

        override fun OnWifiNetworksFound(sender: WifiSniffer) {
            val networks = sender.WiFiNetworks

            var found: String? = null
            var ssid: String? = null
            for (network in networks) {
                // SSIDs are compared lowercased with all spaces removed, so "WiFi in de trein"
                // matches.
                ssid = network.toLowerCase().replace(" ", "").trim { it <= ' ' }

                if ("wifiindetrein" == ssid) {
                    Log.i(TAG, "PublicTransport found Dutch NS network")
                    found = "wifiindetrein"
                }

                // Stops at the first match, so ssid holds the matching network; without a match it
                // holds the last network scanned.
                if (found != null) {
                    break
                }
            }

            if (found != null) {
                // found a public transport network
                WifiFound(true, ssid)
            } else {
                // did not find a network
                WifiFound(false)
            }
        }
    }
}
