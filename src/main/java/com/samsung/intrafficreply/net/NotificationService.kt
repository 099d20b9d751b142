/*
 * Listens to posted status-bar notifications and, while a trip is in the started or waiting state,
 * answers messages from enabled apps by finding a reply action and handing it to ReplyService.
 * Each incoming notification goes through onNotificationPosted, which filters by trip state,
 * RepliesUtil.shouldReact, the active_applications preferences and group-chat markers. It then
 * checks storedNotifications for duplicates before resolving the app's reply key and calling
 * SendReplyIntent. storedNotifications maps a sender id to the last message text seen, and it is
 * rebuilt whenever this app posts its own notification. Companion state records binding and
 * connection status, and two companion helpers repost notifications under this app's icon.
 */
package com.samsung.intrafficreply.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.SpannableString
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.R
import com.samsung.intrafficreply.constants.AppPackage
import com.samsung.intrafficreply.constants.NotificationID
import com.samsung.intrafficreply.constants.SupportedApplication
import com.samsung.intrafficreply.data.Global
import com.samsung.intrafficreply.services.ReplyService
import com.samsung.intrafficreply.services.TripService
import com.samsung.intrafficreply.utils.LocaleUtil
import com.samsung.intrafficreply.utils.RepliesUtil
import com.samsung.intrafficreply.utils.StringUtil

import java.util.Locale
import java.util.Random

/**
 * Runs as a notification listener; the companion's instance and _connected fields mirror its
 * binding and connection callbacks so other code can query them without a reference.
 */
class NotificationService : NotificationListenerService() {

    /**
     * Keys are sender ids and values are the latest message text. A sender missing here is treated
     * as new, while a sender already present is subject to the five-second duplicate rule in
     * onNotificationPosted. The map starts empty rather than null, and each use checks for null
     * first.
     */
    var storedNotifications: MutableMap<String, String>? = HashMap<String, String>()
    var whitelistedApps: MutableList<String> = ArrayList()

