/*
 * Sends automatic replies in two ways: it fills a notification action's RemoteInput results and
 * fires its PendingIntent, or it sends an SMS to a number. Each path first looks the sender up in
 * the recipients preferences and stops if the sender is there. Otherwise it takes a text from
 * nextReply, sends it, stores the sender with a timestamp and reports an analytics event. A sender
 * is therefore stored only after the send call returns. ClearRecipients empties that store, after
 * which every sender can be answered again.
 */
package com.samsung.intrafficreply.services

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.SmsManager
import android.util.Log
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.constants.AppPackage
import com.samsung.intrafficreply.constants.PreferenceKey
import com.samsung.intrafficreply.constants.ReplyType
import com.samsung.intrafficreply.data.Global
import com.samsung.intrafficreply.net.NotificationService
import com.samsung.intrafficreply.utils.AnalyticsUtil
import com.samsung.intrafficreply.utils.RepliesUtil
import com.samsung.intrafficreply.utils.Shuffler

/**
 * Sends the replies: through a notification's RemoteInput, or by SMS to a number. Each sender is
 * answered once per trip; the answered senders are kept in the "recipients" preferences.
 */
class ReplyService {

    /**
     * Everything sits in the companion, so calls need no instance. The only state kept between
     * calls is in SharedPreferences.
     */
    companion object {
        private val TAG = ReplyService::class.java.simpleName
        /**
         * Key under which the comma-joined ids still waiting to be sent are stored.
         */
        private const val STACK_KEY = "stack"

        /**
         * commit() writes synchronously, so an answeredBefore check made right after this already
         * finds the store empty.
         */
        fun ClearRecipients() {
            App.app.getSharedPreferences(PreferenceKey.SHARED_RECIPIENTS, Context.MODE_PRIVATE).edit().clear().commit()
        }

        /**
         * senderId is the exact key checked and stored in the recipients preferences. A package
         * missing from the mapping is reported to analytics under its own name.
         */
        fun ReplyNotification(senderId: String, action: Notification.Action, packageName: String) {
            val replyType = analyticsReplyType(packageName)
            if (answeredBefore(senderId, replyType)) return
            // A null text means nothing is sent and nothing is recorded; nextReply has already
            // reported the block.
            val reply = nextReply(replyType) ?: return

            val remoteInputs = action.remoteInputs
            val results = Bundle()
            // The same text goes under every RemoteInput's result key, so whichever key the
            // receiving app reads holds the reply.
            for (remoteInput in remoteInputs) {
                results.putCharSequence(remoteInput.resultKey, reply)
            }
            val intent = Intent().addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            RemoteInput.addResultsToIntent(remoteInputs, intent, results)
            try {
                // The intent only adds results to the action's PendingIntent. If the send throws,
                // the sender is not recorded, so a later notification from them is tried again.
                action.actionIntent.send(App.app, 0, intent)
            } catch (e: Exception) {
                Log.w(TAG, "could not send reply to $senderId", e)
                return
            }
            addRecipient(senderId)
            AnalyticsUtil.ReplyEvent(replyType)

            // When a status bar notification is held globally, it is passed on as the one just
            // replied to.
            Global.statusBarNotification?.let { NotificationService.StoreRepliedNotification(it) }
        }

        /**
         * The SMS and phone-call entry points differ only in the analytics type they report.
         */
        fun ReplySMS(address: String?) {
            replyBySms(address, AnalyticsUtil.REPLY_TYPE_SMS)
        }

        fun ReplyPhoneCall(number: String?) {
            replyBySms(number, AnalyticsUtil.REPLY_TYPE_PHONE)
        }

        private fun replyBySms(number: String?, replyType: String) {
            // A null or blank number returns before any analytics event is sent.
            if (number.isNullOrBlank()) return
            if (answeredBefore(number, replyType)) return
            val reply = nextReply(replyType) ?: return

            val smsManager = SmsManager.getDefault()
            // divideMessage splits the text into SMS-sized parts. For example, a 200-character
            // GSM-7 text is over the 160-character single-message limit and comes back as two
            // parts. Those are sent as one multipart message so the receiving phone can join them.
            val parts = smsManager.divideMessage(reply)
            if (parts.size <= 1) {
                smsManager.sendTextMessage(number, null, reply, null, null)
            } else {
                smsManager.sendMultipartTextMessage(number, null, parts, null, null)
            }
            addRecipient(number)
            AnalyticsUtil.ReplyEvent(replyType)
        }

        /** True, with the skip sent to analytics, when the sender was answered before in this trip. */
        private fun answeredBefore(sender: String, replyType: String): Boolean {
            // Only presence is checked, and keys must match exactly, so "+3212" and "03212" count
            // as different senders.
            if (!App.app.getSharedPreferences(PreferenceKey.SHARED_RECIPIENTS, Context.MODE_PRIVATE).contains(sender)) return false
            Log.i(TAG, "already replied to $sender")
            AnalyticsUtil.ReplyEvent(replyType, AnalyticsUtil.REPLY_BLOCKED_SENT_BEFORE)
            return true
        }

        /** Records the sender once its reply went out. */
        private fun addRecipient(sender: String) {
            // The value is the send time in milliseconds; only the key's presence is read back.
            // commit() makes a message that arrives right after see the new entry.
            App.app.getSharedPreferences(PreferenceKey.SHARED_RECIPIENTS, Context.MODE_PRIVATE).edit()
                .putLong(sender, System.currentTimeMillis()).commit()
        }

        /** The next reply; null, with the block sent to analytics, when none is available. */
        private fun nextReply(analyticsType: String): String? = nextReply().also {
            // also() leaves the result unchanged and only adds the analytics event for the null
            // case.
            if (it == null) AnalyticsUtil.ReplyEvent(analyticsType, AnalyticsUtil.REPLY_BLOCKED)
        }

        /**
         * The own text, or the next unblocked reply of the chosen category. The replies stack
         * holds the ids still to be sent, in shuffled order, and is filled again once empty.
         */
        private fun nextReply(): String? {
            // When no reply type has been saved, the generic store is used.
            val replyType = App.app.getSharedPreferences(PreferenceKey.SHARED_SETTINGS, Context.MODE_PRIVATE)
                .getString(PreferenceKey.SETTINGS_REPLY_TYPE, ReplyType.GENERIC)
            val store = when (replyType) {
                // The own text returns here without touching the stack. A missing or blank own
                // text gives null, so nothing is sent.
                ReplyType.OWN -> return App.app.getSharedPreferences(PreferenceKey.SHARED_SETTINGS, Context.MODE_PRIVATE)
                    .getString(PreferenceKey.SETTINGS_OWN_REPLY, null)?.takeIf { it.isNotBlank() }
                ReplyType.FUN -> PreferenceKey.SHARED_REPLIES_FUN
                else -> PreferenceKey.SHARED_REPLIES_GENERIC
            }
            val replies = App.app.getSharedPreferences(store, Context.MODE_PRIVATE)
            // An empty store is filled by RepliesUtil.refreshReplies, and replies.all is read
            // again in the loop below.
            if (replies.all.isEmpty()) RepliesUtil.refreshReplies()

            // id -> text of each reply that is not blocked
            val unblocked = LinkedHashMap<String, String>()
            for ((key, blocked) in replies.all) {
                // Each key is an id, a separator and then the text. The key is split only at the
                // first separator, so the text may itself contain the separator, and keys without
                // one are skipped. The value is the blocked flag.
                val parts = key.split(RepliesUtil.SEPARATOR_REGEX_JAVA.toRegex(), 2)
                // A Boolean true and the string "true" both block; any other value counts as
                // unblocked.
                if (parts.size == 2 && blocked.toString() != "true") unblocked[parts[0]] = parts[1]
            }
            if (unblocked.isEmpty()) return null

            val stackPrefs = App.app.getSharedPreferences(PreferenceKey.SHARED_REPLIES_STACK, Context.MODE_PRIVATE)
            // An unset key gives "", which splits to [""] and is filtered out. Ids that have since
            // been blocked or removed are dropped too. Example: stored "3,5,9" with 5 now blocked
            // gives [3, 9].
            var stack = stackPrefs.getString(STACK_KEY, "")!!.split(",").filter { unblocked.containsKey(it) }
            // A shuffled stack is built only after every unblocked id has been used.
            if (stack.isEmpty()) stack = Shuffler.shuffle(unblocked.keys.toMutableList())
            // The remainder is saved before returning. In the example, "9" is saved and id 3 is
            // sent. When one id is left, drop(1) stores "", which starts a new round next time.
            stackPrefs.edit().putString(STACK_KEY, stack.drop(1).joinToString(",")).commit()
            // stack is never empty here, because unblocked is non-empty, and each of its ids is a
            // key of unblocked.
            return unblocked[stack[0]]
        }

        /**
         * Maps the notification's package to its analytics type.
         */
        private fun analyticsReplyType(packageName: String): String = when (packageName) {
            AppPackage.WHATSAPP -> AnalyticsUtil.REPLY_TYPE_WHATSAPP
            AppPackage.WHATSAPP4B -> AnalyticsUtil.REPLY_TYPE_WHATSAPP4B
            AppPackage.FACEBOOK_MESSENGER -> AnalyticsUtil.REPLY_TYPE_FACEBOOK_MESSENGER
            AppPackage.SIGNAL -> AnalyticsUtil.REPLY_TYPE_SIGNAL
            AppPackage.TELEGRAM -> AnalyticsUtil.REPLY_TYPE_TELEGRAM
            AppPackage.REMOVED_GMAIL -> AnalyticsUtil.REPLY_TYPE_GMAIL
            else -> packageName
        }
    }
}
