/*
 * Fixed base notification IDs for the main, info, error and location notifications.
 */
package com.samsung.intrafficreply.constants

/**
 * Defined notifications identifications.
 */
class NotificationID {
    companion object {
        const val MAIN: Int = 112072
        const val INFO: Int = 555072
        const val ERROR: Int = 911072
        const val LOCATION: Int = 411072
    }
}