    companion object {
        private val TAG = NotificationService::class.java.simpleName
        private const val RECEIVE_FILTER = "android.service.notification.NotificationListenerService"

        // Set true in onListenerConnected and false in onListenerDisconnected; IsConnected only
        // reads it.
        var _connected = false
        // When true at connection time, onListenerConnected calls Stop.
        var requestedUnbind = false
        // Holds the bound service from onBind until onUnbind, otherwise null.
        var instance: NotificationService? = null

        val TEST_TAG = "NotifTesting"
        val NOTIFICATION_INFO = "NotificationDetails"

        // Leaves things running only for the trip states state_started and state_waiting; any
        // other state, including an unknown one, goes to Stop, which at present only logs a
        // warning.
        fun Init() {
            Log.i(TAG, "Init()")

            when (TripService.getTripState()) {
                "state_started",
                "state_waiting" -> {}
                else -> Stop()
            }
        }

        fun Start() {
            Log.w(TAG, "Start(), empty implementation for now")
        }

        fun Stop() {
            Log.w(TAG, "Stop(), empty implementation for now")
        }

        // Reposts a low-priority copy of a notification under this app's small icon, using the
        // source app's launcher icon as the large icon and its cleaned sender title as the content
        // title. The copy keeps the original when timestamp, visibility, category and
        // contentIntent, so tapping it opens what the original would, and setLocalOnly keeps it on
        // this device.
        @JvmStatic
        fun StoreRepliedNotification(notificationData: StatusBarNotification) {
            // Without a Notification there is nothing to copy, so the call returns before any
            // package lookup.
            if (notificationData.getNotification() == null) {
                return
            }

            val notificationManagerCompat: NotificationManagerCompat = NotificationManagerCompat.from(App.app)
            val notification: Notification? = notificationData.getNotification()

            var icon: Drawable? = null
            var iconBitmap: Bitmap? = null
            var title: String? = null
            val random = Random()
            // Scans every installed package for the posting one; on a match the app icon is
            // rasterised into an ARGB_8888 bitmap of its intrinsic size by drawing it onto a
            // canvas whose bounds match.
            for (p in App.app.getPackageManager().getInstalledPackages(0)) {
                if (p.packageName == notificationData.packageName) {
                    icon = p.applicationInfo!!.loadIcon(App.app.getPackageManager())
                    title = p.applicationInfo!!.loadLabel(App.app.getPackageManager()).toString()
                    iconBitmap = Bitmap.createBitmap(
                        icon!!.getIntrinsicWidth(),
                        icon!!.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888
                    )

                    val canvas = Canvas(iconBitmap)
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
                    icon.draw(canvas)
                }
            }

            Log.i(TAG, "StoreRepliedNotification")
            Log.i(TAG, "group    : " + notification!!.group)
            Log.i(TAG, "category : " + notification!!.category)
            Log.i(TAG, "package  : " + notificationData.packageName.toString().toLowerCase().trim { it <= ' ' })
            Log.i(TAG, "icon     : " + icon)
            Log.i(TAG, "icon bmp : " + iconBitmap)

            val senderNameClean: String? =
                StringUtil.cleanSenderName(notification.extras.getString(Notification.EXTRA_TITLE))

            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(App.app)
                    .setWhen(notification.`when`)
                    .setShowWhen(true)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setContentTitle(senderNameClean)
                    .setContentText(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .setAutoCancel(true)
                    .setVisibility(notification.visibility)
                    .setSmallIcon(R.drawable.ic_notification_dark)
                    .setContentIntent(notification.contentIntent)
                    .setCategory(notification.category)
                    .setLocalOnly(true)

            val foregroundColor: Int = notification.color
            val notificationText: String = notification.extras.getString(Notification.EXTRA_TEXT).toString()
            // A color of -1 is left unset, so the builder keeps its default accent color in that
            // case.
            if (foregroundColor != -1) {
                notificationBuilder.setColor(foregroundColor)
            }

            if (iconBitmap != null) {
                notificationBuilder.setLargeIcon(iconBitmap)
            }

            // Channels exist only from API 26; the itr_updates channel is registered on each call
            // with low importance and no badge, and the builder is bound to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelTitle: String =
                    LocaleUtil.context.getString(R.string.notification_channel_status_name)
                val channelDescription: String =
                    LocaleUtil.context.getString(R.string.notification_channel_status_description)
                val channel: NotificationChannel =
                    NotificationChannel("itr_updates", channelTitle, NotificationManager.IMPORTANCE_LOW)
                channel.setDescription(channelDescription)
                channel.setShowBadge(false)
                notificationManagerCompat.createNotificationChannel(channel)

                notificationBuilder.setChannelId("itr_updates")
            }

            // The id is a random Int plus NotificationID.MAIN, with Int overflow wrapping
            // silently, so successive calls normally add separate entries rather than replacing an
            // earlier copy.
            notificationManagerCompat.notify(random.nextInt() + NotificationID.MAIN, notificationBuilder.build())
        }


        // Reposts a notification so it shows with this app's icon. Up to API 22 it builds a new
        // notification with a fixed prefix on the title and the original group, priority and
        // content intent. Later versions repost the same Notification object after changing its
        // icon.
        fun RestoreNotification(notification: Notification) {
            Log.i(
                TAG,
                "RestoreNotification : " + notification.extras.getString(Notification.EXTRA_TITLE) + " -> " + notification.extras.getString(
                    Notification.EXTRA_TEXT
                )
            )
            val notificationManagerCompat = NotificationManagerCompat.from(App.app)
            val random = Random()

            // LOLLIPOP_MR1 is API 22; this path returns after posting, so the mutation of the
            // passed notification below never happens on those versions.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val notificationBuilder: NotificationCompat.Builder =
                    NotificationCompat.Builder(App.app)
                        .setGroup(notification.group)
                        .setWhen(notification.`when`)
                        .setShowWhen(true)
                        .setPriority(notification.priority)
                        .setContentTitle("In-Traffic Reply : " + notification.extras.getString(Notification.EXTRA_TITLE))
                        .setContentText(notification.extras.getString(Notification.EXTRA_TEXT))
                        .setAutoCancel(true)
                        .setVisibility(notification.visibility)
                        .setSmallIcon(R.drawable.ic_notification_dark)
                        .setContentIntent(notification.contentIntent)
                        .setCategory(notification.category)

                notificationManagerCompat.notify(random.nextInt(), notificationBuilder.build())

                return
            }

            try {
                // From API 26 a notification needs a channel. The original channel id is
                // registered again under the name Auto-replied at maximum importance. When the
                // notification has no channel id, a channel with a random itr_replied_ suffix is
                // created instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notification.channelId != null) {
                        val channel = NotificationChannel(
                            notification.channelId,
                            "Auto-replied",
                            NotificationManager.IMPORTANCE_MAX
                        )
                        notificationManagerCompat.createNotificationChannel(channel)
                    } else {
                        val channel = NotificationChannel(
                            "itr_replied_" + random.nextInt(),
                            "Auto-replied",
                            NotificationManager.IMPORTANCE_MAX
                        )
                        notificationManagerCompat.createNotificationChannel(channel)
                    }
                }

