package com.samsung.intrafficreply.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.services.ReplyService
import com.samsung.intrafficreply.utils.ErrorUtil
import com.samsung.intrafficreply.utils.RepliesUtil

/**
 * We listen to phone calls being ended and reply to them if captured
 * If the phone call was answered, we don't need to reply
 */
class PhonecallReceiver : BroadcastReceiver() {

    companion object {
        private val TAG: String = PhonecallReceiver::class.java.simpleName

        /**
         * Reads the dialer flag from "active_applications"; a value stored as a string or a
         * boolean both count when its text is "true".
         */
        var phoneApplicationActivated: Boolean
            get() {
                val sharedPreferences =
                    App.app.getSharedPreferences("active_applications", Context.MODE_PRIVATE)
                val map = sharedPreferences.all
                for ((key, value) in map.entries) {
                    val valueCompare = value?.toString()?.lowercase() == "true"
                    if (key == "com.android.dialer" && valueCompare) {
                        return true
                    }
                }
                return false
            }
            set(value) {
                val sharedPreferences =
                    App.app.getSharedPreferences("active_applications", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putBoolean("com.android.dialer", value)
                editor.commit()
            }

        // track phone calls that are answered
        var phonecallAnswered: String? = null
        fun Init() {

        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        App.app.CheckAppHealth(true)
        // Error, reply-mode and dialer checks come before reading any extras, so no state changes
        // while replies are off.
        if (ErrorUtil.hasCriticalError()) {
            Log.i(TAG, "App has errors, phone-call not been handled")
            return
        }
        if (!RepliesUtil.shouldReact()) {
            Log.i(TAG, "RepliesUtil.ShouldReact() : ${RepliesUtil.shouldReact()}")
            return
        }

        if (!phoneApplicationActivated) {
            Log.i(TAG, "PhoneApplicationActivated : ${phoneApplicationActivated}")
            return
        }

        val extra = intent.extras
        if (extra != null) {
            // The keys "state" and "incoming_number" are the values of
            // TelephonyManager.EXTRA_STATE and EXTRA_INCOMING_NUMBER.
            val state = extra["state"] as String?
            val phonenumber = extra["incoming_number"] as String?
            if (state == null) {
                return
            }

            if (state == TelephonyManager.EXTRA_STATE_RINGING) {
                // We got an incoming call, reset phonecallAnswered
                Log.i(TAG, "phonecall incoming, ring state : $state")
                phonecallAnswered = null
            } else if (state == TelephonyManager.EXTRA_STATE_IDLE) {
                // The phone call has ended
                Log.i(TAG, "phonecall ended, ring state : $state")
                // IDLE after OFFHOOK means the call was answered or was outgoing, so no reply is
                // sent; the mark stays until the next call rings, as the phone may send IDLE twice
                // (without and with the number). IDLE straight after RINGING means missed.
                if (phonecallAnswered == null) {
                    // The phonecall wasn't answered, react
                    ReplyService.ReplyPhoneCall(phonenumber)
                }
            } else if (state == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                //Transition of ringing->offhook are pickups of incoming calls
                Log.i(TAG, "phonecall answering, ring state : $state")
                // This phone call was answered, also when the broadcast carries no number
                phonecallAnswered = phonenumber ?: ""
            } else {
                // Should never get here
                Log.w(TAG, "phonecall, state unknown : $state")
            }
        }
    }
}
