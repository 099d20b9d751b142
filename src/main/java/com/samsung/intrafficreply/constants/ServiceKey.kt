/*
 * Two strings written as fully qualified class names in the services package.
 */
package com.samsung.intrafficreply.constants

object ServiceKey {
    const val NOTIFICATION = "com.samsung.intrafficreply.services.NotificationService"
    const val REPLY = "com.samsung.intrafficreply.services.ReplyService"
}
