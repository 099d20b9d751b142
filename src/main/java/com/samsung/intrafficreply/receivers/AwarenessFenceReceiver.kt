/*
 * Drives TripService from Awareness API activity fences for being in a vehicle, on a bicycle, on
 * foot or still. SetupFences registers the four fences with one PendingIntent aimed at this class
 * and registers a single dynamic receiver. Each fence change reaches onReceive, which drops it
 * under several app-wide conditions and otherwise maps the fence key, fence state and current trip
 * state to a start, wait or complete call. Entering a vehicle or bicycle starts the trip directly
 * only when GPS is off. Otherwise the start waits for GpsService's threshold result in
 * onSpeedThreshold, which then detaches the listener.
 */
package com.samsung.intrafficreply.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.google.android.gms.awareness.Awareness
import com.google.android.gms.awareness.fence.AwarenessFence
import com.google.android.gms.awareness.fence.DetectedActivityFence
import com.google.android.gms.awareness.fence.FenceState
import com.google.android.gms.awareness.fence.FenceUpdateRequest
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.constants.PreferenceKey
import com.samsung.intrafficreply.interfaces.OnSpeedThresholdListener
import com.samsung.intrafficreply.services.GpsService
import com.samsung.intrafficreply.services.TripService
import com.samsung.intrafficreply.utils.ErrorUtil
import com.samsung.intrafficreply.utils.SpeechUtil
import com.samsung.intrafficreply.utils.WifiHelper

class AwarenessFenceReceiver : BroadcastReceiver() {

    /**
     * Runs CheckAppHealth first. It then drops the event if autoreply is off, the user switched it
     * off on the home screen, a critical error exists, or a Wi-Fi or Bluetooth trigger is active.
     * A dropped change is not stored, so the next fence change is the next chance to react.
     */
    override fun onReceive(context: Context, intent: Intent) {
        App.app.CheckAppHealth()

        // === Autoreply Off -> don't react on this ===
        if (!App.app.autoReply) {
            Log.i(TAG, "user controlling trip directly, no need to handle awareness fence")
            return
        }

        // === User off autoreply -> don't react to this ===
        if (App.app.autoReplyOffByUserOnHomescreen) {
            Log.i(TAG, "user has selected to not respond from the homescreen")
            return
        }

        // === Currently having critical errors -> don't do anything ===
        if (ErrorUtil.hasCriticalError()) {
            Log.i(TAG, "App has errors, not processing fence")
            return
        }

        // === Currently reacting on Wifi/Bluetooth. -> act on this, not on fences ===
        if (BluetoothReceiver.autoStartTrigger || WifiHelper.autoStartTrigger) {
            return
        }

        // Returns when the intent carries no fence data.
        val fenceState = FenceState.extract(intent) ?: return

        // A FALSE state matters only for the vehicle and bicycle keys. Trip states are compared as
        // literal strings, and any state not listed does nothing. Example: leaving in_vehicle
        // during state_started stops the speed check and calls TripWait(false), while during
        // state_started_precheck it completes the trip instead.
        if (fenceState.currentState == FenceState.FALSE) {
            when (fenceState.fenceKey) {
                FENCE_IN_VEHICLE, FENCE_ON_BICYCLE -> {
                    Log.i(TAG, "vehicle/bicycle, stopped")
                    when (TripService.getTripState()) {
                        "state_started_precheck" -> {
                            StopCheckGpsSpeed()
                            TripService.TripComplete(false)
                        }
                        "state_started" -> {
                            StopCheckGpsSpeed()
                            TripService.TripWait(false)
                        }
                        "state_paused" -> {
                            StopCheckGpsSpeed()
                            TripService.TripWait(false)
                        }
                    }
                }
            }
        }
        // UNKNOWN matches neither block. Entering a vehicle or bicycle only requests a speed
        // check, while on foot completes the trip whatever its state.
        if (fenceState.currentState == FenceState.TRUE) {
            when (fenceState.fenceKey) {
                FENCE_IN_VEHICLE -> {
                    Log.i(TAG, "vehicle, requesting tripstart()")
                    SpeechUtil.speak("vehicle starting")
                    CheckGpsSpeed()
                }
                FENCE_ON_FOOT -> {
                    Log.i(TAG, "on foot, requesting tripcomplete()")
                    SpeechUtil.speak("on foot starting")
                    StopCheckGpsSpeed()
                    TripService.TripComplete(false)
                }
                FENCE_ON_BICYCLE -> {
                    Log.i(TAG, "bicycle, requesting tripstart()")
                    SpeechUtil.speak("bicycle starting")
                    CheckGpsSpeed()
                }
                // Mirrors the FALSE handling above: completes a trip still in precheck, and
                // otherwise waits.
                FENCE_STILL -> when (TripService.getTripState()) {
                    "state_started_precheck" -> {
                        Log.i(TAG, "still, requesting tripcomplete()")
                        SpeechUtil.speak("still awaiting precheck")
                        StopCheckGpsSpeed()
                        TripService.TripComplete(false)
                    }
                    "state_started" -> {
                        Log.i(TAG, "still, requesting wait()")
                        SpeechUtil.speak("still during trip")
                        StopCheckGpsSpeed()
                        TripService.TripWait(false)
                    }
                    "state_paused" -> {
                        Log.i(TAG, "still, requesting wait()")
                        SpeechUtil.speak("still during paused")
                        StopCheckGpsSpeed()
                        TripService.TripWait(false)
                    }
                }
            }
        }
    }

