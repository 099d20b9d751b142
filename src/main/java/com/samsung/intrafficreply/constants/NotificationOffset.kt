package com.samsung.intrafficreply.constants

/**
 * Defines offsets used for generating unique notification ID.
 * @see com.samsung.intrafficreply.constants.NotificationID
 */

// TODO: Differentiate type and error
class NotificationOffset {
    companion object {
        /**
         * Offsets repeat across types, so they are unique only within one base ID, for example
         * INFO plus 1 and ERROR plus 1.
         */
        const val INFO_FIX_PERMISSIONS: Int = 1
        const val ERROR_PHONE: Int = 1
        const val ERROR_PHONE_SMS: Int = 2
        const val ERROR_SMS: Int = 3
        const val ERROR_APPLICATIONS: Int = 4
        const val ERROR_LOCATION: Int = 5
        const val ERROR_NOTIFICATION: Int = 6
        const val ERROR_BLUETOOTH_ADAPTER: Int = 7
    }
}
