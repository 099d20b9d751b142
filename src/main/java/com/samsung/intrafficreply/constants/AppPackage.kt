/*
 * Holds package names of messaging and phone apps, together with the notification reply-input key
 * used for each supported messenger package.
 */
package com.samsung.intrafficreply.constants

import android.provider.Telephony

import com.samsung.intrafficreply.App

/**
 * Defines package names of supported applications.
 */
class AppPackage {
    companion object {
        const val STOCK_SMS_PACKAGE_NAME: String = "com.google.android.apps.messaging"
        const val STOCK_PHONE_PACKAGE_NAME: String = "com.android.dialer"
        const val ICON_SMS: String = "com.google.android.apps.messaging"
        const val ICON_PHONE: String = "com.android.phone"
        const val FACEBOOK_MESSENGER: String = "com.facebook.orca"
        const val UNSUPPORTED_FACEBOOK_APP: String = "com.facebook.katana"
        const val WHATSAPP: String = "com.whatsapp"
        const val WHATSAPP4B: String = "com.whatsapp.w4b"
        const val SIGNAL: String = "org.thoughtcrime.securesms"
        const val TELEGRAM: String = "org.telegram.messenger"
        const val REMOVED_GMAIL: String = "com.google.android.gm"
        const val WE_CHAT: String = "com.tencent.mm"
        const val VIBER: String = "com.viber.voip"
        const val WHATSAPP_REPLY: String = "android_wear_voice_input"
        const val FACEBOOK_MESSENGER_REPLY: String = "voice_reply"
        const val SIGNAL_REPLY: String = "extra_remote_reply"
        const val TELEGRAM_REPLY: String = "extra_voice_reply"
        const val VIBER_REPLY: String = "remote_text_input"
        const val WE_CHAT_REPLY: String = "key_voice_reply_text"
        const val SMS_REPLY: String = "android.intent.extra.TEXT"

        /**
         * Built once when the companion is first used, with the current default SMS package
         * appended; getDefaultSmsPackage may return null, hence the nullable element type, and
         * App.app must already be set by then.
         */
        val ALL_APPS: List<String?> = listOf(
            STOCK_PHONE_PACKAGE_NAME,
            STOCK_SMS_PACKAGE_NAME,
            FACEBOOK_MESSENGER,
            WHATSAPP,
            WHATSAPP4B,
            SIGNAL,
            TELEGRAM,
            Telephony.Sms.getDefaultSmsPackage(App.app)
        )

        /**
         * Pairs each messenger package with its reply key; WHATSAPP and WHATSAPP4B share
         * WHATSAPP_REPLY, while the VIBER, WE_CHAT and SMS reply keys have no entry here.
         */
        val supportedApps = listOf(
            SupportedApplication(WHATSAPP, WHATSAPP_REPLY),
            SupportedApplication(WHATSAPP4B, WHATSAPP_REPLY),
            SupportedApplication(FACEBOOK_MESSENGER, FACEBOOK_MESSENGER_REPLY),
            SupportedApplication(SIGNAL, SIGNAL_REPLY),
            SupportedApplication(TELEGRAM, TELEGRAM_REPLY)
        )
    }
}
