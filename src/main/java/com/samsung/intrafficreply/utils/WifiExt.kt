/*
 * Returns the connected network's SSID without quotes, or null when the system reports it as
 * unknown.
 */
package com.samsung.intrafficreply.utils

import android.net.wifi.WifiManager

fun WifiManager.deviceName(): String? {
    val info = connectionInfo
    var ssid = info.ssid

    if (!ssid.contains("<unknown ssid>")) {
        ssid = ssid.replace("\"".toRegex(), "")
        return ssid
    }

    return null
}
