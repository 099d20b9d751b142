/*
 * Keeps a trip state string in the "global" shared preferences and moves it between started,
 * precheck, paused, waiting and completed. Work intents reach onHandleWork, and the companion
 * helpers call OnAction directly; in both cases the action string and forced flag end up in
 * OnAction. OnAction first applies the autoReply and forced gate, then reads the stored state once
 * and picks a transition. The transitions also start or stop NotificationService, clear
 * ReplyService recipients and play or mute audio through the shared handler. CheckTripState
 * completes a trip that has stayed waiting longer than the timeout.
 */
package com.samsung.intrafficreply.services

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.core.app.JobIntentService
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.R
import com.samsung.intrafficreply.constants.JobID
import com.samsung.intrafficreply.net.NotificationService
import com.samsung.intrafficreply.receivers.AwarenessFenceReceiver
import com.samsung.intrafficreply.receivers.BluetoothReceiver
import com.samsung.intrafficreply.utils.AudioUtil
import com.samsung.intrafficreply.utils.DateUtil
import com.samsung.intrafficreply.utils.ErrorUtil
import com.samsung.intrafficreply.utils.WifiHelper
import java.lang.reflect.Type
import java.util.Date
import kotlin.jvm.JvmStatic

/**
 * Background worker that turns an intent's action and forced extras into a call to OnAction.
 */
