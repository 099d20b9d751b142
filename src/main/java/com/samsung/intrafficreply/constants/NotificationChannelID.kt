/*
 * Identifiers of the notification channels, each prefixed "itr_", for info, errors, updates, debug
 * output and speed checks.
 */
package com.samsung.intrafficreply.constants

/**
 * NotificationChannelIDs available in application.
 */
class NotificationChannelID {
    companion object {
        const val INFO: String = "itr_info"
        const val ERROR: String = "itr_error"

        const val UPDATES: String = "itr_updates"
        const val DEBUG: String = "itr_debug"
        const val SPEED_CHECK: String = "itr_speed_check"
    }
}
