/*
 * Gives the current wall-clock time as whole Unix seconds, truncated from milliseconds.
 */
package com.samsung.intrafficreply.utils

object DateUtil {
    val epoch get() = epochMillis / 1000

    private val epochMillis: Long get() = System.currentTimeMillis()
}