                // This writes into the caller's Notification object, so the passed instance keeps
                // the new icon after the call.
                notification.icon = R.drawable.ic_notification_dark
                notificationManagerCompat.notify(random.nextInt(), notification)
            } catch (e: java.lang.Exception) {
                // Any failure while creating the channel or posting is only logged, so callers
                // never receive an exception from this method.
                Log.e(TAG, e.message.toString())
            }
        }

        fun IsConnected(): Boolean {
            return _connected
        }

    }

    /**
     * Publishes this instance through the companion before the framework binder is returned.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.i(TAG, "OnBind()")
        instance = this
        return super.onBind(intent)
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.i(TAG, "OnUnbind()")
        instance = null
        return super.onUnbind(intent)
    }

    /**
     * Marks the listener connected first, so IsConnected already reports true during the health
     * check. A pending unbind request then triggers Stop, and App.CheckAppHealth runs with true.
     */
    override fun onListenerConnected() {
        Log.i(TAG, "OnListenerConnected()")
        _connected = true
        super.onListenerConnected()
        if (requestedUnbind) {
            Stop()
        }
        App.app.CheckAppHealth(true)
    }

    /**
     * Only the flag changes here; instance stays set until onUnbind clears it.
     */
    override fun onListenerDisconnected() {
        Log.i(TAG, "OnListenerDisconnected()")
        _connected = false
        super.onListenerDisconnected()
    }

    override fun onCreate() {
        Log.i(TAG, "OnCreate")
        super.onCreate()
    }

    /**
     * Runs the forced health check before the base class tears the service down.
     */
    override fun onDestroy() {
        Log.i(TAG, "OnDestroy")
        App.app.CheckAppHealth(true);
        super.onDestroy()
    }

    /**
     * Logging-only diagnostic. It dumps the package, the group-chat verdict, and the remote-input
     * keys and labels of the plain actions, the wearable actions and the car-extender unread
     * conversation. The last two are where GetReplyAction looks for a reply key.
     */
    private fun getInfoAboutNotification(
        notificationData: StatusBarNotification?
    ) {
        Log.i(
            NOTIFICATION_INFO,
            "--------------------------getInfoAboutNotification--------------------------"
        )

        if (notificationData != null) {
            Log.i(NOTIFICATION_INFO, "Notification package: ${notificationData.packageName}")
            Log.i(
                NOTIFICATION_INFO,
                "Notification isMessageFromGroupChat: ${isMessageFromGroupChat(notificationData)}"
            )
            Log.i(
                NOTIFICATION_INFO,
                "Notification actions: ${
                    notificationData.notification.actions?.map { it.remoteInputs?.map { "${it.resultKey} ${it.label}" } }
                }"
            )

            for (notificationAction in Notification.WearableExtender(notificationData.notification).actions ?: emptyList()) {
                Log.i(
                    NOTIFICATION_INFO,
                    "Notification extender wearable actions: ${notificationAction.title} - ${notificationAction.remoteInputs}"
                )
                if (notificationAction.remoteInputs != null) {
                    for (remoteInput in notificationAction.remoteInputs) {
                        Log.i(
                            NOTIFICATION_INFO,
                            "Notification extender wearable remoteInputs: ${remoteInput.resultKey} ${remoteInput.label}"
                        )
                    }
                }
            }

            val carExtender: NotificationCompat.CarExtender =
                NotificationCompat.CarExtender(notificationData.notification)

            Log.i(
                NOTIFICATION_INFO,
                "Notification extender car: ${carExtender.unreadConversation?.remoteInput?.resultKey} ${carExtender.unreadConversation?.remoteInput?.label}"
            )
        }

        Log.i(
            NOTIFICATION_INFO,
            "--------------------------END getInfoAboutNotification--------------------------"
        )
    }

    /**
     * Decides whether and how to reply to one posted notification. The health check runs on every
     * call, even for a null notification. Notifications from this app reset the duplicate map,
     * those outside an active trip are dropped, and the rest pass through the run block before
     * reaching SendReplyIntent.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap) {
        App.app.CheckAppHealth()

        if (sbn == null) {
            return
        }

        // Own notifications with actions refresh storedNotifications from all active
        // notifications; without actions the map is only cleared. In both cases no reply is made.
        if (sbn.packageName == "com.samsung.intrafficreply") { // ignore own notifications
            if (sbn.notification.actions != null && sbn.notification.actions.isNotEmpty()) {
                UpdateNotificationsSnapshot()
                return
            }
            UpdateNotificationsSnapshot(true)
            return
        }

        Log.i(TEST_TAG, "tripState " + TripService.getTripState())

        // Only state_started and state_waiting count as an active trip; every other value stops
        // processing here.
        if (TripService.getTripState() != "state_started" && TripService.getTripState() != "state_waiting") {
            Log.i(TAG, "incoming notification ignored, trip not active")
            return
        }

        // run is inline, so each return inside this block leaves onNotificationPosted itself, not
        // just the block.
        run {
            if (!RepliesUtil.shouldReact()) {
                return
            }

            if (!IsApplicationSupported(sbn.packageName)) {
                return
            }

            // A notification without extras has no title from which to build a sender id, so it is
            // dropped.
            val extras = NotificationCompat.getExtras(sbn.notification) ?: return

            // Group conversations are never answered automatically.
            if (isMessageFromGroupChat(sbn)) {
                return
            }

            val lastMessage = GetLastMessageFromNotification(sbn)
            val now = System.currentTimeMillis()
            val notificationTimestamp = sbn.notification.`when`
            val delta: Long

            // Age of the notification in whole seconds from its when field to now; for example, a
            // when value 3,400 ms in the past gives 3.
            delta = (now - notificationTimestamp) / 1000

            val senderName = StringUtil.simplifyIdentifier(
                extras.getString(
                    NotificationCompat.EXTRA_TITLE
                )
            )
            // The package identifier and the sender name are joined by an underscore, so the same
            // display name in two apps yields two distinct senders.
            val senderId = StringUtil.simplifyIdentifier(
                sbn.packageName
            ) + "_" + senderName

            Log.i(TAG, "------------------------------------")
            Log.i(TAG, "notif-package  : " + sbn.packageName)
            Log.i(TAG, "sender         : " + senderId)
            Log.i(TAG, "sender-name    : " + senderName)
            Log.i(TAG, "message        : " + lastMessage)
            Log.i(TAG, "when           : " + notificationTimestamp)
            Log.i(
                TAG,
                "trip timestamp : " + App.app.tripStartTimestamp
            )
            Log.i(TAG, "delta          : " + delta)
            Log.i(TAG, "------------------------------------")

            // check for duplicate notifications
            if (storedNotifications != null) {
                // A known sender is answered again only if the notification has wearable actions,
                // was posted less than 5 seconds ago and carries a message different from the
                // stored one; otherwise it is skipped. Example: with hi stored, a new ok at delta
                // 3 replies and stores ok, while the same ok again, or any message at delta 7, is
                // skipped. If storedNotifications is null, this whole check is bypassed and the
                // notification is answered.
                if (storedNotifications!!.containsKey(senderId)) {


                    val actions =
                        NotificationCompat.WearableExtender(sbn.notification).actions
                    if (actions != null && actions.size > 0) {
                        Log.i(TAG, "last : " + lastMessage + ", previous : " + storedNotifications!!.get(senderId))
                        if (!(delta < 5 && lastMessage != storedNotifications!!.get(senderId))
                        ) {
                            Log.i(TAG, "------------------------------------")
                            Log.i(TAG, "skipping (the same)  : " + sbn.packageName)
                            Log.i(TAG, "sender               : " + senderId)
                            Log.i(TAG, "sender-name          : " + senderName)
                            Log.i(TAG, "message              : " + lastMessage)
                            Log.i(TAG, "delta                : " + delta)
                            Log.i(TAG, "------------------------------------")
                            return
                        }

                        Log.i(TAG, "------------------------------------")
                        Log.i(TAG, "sending response : " + sbn.packageName)
                        Log.i(TAG, "sender           : " + senderId)
                        Log.i(TAG, "sender-name      : " + senderName)
                        Log.i(TAG, "message          : " + lastMessage)
                        Log.i(TAG, "delta            : " + delta)
                        Log.i(TAG, "------------------------------------")

                        // The stored text is replaced, so the next notification from this sender
                        // is compared with this message.
                        storedNotifications!!.remove(senderId)
                        storedNotifications!!.put(senderId, lastMessage)
                    } else {
                        // Without wearable actions a known sender is always skipped, and its
                        // stored message stays unchanged.
                        Log.i(TAG, "------------------------------------")
                        Log.i(TAG, "skipping (no actions) : " + sbn.packageName)
                        Log.i(TAG, "sender                : " + senderId)
                        Log.i(TAG, "sender-name           : " + senderName)
                        Log.i(TAG, "message               : " + lastMessage)
                        Log.i(TAG, "delta                 : " + delta)
                        Log.i(TAG, "------------------------------------")
                        return
                    }

                } else {
                    // A first message is stored before the timestamp check, so even a notification
                    // that gets no reply marks the sender as seen.
                    storedNotifications!!.put(senderId, lastMessage)
                    // No reply is sent when no trip start is recorded (-1) or the notification
                    // predates the trip start; for example, with a start of 1000 and a when of 900
                    // it returns here.
                    if (App.app.tripStartTimestamp == -1L
                        || notificationTimestamp < App.app
                            .tripStartTimestamp
                    ) {
                        return
                    }

                    Log.i(TAG, "------------------------------------")
                    Log.i(TAG, "sending response : " + sbn.packageName)
                    Log.i(TAG, "sender           : " + senderId)
                    Log.i(TAG, "sender-name      : " + senderName)
                    Log.i(TAG, "message          : " + lastMessage)
                    Log.i(TAG, "delta            : " + delta)
                    Log.i(TAG, "------------------------------------")
                }
            }
        }

        // Reached whenever the run block did not return, including when storedNotifications is
        // null.
        Log.i(TEST_TAG, "all initial checks passed")

        // Calls the one-argument overload of the base class.
        super.onNotificationPosted(sbn)
        val notificationData: StatusBarNotification? = sbn

        var notifTitle = ""
        // If extras are missing, the !! throws and the catch leaves notifTitle empty; a missing
        // title instead becomes the text null through toString.
        try {
            val extras: Bundle? = NotificationCompat.getExtras(notificationData!!.notification)
            notifTitle = extras!!.getString(NotificationCompat.EXTRA_TITLE).toString()
        } catch (e: Exception) {
            Log.w(TAG, e.stackTrace.toString())
        }

        val packageNameClean: String = notificationData!!.packageName
        val notificationCategory: String? =
            NotificationCompat.getCategory(notificationData.notification)
        // The category is lowercased and trimmed, and an empty or null category becomes an empty
        // string, so the when below compares exact lowercase names.
        val category: String? =
            if (TextUtils.isEmpty(notificationCategory)) "" else notificationCategory?.toLowerCase()?.trim { it <= ' ' }

        // Resolves the app's reply key; a package that is neither in supportedApps nor an sms or
        // mms package gets no reply.
        val appSupported = getSupportedAppByPackageName(packageNameClean)

        if (appSupported != null) {
            // Only the call category is declined; msg and every other category, including an empty
            // one, take the same reply path.
            when (category) {
                "call" -> Log.i(TAG, appSupported.appPackage + " incoming call, not supported")
                "msg" -> {
                    Log.i(TAG, appSupported.appPackage + " from " + notifTitle)
                    SendReplyIntent(notificationData, appSupported.replyLabel)
                }
                else -> {
                    Log.i(TAG, appSupported.appPackage + " from " + notifTitle)
                    SendReplyIntent(notificationData, appSupported.replyLabel)
                }
            }
        }
    }

    /**
     * Looks up the raw package name among the keys of the active_applications preferences,
     * ignoring their values, and returns the matching entry of AppPackage.supportedApps. A listed
     * package that is absent from supportedApps but whose name contains sms or mms gets a generic
     * entry that uses android.intent.extra.TEXT as its reply key. Anything else yields null.
     */
    private fun getSupportedAppByPackageName(packageNameClean: String): SupportedApplication? {
        val prefs = App.app.getSharedPreferences("active_applications", Context.MODE_PRIVATE)
        val packageName = prefs.all.keys.filterIsInstance<String>().find { it == packageNameClean }

        return AppPackage.supportedApps.find { it.appPackage == packageName } ?: if (packageName != null && (packageName.contains("sms") || packageName.contains(
                "mms"
            ))
        ) {
            SupportedApplication(packageName, "android.intent.extra.TEXT")
        } else {
            null
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        super.onNotificationRemoved(sbn)
    }

    @JvmOverloads
    fun UpdateNotificationsSnapshot(clearOnly: Boolean = false) {
        if (storedNotifications == null) {
            return
        }

        // Clearing comes first, so senders whose notifications are no longer shown are forgotten.
        storedNotifications!!.clear()

        if (clearOnly) {
            return
        }

        val notifications = activeNotifications

        if (notifications != null) {
            for (n in notifications) {
                if (n == null) {
                    continue
                }

                if (!IsApplicationSupported(n.packageName)) {
                    continue
                }

                val actions = NotificationCompat.WearableExtender(n.notification).actions
                if (actions == null || actions.size <= 0) {
                    continue
                }

                val extras: Bundle = NotificationCompat.getExtras(n.notification) ?: continue

                val senderName = StringUtil.simplifyIdentifier(
                    extras.getString(
                        NotificationCompat.EXTRA_TITLE
                    )
                )
                val senderId = StringUtil.simplifyIdentifier(
                    n.packageName
                ) + "_" + senderName

                // An entry whose message cannot be read is skipped silently, leaving that sender
                // absent from the map.
                try {
                    val lastMessage: String = GetLastMessageFromNotification(n)
                    storedNotifications!!.put(senderId, lastMessage)

                    Log.i(TAG, senderId + " = " + lastMessage)
                } catch (ignored: java.lang.Exception) {
                }
            }
        }
    }

    /**
     * Returns the latest message text, preferring the last entry of the car-extender unread
     * conversation. It falls back to EXTRA_TEXT only when there is no unread conversation at all.
     * An unread conversation without a messages array yields an empty string. An empty array
     * throws on index -1, and the catch turns that into an empty string as well.
     */
    fun GetLastMessageFromNotification(notificationData: StatusBarNotification?): String {
        if (notificationData == null) {
            return "";
        }

        var text = ""

        try {
            // prefer the messages of the Android Auto unread conversation
            val carExtender: NotificationCompat.CarExtender =
                NotificationCompat.CarExtender(notificationData.notification)
            if (carExtender.unreadConversation != null) {
                if (carExtender.unreadConversation?.messages != null) {
                    return carExtender.unreadConversation!!.messages!![carExtender.unreadConversation!!.messages!!.size - 1]
                }
            } else {

                // otherwise fall back to the notification text
                val extraText = notificationData.notification.extras[Notification.EXTRA_TEXT]
                // Only String and SpannableString values are read; any other CharSequence type, or
                // a missing text, gives an empty string.
                text = if (extraText is SpannableString) extraText.toString() else if (extraText is String) extraText else ""

            }
        } catch (ignored: java.lang.Exception) {
        }

        return text
    }

    /**
     * A null notification counts as a group chat, so callers treat it as not answerable. Otherwise
     * the platform group-conversation flag, or a tag containing group in any letter case, decides.
     */
    private fun isMessageFromGroupChat(notificationData: StatusBarNotification?): Boolean {
        if (notificationData == null) {
            return true
        }

        // a tag containing "group" marks a group conversation
        if (notificationData.notification.extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION) ||
            ((notificationData.tag != null && notificationData.tag.lowercase(Locale.getDefault()).contains("group")))
        ) {
            return true
        }

        return false
    }

    /**
     * Finds an action whose remote input can carry a reply under the key quickReplyMatch. Wearable
     * extender actions are searched first, in order, and the first one with a matching resultKey
     * wins. Failing that, the car-extender unread conversation's remote input and reply
     * PendingIntent are wrapped in a new action with an empty title. Returns null for a null
     * notification, when RepliesUtil.shouldReact is false, or when nothing matches.
     */
    fun GetReplyAction(notificationData: StatusBarNotification?, quickReplyMatch: String): Notification.Action? {
        if (notificationData == null) {
            return null
        }

        if (!RepliesUtil.shouldReact()) {
            return null
        }

        val mNotification: Notification = notificationData.notification
        val wearableNotification: Notification.WearableExtender =
            Notification.WearableExtender(mNotification)

        // check for WearableExtender actions
        for (i in 0 until wearableNotification.actions.size) {
            val action: Notification.Action = wearableNotification.actions[i]
            if (action == null || action.remoteInputs == null) {
                continue
            }
            for (remoteInput in action.remoteInputs) {
                if (remoteInput != null && remoteInput.resultKey == quickReplyMatch) {
                    return action
                }
            }
        }

        // check for CarExtender inline reply
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6, API 23
            // From API 23 the platform CarExtender exposes a platform RemoteInput, so it is
            // attached to the new action unchanged.
            val carExtender: Notification.CarExtender = Notification.CarExtender(mNotification)
            val remoteInput: android.app.RemoteInput? =
                carExtender.unreadConversation?.remoteInput
            // A missing conversation or remote input makes the left side null, which never equals
            // the String key.
            if (remoteInput?.resultKey == quickReplyMatch) {
                val pendingIntent: PendingIntent = carExtender.unreadConversation!!.replyPendingIntent
                return Notification.Action.Builder(R.drawable.ic_reply, "", pendingIntent)
                    .addRemoteInput(remoteInput).build()
            }
        } else {
            // rebuild a platform RemoteInput from the compat one
            val carExtender: NotificationCompat.CarExtender =
                NotificationCompat.CarExtender(mNotification)
            // Below API 23 the compat conversation holds an androidx RemoteInput, which the
            // platform Action.Builder cannot take. A platform RemoteInput is therefore built from
            // its key, choices, label, free-form flag and extras.
            val remoteInputBridge: androidx.core.app.RemoteInput? =
                carExtender.unreadConversation?.remoteInput
            if (remoteInputBridge != null) {
                if (remoteInputBridge.resultKey == quickReplyMatch) {
                    val pendingIntent: PendingIntent = carExtender.unreadConversation!!.replyPendingIntent!!
                    var remoteInput: android.app.RemoteInput = android.app.RemoteInput.Builder(quickReplyMatch)
                        .setAllowFreeFormInput(remoteInputBridge.getAllowFreeFormInput())
                        .setChoices(remoteInputBridge.getChoices())
                        .setLabel(remoteInputBridge.getLabel())
                        .also {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                val allowedDataTypes = remoteInputBridge.allowedDataTypes
                                if (allowedDataTypes != null) {
                                    for (allowedDataType in allowedDataTypes) {
                                        it.setAllowDataType(allowedDataType, true)
                                    }
                                }
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                it.setEditChoicesBeforeSending(remoteInputBridge.editChoicesBeforeSending)
                            }
                        }
                        .addExtras(remoteInputBridge.extras)
                        .build()

                    // The rebuilt action uses ic_notification as its icon and the same empty title
                    // as the platform path.
                    return Notification.Action.Builder(R.drawable.ic_notification, "", pendingIntent)
                        .addRemoteInput(remoteInput).build()
                }
            }
        }

        return null
    }

    /**
     * Sends an automatic reply for one notification. It obtains the reply action for
     * quickReplyMatch, derives the sender id, and hands both to ReplyService together with the
     * package name. Returns early, with only a log line, whenever no usable action is found.
     */
    fun SendReplyIntent(notificationData: StatusBarNotification?, quickReplyMatch: String) {
        Log.i(TEST_TAG, "start send reply intent")
        if (notificationData == null) {
            return
        }

        // Applies the same gate as onNotificationPosted again, so direct calls are also blocked
        // when replies are switched off.
        if (!RepliesUtil.shouldReact()) {
            return
        }

        val replyAction: Notification.Action? = GetReplyAction(notificationData, quickReplyMatch)

        if (replyAction == null) {
            Log.i(TAG, "could not send reply, no reply action found")
            return
        }

        // Without remote inputs there is no field to carry the reply text, so nothing is sent.
        if (replyAction.remoteInputs == null) {
            Log.i(TAG, "could not send reply, no remote input for the reply action found")
            return
        }

        // The !! throws if the notification has no extras; calls coming from onNotificationPosted
        // only get here after a non-null extras check.
        val extras: Bundle = NotificationCompat.getExtras(notificationData.notification)!!
        var senderName = StringUtil.simplifyIdentifier(
            extras.getString(
                NotificationCompat.EXTRA_TITLE
            )
        )
        val senderId = StringUtil.simplifyIdentifier(
            notificationData.packageName
        ) + "_" + senderName

        Log.i(TAG, "----------------------")
        Log.i(TAG, "sender-id   : " + senderId)
        Log.i(TAG, "sender-name : " + senderName)
        Log.i(TAG, "title       : " + extras.getString(Notification.EXTRA_TITLE))
        Log.i(TAG, "text        : " + extras.get(Notification.EXTRA_TEXT))
        Log.i(TAG, "----------------------")


        // Stored before ReplyService is called, so the notification being answered is reachable
        // through Global during the reply.
        Global.statusBarNotification = notificationData

        Log.i(TEST_TAG, "replying... " + senderId + ", " + notificationData.packageName)
        ReplyService.ReplyNotification(senderId, replyAction, notificationData.packageName)

        val title: String? = extras.getString(NotificationCompat.EXTRA_TITLE)
        Log.i(TAG, "Reply sent to $title")
        Log.i(TEST_TAG, "Reply sent to $title")
    }

    /**
     * True only when the lowercased, trimmed package name is a key of active_applications whose
     * value prints as true in any letter case, so a Boolean true or the string TRUE both count.
     * Null, absent, false or any other value gives false. Unlike getSupportedAppByPackageName, the
     * value matters here and the name is normalised.
     */
    fun IsApplicationSupported(packageName: String?): Boolean {
        if (packageName == null) {
            return false
        }

        val prefs = App.app
            .getSharedPreferences("active_applications", Context.MODE_PRIVATE)
        val activeAppsInPrefs: Map<String, *> = prefs.all

        // The trim predicate it <= ' ' strips spaces and control characters from both ends.
        val packageNameClean: String = packageName.toLowerCase().trim { it <= ' ' }

        for (app in activeAppsInPrefs) {
            if (app.value != null && app.key == packageNameClean &&
                app.value.toString().toLowerCase() == "true"
            ) {
                return true
            }
        }

        return false
    }
}
