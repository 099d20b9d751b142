/*
 * Short category strings that tag message and call notifications.
 */
package com.samsung.intrafficreply.constants

/**
 * Categorizes application notifications.
 * @see com.samsung.intrafficreply.constants.NotificationID
 */
class NotificationCategory {
    companion object {
        const val MESSAGE: String = "msg"
        const val CALL: String = "call"
    }
}
