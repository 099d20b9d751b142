/*
 * Watches Wi-Fi connectivity through one shared ConnectivityManager callback and turns connect and
 * disconnect events into trip start and completion through TripService. The callback passes events
 * to onReceive. onReceive stops early when the Wi-Fi trigger setting is off or the user turned
 * auto reply off on the home screen. Otherwise it records or clears the connected name under
 * "active_wifi_ssid" in the "global" preferences. isSelectedWifiActive compares that stored name
 * with the "wifi_ssids" set in "settings", and both the event path and the autoStartTrigger setter
 * use it to decide whether a trip should be running.
 */
package com.samsung.intrafficreply.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.util.Log
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.net.NotificationService
import com.samsung.intrafficreply.services.TripService
import java.util.Locale

class WifiHelper {

    // The callback is shared between instances and created lazily on first use.
    private fun getNetworkCallback(context: Context): ConnectivityManager.NetworkCallback {
        // The callback keeps the context from the call that creates it; later calls with another
        // context return the same object, so events keep using the first context.
        if (networkCallback == null) {
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.i(NotificationService.TEST_TAG, "NetworkCallback network called from onAvailable $network")
                    onReceive(context, network, ReceiveType.AVAILABLE)
                    Log.d(TAG, "NetworkCallback network called from onAvailable $network")
                }

                // Only onAvailable and onLost forward to onReceive; this handler and onLosing only
                // log.
                override fun onUnavailable() {
                    Log.i(NotificationService.TEST_TAG, "networkcallback called from onUnvailable")
                    Log.d(TAG, "networkcallback called from onUnvailable")
                }

                override fun onLosing(network: Network, maxMsToLive: Int) {
                    Log.i(NotificationService.TEST_TAG, "networkcallback called from onLosing")
                    Log.d(TAG, "networkcallback called from onLosing")
                }

                override fun onLost(network: Network) {
                    Log.d(TAG, "networkcallback called from onLost $network")
                    Log.i(NotificationService.TEST_TAG, "networkcallback called from onLost $network")
                    onReceive(context, network, ReceiveType.LOST)
                }
            }
            return networkCallback!!
        } else {
            return networkCallback!!
        }
    }

    private fun onReceive(context: Context, network: Network?, receiveType: ReceiveType) {
        Log.i(TAG, "wifi.OnReceive action : $network")
        Log.i(NotificationService.TEST_TAG, "wifi.OnReceive action : $network $autoStartTrigger")
        // The health check runs on every event, before the trigger and home screen checks, so it
        // happens even when Wi-Fi is not a trigger.
        App.app.CheckAppHealth(true)
        if (!autoStartTrigger) {
            return
        }

        Log.i(NotificationService.TEST_TAG, "autoStartTrigger : $autoStartTrigger")
        if (App.app.autoReplyOffByUserOnHomescreen) {
            Log.i(TAG, "user has selected to not respond from the homescreen")
            Log.i(NotificationService.TEST_TAG, "user has selected to not respond from the homescreen")
            return
        }

        val wifiManager = (context.applicationContext.getSystemService(Context.WIFI_SERVICE)) as WifiManager
        val deviceName = wifiManager.deviceName()
        Log.i(TAG, "onReceive $receiveType $deviceName ${wifiManager.connectionInfo}")
        Log.i(NotificationService.TEST_TAG, "onReceive $receiveType $deviceName ${wifiManager.connectionInfo}")
        // Any event that is not LOST, which here can only be AVAILABLE, is treated as a
        // connection.
        if (receiveType == ReceiveType.LOST) {
            removeInactiveDeviceAddress(deviceName)
        } else {
            addActiveDeviceAddress(deviceName)
        }
    }

    /**
     * Stores the connected name, lowercased, as the active SSID, then starts a trip if that name
     * matches a configured SSID and completes one if it does not. A null name falls back to the
     * stored value; if both are null, nothing is stored and no trip call is made.
     */
    private fun addActiveDeviceAddress(deviceAddress: String?) {
        val prefs = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
        val activeDevice = prefs.getString("active_wifi_ssid", null)
        val device = deviceAddress ?: activeDevice
        if (device != null) {
            val lowercaseDevice = device.lowercase(Locale.getDefault())
            Log.i(TAG, "AddActiveDeviceAddress : $lowercaseDevice")
            Log.i(NotificationService.TEST_TAG, "AddActiveDeviceAddress : $lowercaseDevice")
            // If the name already equals the stored value, the stored value is written back
            // unchanged; for example, "Home" with "home" stored keeps "home".
            val active = if (!lowercaseDevice.isActive()) {
                lowercaseDevice
            } else {
                activeDevice
            }
            val editor = prefs.edit()
            editor.putString("active_wifi_ssid", active)
            editor.commit()
            // The name is saved before this check, so it is stored even when the trigger is off at
            // this point.
            if (!autoStartTrigger) {
                return
            }

            Log.i(NotificationService.TEST_TAG, "AddActiveDeviceAddress start or complete: $isSelectedWifiActive")
            // This reads the value committed just above; for example, a configured set {"Office"}
            // with "office" connected gives true and starts a trip.
            if (isSelectedWifiActive) {
                TripService.TripStart(false)
            } else {
                TripService.TripComplete(false)
            }
        }
    }

    /**
     * Works from the stored SSID alone. When one exists and the trigger is on, a trip is completed
     * and the stored SSID is removed; when none is stored, nothing happens.
     */
    private fun removeInactiveDeviceAddress(deviceAddress: String?) {
        Log.i(NotificationService.TEST_TAG, "RemoveInactiveDeviceAddress :START")
        val prefs = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
        val activeDevice = prefs.getString("active_wifi_ssid", null)
        if (activeDevice != null) {
            Log.i(TAG, "RemoveInactiveDeviceAddress : $activeDevice")
            Log.i(NotificationService.TEST_TAG, "RemoveInactiveDeviceAddress : $activeDevice")
            if (!autoStartTrigger) {
                return
            }

            Log.d(NotificationService.TEST_TAG, "completing trip on wifi disconnect")
            TripService.TripComplete(false)
            val editor = prefs.edit()
            editor.remove("active_wifi_ssid")
            editor.commit()
        }
    }

    companion object {
        const val TAG = "WifiHelper"

        /**
         * Matches any network with Wi-Fi transport, so every Wi-Fi network that comes up or goes
         * away reaches the callback.
         */
        private val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        /**
         * Shared by all WifiHelper instances; startListening resets it to null after a successful
         * unregister so that a new callback is built.
         */
        private var networkCallback: ConnectivityManager.NetworkCallback? = null

        /**
         * True when any SSID in the configured set, once lowercased, equals the stored active
         * SSID; a missing set gives false.
         */
        val isSelectedWifiActive: Boolean
            get() {
                val wifi_ssids = App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getStringSet("wifi_ssids", null)
                if (wifi_ssids == null) {
                        Log.i(TAG, "IsDeviceActive : false")
                        return false
                    }

                for (ssid in wifi_ssids) {
                    if (ssid.isActive()) {
                        Log.i(TAG, "IsDeviceActive : true")
                        return true
                    }
                }
                Log.i(TAG, "IsDeviceActive : false")
                return false
            }

        /**
         * Only the receiver is lowercased; the stored value is compared as stored, and
         * addActiveDeviceAddress writes it lowercased. A null receiver or no stored SSID gives
         * false.
         */
        private fun String?.isActive(): Boolean {
            if (this != null) {
                val activeSsid = App.app.getSharedPreferences("global", Context.MODE_PRIVATE).getString("active_wifi_ssid", null)
                if (activeSsid != null) {
                    val lowercaseThis = this.lowercase(Locale.getDefault())
                    return activeSsid == lowercaseThis
                }
            }
            return false
        }

        /**
         * Backed by the "autoreply_on_wifi" flag, which defaults to false. Setting the value
         * already stored does nothing, and no trip changes follow.
         */
        var autoStartTrigger: Boolean
            get() = App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("autoreply_on_wifi", false)
            set(value) {
                Log.i(TAG, "value == AutoStartTrigger : " + (value == autoStartTrigger))
                Log.i(TAG, "value                     : $value")
                if (value == autoStartTrigger) {
                    return
                }

                val editor = App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                editor.putBoolean("autoreply_on_wifi", value)
                editor.commit()
                // When enabled, the trip is brought in line with the current Wi-Fi: a completed
                // trip starts if a configured SSID is connected, and any other state is completed
                // if none is.
                if (value) {
                    Log.i(TAG, "wifi now a trigger")
                    Log.i(TAG, "IsDeviceActive        : $isSelectedWifiActive")
                    Log.i(TAG, "TripService.getTripState() : ${TripService.getTripState()}")
                    if (isSelectedWifiActive) {
                        if (TripService.getTripState() == "state_completed") {
                            TripService.TripStart(false)
                        }
                    } else if (TripService.getTripState() != "state_completed") {
                        TripService.TripComplete(false)
                    }
                } else {
                    // When disabled, a running trip is completed only if a configured SSID is
                    // connected; otherwise the trip is left as it is.
                    Log.i(TAG, "wifi no longer a trigger")
                    Log.i(TAG, "IsDeviceActive        : $isSelectedWifiActive")
                    Log.i(TAG, "TripService.getTripState() : ${TripService.getTripState()}")
                    if (isSelectedWifiActive && TripService.getTripState() != "state_completed") {
                            TripService.TripComplete(false)
                        }
                }
            }
    }

    /**
     * Unregisters the shared callback if it is registered, then registers one for Wi-Fi. A
     * successful unregister clears the field, so getNetworkCallback builds a new callback bound to
     * applicationContext; if unregistering throws, the existing callback is registered again.
     */
    fun startListening(applicationContext: Context) {
        val callback = getNetworkCallback(applicationContext)
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            connectivityManager.unregisterNetworkCallback(callback)
            networkCallback = null
        } catch (e: Exception) {
            Log.w(TAG, "NetworkCallback for Wi-fi was not registered or already unregistered")
        }
        connectivityManager.registerNetworkCallback(
            networkRequest,
            getNetworkCallback(applicationContext)
        )
    }
}
