/*
 * String constants in three groups by prefix: SHARED_, SETTINGS_ and GLOBAL_. No two share a
 * value. Because they are const val, each use compiles to the literal string, so a changed value
 * takes effect at every use after a rebuild.
 */
package com.samsung.intrafficreply.constants

object PreferenceKey {
    /**
     * AwarenessFenceReceiver passes SHARED_GLOBAL as a SharedPreferences file name. Wherever a
     * value here names a stored file or key, changing it leaves data written under the old string
     * unread.
     */
    const val SHARED_GLOBAL = "global"
    const val SHARED_RECIPIENTS = "recipients"
    const val SHARED_SETTINGS = "settings"
    const val SHARED_PRIVACY = "privacy"
    const val SHARED_REPLY = "reply"
    const val SHARED_REPLIES_FUN = "replies_fun"
    const val SHARED_REPLIES_GENERIC = "replies_generic"
    const val SHARED_REPLIES_STACK = "replies_stack"
    const val SHARED_REPLIES_STACK_PLAIN = "replies_stack_plain"
    const val SHARED_ACTIVE_APPLICATIONS = "active_applications"
    /**
     * Values need not match their names: SETTINGS_AUTOSTART_ON_WIFI is stored as
     * autoreply_on_wifi, so search by value when tracing stored data.
     */
    const val SETTINGS_LANGUAGE = "language"
    const val SETTINGS_AUTOREPLY = "autoreply"
    const val SETTINGS_AUTOSTART_ON_WIFI = "autoreply_on_wifi"
    const val SETTINGS_AUTOSTART_ON_BLUETOOTH = "autoreply_on_bluetooth"
    const val SETTINGS_REPLY_TYPE = "reply_type"
    const val SETTINGS_MUTE_AUDIO = "mute_audio"
    const val SETTINGS_PLAY_SOUNDS = "play_sounds"
    const val SETTINGS_SHOW_STATUS = "show_status"
    const val SETTINGS_DO_NOT_TRACK = "do_not_track"
    const val SETTINGS_OWN_REPLY = "own_reply"
    const val SETTINGS_WIFI_SSIDS = "wifi_ssids"
    const val SETTINGS_BLUETOOTH_DEVICE_ADDRESSES = "bluetooth_device_addresses"
    /**
     * The GLOBAL_ prefix exists only in the Kotlin names, not in the strings, so values stay
     * unique by their words alone, as active_wifi_ssid does beside wifi_ssids.
     */
    const val GLOBAL_APPLICATION_VERSION = "application_version"
    const val GLOBAL_APPLICATION_VERSION_NAME = "application_version_name"
    const val GLOBAL_WIFI_SSID_ACTIVE = "active_wifi_ssid"
    const val GLOBAL_WIFI_NETWORK_FOUND = "wifi_network_found"
    const val GLOBAL_MUTE_AUDIO_DEVICE_RINGER_MODE = "mute_audio_device_ringer_mode"
    const val GLOBAL_BLUETOOTH_SERVICE = "bluetooth_service"
    const val GLOBAL_BLUETOOTH_DEVICES_ACTIVE = "bluetooth_devices_active"
    const val GLOBAL_BLUETOOTH_DEVICE_NAME = "bluetooth_device_name"
    const val GLOBAL_COMPLETED_SETUP = "completed_setup"
    const val GLOBAL_DO_NOT_SHOW_ALERT_OFF = "do_not_show_alert_off"
    const val GLOBAL_DO_NOT_SHOW_ALERT_PAUSE = "do_not_show_alert_pause"
    const val GLOBAL_ONBOARDING_SEEN = "onboarding_seen"
    const val GLOBAL_NOTIFICATION_FIX_PERMISSIONS_SEEN = "notification_fix_permissions_seen"
    const val GLOBAL_PERMISSION_REQUEST = "permission_request"
    const val GLOBAL_USER_AUTOREPLY_OFF = "user_autoreply_off"
    const val GLOBAL_DEVICE_LANGUAGE = "device_language"
    const val GLOBAL_LAST_STATE_CHECK_TIMESTAMP = "last_state_check_timestamp"
    const val GLOBAL_LAST_ERROR_CHECK_TIMESTAMP = "last_error_check_timestamp"
    const val GLOBAL_ERROR_APPLICATIONS = "error_applications"
    const val GLOBAL_ERROR_LOCATION = "error_location"
    const val GLOBAL_TRIP_STATE = "trip_state"
    const val GLOBAL_TRIP_TIMESTAMP_START = "trip_timestamp_start"
}