    /**
     * Maps the fence state to a word, left empty for any other value, then speaks it with the key
     * and logs the trip state, key, state and last update time.
     */
    fun DEBUG_FenceState(fenceState: FenceState) {
        App.app.getSharedPreferences(PreferenceKey.SHARED_GLOBAL, Context.MODE_PRIVATE)
        var state = ""
        when (fenceState.currentState) {
            FenceState.FALSE -> state = "false"
            FenceState.TRUE -> state = "true"
            FenceState.UNKNOWN -> state = "unknown"
        }
        SpeechUtil.speak("debugging fence " + fenceState.fenceKey + " " + state)
        Log.i(TAG, "==================================================")
        Log.i(TAG, "AwarenessFenceReceiver")
        Log.i(TAG, "--------------------------------------------------")
        Log.i(TAG, "trip state          : " + TripService.getTripState())
        Log.i(TAG, "key                 : " + fenceState.fenceKey)
        Log.i(TAG, "state               : $state")
        Log.i(TAG, "last fence  time    : " + fenceState.lastFenceUpdateTimeMillis)
        Log.i(TAG, "==================================================")
    }

    /**
     * The companion itself is the OnSpeedThresholdListener given to GpsService, so speed results
     * arrive in onSpeedThreshold below.
     */
    companion object : OnSpeedThresholdListener {
        // === Transportation Fence Keys ===
        const val FENCE_IN_VEHICLE = "in_vehicle"
        const val FENCE_ON_BICYCLE = "on_bicycle"
        const val FENCE_ON_FOOT = "on_foot"
        const val FENCE_STILL = "still"
        const val FENCE_HEADPHONE = "headphone"
        /**
         * Action of the IntentFilter used when SetupFences registers the dynamic receiver.
         */
        const val RECEIVE_FILTER = "com.samsung.intrafficreply.receivers.AwarenessFenceReceiver"
        internal val TAG = AwarenessFenceReceiver::class.java.simpleName

        fun CheckGpsSpeed() { // if gps is not enabled on the device, start the trip without checking the speed
            if (!GpsService.isGpsEnabled) {
                Log.i(TAG, "no gps/location enabled : start trip without checking")
                TripService.TripStart(false)
                return
            }

            // delay start until we know if we're fast enough
            GpsService.startSpeedCheck()
            // The listener is set after the check starts, and nothing here starts a trip until
            // onSpeedThreshold fires.
            GpsService.listener = this
        }

        /**
         * Reads speedThresholdExceeded once: above the threshold the trip starts, otherwise it
         * completes. Both calls pass no argument, unlike the false passed elsewhere. Stopping
         * afterwards makes one check yield one decision.
         */
        override fun onSpeedThreshold() {
            if (GpsService.speedThresholdExceeded) {
                Log.i(TAG, "gps : fast enough to start")
                TripService.TripStart()
            } else {
                Log.i(TAG, "gps : too slow to start")
                TripService.TripComplete()
            }
            StopCheckGpsSpeed()
        }

        fun CheckState() {
        }

        /**
         * onReceive calls this before every TripComplete or TripWait, so a pending speed check
         * cannot later start a trip the fences have just ended.
         */
        fun StopCheckGpsSpeed() {
            GpsService.stopSpeedCheck()
            GpsService.listener = null
        }

        /**
         * Calling this again registers no second receiver, because SetupFences checks for null
         * first.
         */
        fun Start() {
            Log.i(TAG, "Start")
            SetupFences()
        }

        /** The one receiver instance registered for RECEIVE_FILTER; Stop unregisters it. */
        var receiver: AwarenessFenceReceiver? = null

        /**
         * Unregisters only the dynamic receiver, and the fences added by SetupFences stay
         * registered with the Awareness API. A second call finds receiver null and does nothing.
         */
        fun Stop() {
            Log.i(TAG, "Stop")
            receiver?.let { App.app.unregisterReceiver(it) }
            receiver = null
        }

        /**
         * Registers a receiver instance unless one is registered already. The PendingIntent
         * targets this class explicitly, using request code 0 and no flags.
         */
        fun SetupFences() {
            Log.i(TAG, "SetupFences")
            val intent = Intent(App.app, AwarenessFenceReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(App.app, 0, intent, 0)
            if (receiver == null) {
                receiver = AwarenessFenceReceiver()
                App.app.registerReceiver(receiver, IntentFilter(RECEIVE_FILTER))
            }

            // Create the activity fences.
            val inVehicleFence: AwarenessFence = DetectedActivityFence.during(DetectedActivityFence.IN_VEHICLE)
            val onBicycleFence: AwarenessFence = DetectedActivityFence.during(DetectedActivityFence.ON_BICYCLE)
            val onFootFence: AwarenessFence = DetectedActivityFence.during(DetectedActivityFence.ON_FOOT)
            val stillFence: AwarenessFence = DetectedActivityFence.during(DetectedActivityFence.STILL)
            // Each during-fence is TRUE while the detected activity matches and FALSE otherwise.
            // The keys added here come back as fenceKey in onReceive, so they must match its when
            // branches. FENCE_HEADPHONE is not registered.
            val fenceUpdateRequest = FenceUpdateRequest.Builder()
                .addFence(FENCE_IN_VEHICLE, inVehicleFence, pendingIntent)
                .addFence(FENCE_ON_BICYCLE, onBicycleFence, pendingIntent)
                .addFence(FENCE_ON_FOOT, onFootFence, pendingIntent)
                .addFence(FENCE_STILL, stillFence, pendingIntent)
                .build()
            val fenceClient = Awareness.getFenceClient(App.app)
            // The update is asynchronous and its listeners only log. On failure the fences are not
            // updated, and nothing here retries.
            fenceClient.updateFences(fenceUpdateRequest)
                .addOnSuccessListener { Log.i(TAG, "request success") }
                .addOnFailureListener { e: Exception ->
                    Log.i(TAG, "request failure")
                    e.printStackTrace()
                    Log.i(TAG, e.message.toString())
                }
                .addOnCanceledListener { Log.i(TAG, "request canceled") }
                .addOnCompleteListener { Log.i(TAG, "request complete") }
        }
    }
}
