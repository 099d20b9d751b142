/*
 * Answers incoming SMS broadcasts by handing each sender's address to ReplyService.ReplySMS. A
 * message is only handled when three checks pass in order: no critical app error, RepliesUtil
 * allows reacting, and a messaging package is switched on in the "active_applications"
 * preferences. Voicemail placeholders, status reports and senders named "voicemail" are skipped.
 */
package com.samsung.intrafficreply.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.services.ReplyService
import com.samsung.intrafficreply.utils.ErrorUtil
import com.samsung.intrafficreply.utils.RepliesUtil
import java.util.Locale

class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "incoming SMS")

        App.app.CheckAppHealth(true)

        if (ErrorUtil.hasCriticalError()) {
            Log.i(TAG, "App has errors, SMS not been handled")
            return
        }

        if (!RepliesUtil.shouldReact()) {
            return // we should not react to anything right now
        }

        if (!smsApplicationActivated) {
            return
        }

        // A long SMS can arrive split into several parts, so the array may hold more than one
        // entry from the same sender, and ReplySMS is called once for each entry.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        for (i in 0 until messages.size) {
            try {
                val sms = messages[i]
                // This returns from onReceive rather than skipping to the next entry, so any later
                // entries in the same intent are not handled.
                if (sms.isMWISetMessage) {
                    // this is a message left by phone as 'voice mail' place holder
                    return
                }
                if (sms.isStatusReportMessage) {
                    return // status report, ignore this one
                }

                // A null originating address throws here; the catch below logs it and the loop
                // moves on. The trim drops surrounding spaces and control characters, so "
                // VoiceMail " matches.
                if (sms.originatingAddress!!.toLowerCase(Locale.getDefault()).trim { it <= ' ' } == "voicemail") {
                    return
                }

                ReplyService.ReplySMS(sms.originatingAddress)
            } catch (ex: Exception) {
                Log.w(TAG, "could not handle the SMS", ex)
            }

        }
    }

    companion object {
        private val TAG = SmsReceiver::class.java.simpleName

        // is the sms application enabled in the settings
        val smsApplicationActivated: Boolean
            get() {
                val prefs = App.app.getSharedPreferences("active_applications", Context.MODE_PRIVATE)
                // Every stored entry is scanned. A value counts as enabled when its string form is
                // "true", whether it was stored as a boolean or a string.
                val publicPackages = prefs.all
                val keys = publicPackages.keys
                val defaultPackage = Telephony.Sms.getDefaultSmsPackage(App.app)

                for (key in keys) {
                    val value = publicPackages[key]
                    val enabled = value != null && value.toString().toLowerCase(Locale.getDefault()) == "true"

                    if (key == defaultPackage && enabled) {
                        return true
                    }

                    // This key enables replies even when it is not the default SMS package; e.g.
                    // {that key: true} with another default app still returns true.
                    if (key == "com.google.android.apps.messaging" && enabled) {
                        return true
                    }
                }

                return false
            }

        fun Init() {
        }

        fun setSmsApplicationActivated(value: Boolean) {
            val prefs = App.app.getSharedPreferences("active_applications", Context.MODE_PRIVATE)
            val prefsEditor = prefs.edit()
            prefsEditor.putBoolean("com.google.android.apps.messaging", value)
            // commit writes synchronously, so the getter above sees the new value immediately.
            prefsEditor.commit()
        }
    }
}
