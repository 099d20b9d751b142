/*
 * Two string tags that tell a one-to-one sender from a group sender.
 */
package com.samsung.intrafficreply.constants

object SenderFacebook {
    const val ONE_TO_ONE = "one_to_one"
    const val GROUP = "group"
}