class TripService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val action: String? = intent.getStringExtra(EXTRA_ACTION)
        val forced: Boolean = intent.getBooleanExtra(EXTRA_FORCED, false)
        Log.i(TAG, "OnHandleWork() action : $action, forced : $forced")
        // An intent without an action is dropped here; forced defaults to false when the extra is
        // absent.
        action ?: return
        OnAction(action, forced)
    }


    companion object {

        // Unique job ID for this service.
        private const val JOB_ID = JobID.TRIP_SERVICE

        val TAG: String = TripService::class.java.simpleName

        const val RECEIVE_FILTER = "com.samsung.intrafficreply.services.TripService"

        // - - - actions - - - - - - - - - -
        const val EXTRA_ACTION = "extra_action"
        /**
         * When true, lets an action pass OnAction's gate while autoReply is off.
         */
        const val EXTRA_FORCED = "extra_forced"

        const val ACTION_START = "trip_start"
        const val ACTION_PAUSE = "trip_pause"
        const val ACTION_RESUME = "trip_resume"
        const val ACTION_WAIT = "trip_wait"
        const val ACTION_CONTINUE = "trip_continue"
        const val ACTION_COMPLETE = "trip_complete"
        const val ACTION_START_NOT_ON_PUBLIC_TRANSPORT = "trip_start_not_on_public_transport"
        const val ACTION_STOP_ON_PUBLIC_TRANSPORT = "trip_stop_on_public_transport"

        // - - - states - - - - - - - - - -
        const val STATE_STARTED = "state_started"
        /**
         * Set while PublicTransportService.Check runs; completing from here skips the
         * notification, NotificationService.Stop and the sounds.
         */
        const val STATE_STARTED_PRECHECK = "state_started_precheck"
        const val STATE_PAUSED = "state_paused"
        const val STATE_WAITING = "state_waiting"
        /**
         * Waiting entered from STATE_PAUSED; continuing or starting from it returns to
         * STATE_PAUSED rather than STATE_STARTED.
         */
        const val STATE_WAITING_WHILE_PAUSED = "state_waiting_while_paused"
        const val STATE_COMPLETED = "state_completed"

        // - - - - -
        const val WAITING_TIMEOUT: Int = 5*60


        /**
         * A null intent is ignored, while a missing action is only logged and still enqueued
         * (onHandleWork then drops it); a null context throws at the !! below.
         */
        fun enqueueWork(context: Context?, work: Intent?) {
            work ?: return
            val action: String? = work.getStringExtra(EXTRA_ACTION)
            action?.let {
                Log.i(TAG, "EnqueueWork, action : $action")
            } ?: run {
                Log.w(TAG, "EnqueueWork, missing action")
            }
            enqueueWork(context!!, TripService::class.java, JOB_ID, work)
        }

        @JvmStatic
        fun getTripState(): String {
            val pref = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
            // Returns "" when nothing is stored; "" matches no STATE_ constant, so ACTION_START
            // treats it like a finished trip.
            return pref.getString("trip_state", "") ?: ""
        }

        @JvmStatic
        fun setTripState(state: String) {
            val pref = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
            val edit = pref.edit()
            edit.putString("trip_state", state)
            // commit writes synchronously, so a later getTripState in the same call chain sees the
            // new value; its success result is ignored.
            edit.commit()
        }

        fun Init() {
            Log.i(NotificationService.TEST_TAG, "Init()")
            Log.i(TAG, "Init()")
            Log.i(TAG, "App.AutoReply                      : ${App.app.autoReply}")
            Log.i(NotificationService.TEST_TAG, "App.AutoReply                      : ${App.app.autoReply}")
            Log.i(TAG, "App.AutoReplyOffByUserOnHomescreen : ${App.app.autoReplyOffByUserOnHomescreen}")
            Log.i(NotificationService.TEST_TAG, "App.AutoReplyOffByUserOnHomescreen : ${App.app.autoReply}, ${App.app.autoReplyOffByUserOnHomescreen}")

            // Starts a forced trip only when autoReply is off and was not turned off by the user
            // on the homescreen; OnAction's gate then lets the start through.
            if (!App.app.autoReply && !App.app.autoReplyOffByUserOnHomescreen) {
                Log.i(TAG, "user forced tripstart")
                ReplyService.ClearRecipients()
                TripStart(true)
            }
        }

        @JvmStatic
        fun TripStart(forced: Boolean = false) {
            // critical error
            if (ErrorUtil.hasCriticalError()) return

            OnAction(ACTION_START, forced)
        }

        @JvmStatic
        fun TripPause(forced: Boolean) {
            OnAction(ACTION_PAUSE, forced)
        }

        @JvmStatic
        fun TripResume(forced: Boolean) {
            OnAction(ACTION_RESUME, forced)
        }

        fun TripWait(forced: Boolean) {
            OnAction(ACTION_WAIT, forced)
        }

        fun TripContinue(forced: Boolean) {
            OnAction(ACTION_CONTINUE, forced)
        }

        @JvmStatic
        fun TripComplete(forced: Boolean = false) {
            OnAction(ACTION_COMPLETE, forced)
        }

        @JvmStatic
        fun TripStopOnPublicTransport() {
            // Not forced, so OnAction drops it while autoReply is off.
            OnAction(ACTION_STOP_ON_PUBLIC_TRANSPORT)
        }

        @JvmStatic
        fun TripStartNotOnPublicTransport() {
            // critical error
            if (ErrorUtil.hasCriticalError()) return

            OnAction(ACTION_START_NOT_ON_PUBLIC_TRANSPORT)
        }

        /**
         * Handler() binds to the Looper of the thread that first initializes the companion; shared
         * so each new delayed mute can cancel the previous pending one.
         */
        private val handler = Handler()

        fun OnAction(action: String) {
            OnAction(action, false)
        }

        fun OnAction(action: String, forced: Boolean) {

            Log.i(TAG, "action: $action, forced: $forced, currentTripState: ${getTripState()}, autoReply: ${App.app.autoReply}, AutoReplyOffByUserOnHomescreen: ${App.app.autoReplyOffByUserOnHomescreen},BluetoothReceiver.autoStartTrigger: ${BluetoothReceiver.autoStartTrigger}, WifiHelper.autoStartTrigger: ${WifiHelper.autoStartTrigger}")

            // Gate example: autoReply off, forced true, autoReplyOffByUserOnHomescreen true, so
            // ACTION_PAUSE returns here and only ACTION_COMPLETE continues; with forced false
            // every action stops.
            if (!App.app.autoReply) {
                if (!forced) {
                    Log.i(TAG, "autoreply is off in settings, not continuing with task")
                    return;
                } else {
                    Log.i(TAG, "autoreply is off in settings, but forced so continuing with task")

                    if (App.app.autoReplyOffByUserOnHomescreen) {
                        // only continue user forcing TRIPCOMPLETE do go through
                        if (ACTION_COMPLETE != action) {
                            return
                        }

                    }

                }
            }

            // Read once; the nested OnAction and TripContinue calls below read the state again.
            val tripState: String = getTripState()

            when (action) {

                ACTION_START -> {
                    if (tripState == STATE_STARTED || tripState == STATE_STARTED_PRECHECK) {
                        // trip already started
                        return
                    }
                    if (App.app.autoReply) {
                        // A Bluetooth or Wi-Fi trigger skips the public transport check; forced is
                        // false, which passes the gate because autoReply is true in this branch.
                        if (BluetoothReceiver.autoStartTrigger || WifiHelper.autoStartTrigger) {
                            // explicitly call ACTION_START_NOT_ON_PUBLIC_TRANSPORT
                            OnAction(ACTION_START_NOT_ON_PUBLIC_TRANSPORT)
                            return
                        }
                        when (tripState) {

                            // A start while waiting resumes the waiting trip instead of restarting
                            // it.
                            STATE_WAITING -> {
                                TripContinue(forced)
                                return
                            }

                            STATE_WAITING_WHILE_PAUSED -> {
                                setTripState(STATE_PAUSED)
                                return
                            }
                            STATE_PAUSED -> {
                                return
                            }
                        }
                        // otherwise check for public transport before starting
                        setTripState(STATE_STARTED_PRECHECK)
                        // PRECHECK is stored before Check runs, so another ACTION_START meanwhile
                        // returns at the already-started guard above.
                        PublicTransportService.Check()
                        return
                    }

                    // AUTOREPLY NOT SET - explicitly call ACTION_START_NOT_ON_PUBLIC_TRANSPORT
                    OnAction(ACTION_START_NOT_ON_PUBLIC_TRANSPORT, true)
                }

                ACTION_START_NOT_ON_PUBLIC_TRANSPORT -> {
                    // check if currently paused.  do not resume if paused.
                    when (tripState) {
                        // A paused trip stays paused even if a start arrives.
                        STATE_PAUSED, STATE_WAITING_WHILE_PAUSED -> {
                            return
                        }
                    }
                    // Resetting both check timestamps makes CheckTripState measure from trip
                    // start; tripStartTimestamp uses wall-clock milliseconds from Date, a separate
                    // source from DateUtil.epoch.
                    val epoch = DateUtil.epoch
                    App.app.lastErrorCheckTimestamp = epoch
                    App.app.lastStateCheckTimestamp = epoch
                    App.app.tripStartTimestamp = Date().time
                    AppNotificationService.Show("type_trip_start")
                    setTripState(STATE_STARTED)
                    NotificationService.Start()
                    ReplyService.ClearRecipients()
                    AudioUtil.playAudio(R.raw.trip_start)
                    // Clearing pending callbacks first leaves only one delayed mute queued on the
                    // shared handler.
                    handler.removeCallbacksAndMessages(null)
                    AudioUtil.delayedMuteAudio(handler)
                }

                ACTION_PAUSE -> {
                    // check if currently paused. do not pause if paused already
                    if (tripState == STATE_PAUSED || tripState == STATE_WAITING_WHILE_PAUSED) return

                    AppNotificationService.Show("type_trip_pause")
                    setTripState(STATE_PAUSED)

                    NotificationService.Stop()
                    // Undoes any mute from the start or resume path.
                    AudioUtil.unmuteAudio()
                }

                ACTION_RESUME -> {
                    // check if currently paused
                    when (tripState) {
                        // Both paused states resume straight to STARTED, so a wait begun while
                        // paused ends here without passing through STATE_PAUSED.
                        STATE_PAUSED, STATE_WAITING_WHILE_PAUSED -> {
                            AppNotificationService.Show("type_trip_resume")
                            setTripState(STATE_STARTED)
                            NotificationService.Start()
                            handler.removeCallbacksAndMessages(null)
                            AudioUtil.delayedMuteAudio(handler)
                        }
                    }
                }

                ACTION_WAIT -> {
                    // From any other state, including completed or "", the wait is ignored.
                    when (tripState) {
                        STATE_STARTED, STATE_STARTED_PRECHECK -> {
                            setTripState(STATE_WAITING)
                        }
                        STATE_PAUSED -> {
                            setTripState(STATE_WAITING_WHILE_PAUSED)
                        }
                    }
                }

                ACTION_CONTINUE -> {
                    // Leaves each waiting state for the state it came from; other states are
                    // untouched.
                    when (tripState) {
                        STATE_WAITING -> {
                            setTripState(STATE_STARTED)
                        }
                        STATE_WAITING_WHILE_PAUSED -> {
                            setTripState(STATE_PAUSED)
                        }
                    }
                }

                ACTION_COMPLETE -> {
                    when (tripState) {
                        // A full completion from any active state; STATE_COMPLETED and "" fall
                        // through, so completing twice does nothing.
                        STATE_STARTED, STATE_PAUSED, STATE_WAITING, STATE_WAITING_WHILE_PAUSED -> {
                            AppNotificationService.Show("type_trip_complete")
                            setTripState(STATE_COMPLETED)
                            NotificationService.Stop()
                            ReplyService.ClearRecipients()
                            AudioUtil.unmuteAudio()
                            AudioUtil.playAudio(R.raw.trip_complete)
                            // -1 marks no trip in progress.
                            App.app.tripStartTimestamp = -1
                        }
                        // The precheck never started notifications or sound, so only the stored
                        // state and recipients are reset.
                        STATE_STARTED_PRECHECK -> {
                            ReplyService.ClearRecipients()
                            setTripState(STATE_COMPLETED)
                            App.app.tripStartTimestamp = -1
                        }
                    }
                }

                // Unlike ACTION_COMPLETE, this applies in every state, including paused, and
                // neither unmutes nor plays a sound.
                ACTION_STOP_ON_PUBLIC_TRANSPORT -> {
                    setTripState(STATE_COMPLETED)
                    NotificationService.Stop()
                    ReplyService.ClearRecipients()
                }
            }
        }

        var autoStartTrigger: List<Type>
            get() {
                val mutableList = mutableListOf<Type>()
                if (BluetoothReceiver.autoStartTrigger) mutableList.add(BluetoothReceiver::class.java)
                if (WifiHelper.autoStartTrigger) mutableList.add(WifiHelper::class.java)
                if (mutableList.isEmpty()) mutableList.add(AwarenessFenceReceiver::class.java)
                return mutableList
            }
            set(value) {
                // Each flag is true only if its class is in the list; setting
                // [AwarenessFenceReceiver] clears both flags. AwarenessFenceReceiver.Start runs on
                // every assignment.
                BluetoothReceiver.autoStartTrigger = value.contains(BluetoothReceiver::class.java)
                WifiHelper.autoStartTrigger = value.contains(WifiHelper::class.java)
                AwarenessFenceReceiver.Start()
            }

        /**
         * Only the two waiting states can time out; WAITING_TIMEOUT is 5*60 = 300 in
         * DateUtil.epoch units, doubled to 600 while paused.
         */
        fun CheckTripState() {
            if (!App.app.autoReply) return
            val lastStateCheckTimestamp: Long = App.app.lastStateCheckTimestamp
            val epoch: Long = DateUtil.epoch
            // Measured from the last stored check, not from when waiting began, because the early
            // returns below skip the timestamp update.
            val elapsed: Long = epoch - lastStateCheckTimestamp
            when (val tripState: String = getTripState()) {
                // check if trip should have completed
                STATE_WAITING -> {
                    // Example: a check at 1000 while STARTED stores 1000; after waiting begins, a
                    // check at 1200 returns early, and one at 1301 gives 301 > 300, so the trip
                    // completes.
                    if (elapsed <= WAITING_TIMEOUT) return
                    TripComplete(true)
                }
                // check if trip should have completed
                STATE_WAITING_WHILE_PAUSED -> {
                    if (elapsed <= (WAITING_TIMEOUT * 2)) return
                    TripComplete(true)
                }
            }
            // Reached in non-waiting states and after a timeout completion, but not when a wait is
            // still within its limit.
            App.app.lastStateCheckTimestamp = epoch
        }

    }
}
