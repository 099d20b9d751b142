/*
 * Keeps a record of which Bluetooth devices are connected and uses it to start or complete trips.
 * Connect and disconnect broadcasts add or remove a device's lowercased address in the "global"
 * preferences set "bluetooth_devices_active". When the "autoreply_on_bluetooth" setting is on,
 * each change is compared with the user's chosen addresses in the "settings" preferences, and
 * TripService.TripStart or TripComplete is called. Changing autoStartTrigger saves the flag and
 * brings the trip state in line straight away. A debug notification can list the bonded devices
 * and mark the connected ones.
 */
package com.samsung.intrafficreply.receivers

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.net.NotificationService
import com.samsung.intrafficreply.services.TripService
import java.util.Locale

class BluetoothReceiver: BroadcastReceiver() {

    companion object {
        private val TAG: String = BluetoothReceiver::class.java.simpleName

        fun Init() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                App.app.checkSelfPermission(Manifest.permission.BLUETOOTH)
                App.app.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
            }
        }

        /**
         * The address is lowercased before the lookup, so a match needs the stored selected
         * addresses to be lowercase too. A null address, or no saved set, gives false.
         */
        fun isDeviceAddressInSelected(address: String?): Boolean {
            if (address != null) {
                val sharedPreferences = App.app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                val addresses = sharedPreferences.getStringSet("bluetooth_device_addresses", null)
                return addresses?.contains(address.lowercase(Locale.getDefault())) ?: false
            }
            return false
        }


        /**
         * Reads the connected-device set that the add and remove methods write. A null address, or
         * no saved set, gives false.
         */
        fun isDeviceAddressActive(address: String?): Boolean {
            if (address != null) {
                val sharedPreferences = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
                val addresses = sharedPreferences.getStringSet("bluetooth_devices_active", null)
                return addresses?.contains(address.lowercase(Locale.getDefault())) ?: false
            }
            return false
        }

        /**
         * Returns true as soon as one selected address is in the connected set. It stays false
         * when nothing is selected, even if other devices are connected. Each check lowercases the
         * selected address again, so stored case in the selected set does not matter here.
         */
        fun isDeviceActive(): Boolean {
            val sharedPreferences = App.app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val addresses = sharedPreferences.getStringSet("bluetooth_device_addresses", null)

            if (addresses == null) {
                Log.i(TAG, "IsDeviceActive : false")
                return false
            }

            for (address in addresses) {
                if (isDeviceAddressActive(address)) {
                    Log.i(TAG, "IsDeviceActive : true")
                    return true
                }
            }

            Log.i(TAG, "IsDeviceActive : false")
            return false
        }

        fun isBluetoothEnabled(): Boolean {
            val btAdapter = BluetoothAdapter.getDefaultAdapter()
            return btAdapter.isEnabled
        }

        /**
         * The getter reads the stored flag and defaults to false. The setter saves it and acts
         * only when the value really changes.
         */
        var autoStartTrigger: Boolean
            get() {
                val sharedPreferences =
                    App.app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                return sharedPreferences.getBoolean("autoreply_on_bluetooth", false)
            }
            set(value) {
                Log.i(TAG, "value == AutoStartTrigger : " + (value == autoStartTrigger))
                Log.i(TAG, "value                     : " + (value))
                // Setting the same value again returns before anything is written, so the trip is
                // not touched twice.
                if (value == autoStartTrigger) {
                    return
                }

                val sharedPreferences =
                    App.app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putBoolean("autoreply_on_bluetooth", value);
                editor.commit()

                // Turning the trigger on: if a selected device is connected while the trip state
                // is "state_completed", a trip starts. If none is connected and a trip is running,
                // that trip is completed.
                if (value) {
                    Log.i(TAG, "bluetooth now a trigger")
                    Log.i(TAG, "IsDeviceActive        : " + isDeviceActive())
                    Log.i(TAG, "TripService.getTripState() : " + TripService.getTripState())
                    if (isDeviceActive()) {
                        if (TripService.getTripState() == "state_completed") {
                            TripService.TripStart(false)
                        }
                    } else {
                        if (TripService.getTripState() != "state_completed") {
                            TripService.TripComplete(false)
                        }
                    }
                } else {
                    Log.i(TAG, "bluetooth no longer a trigger")
                    Log.i(TAG, "IsDeviceActive        : " + isDeviceActive())
                    Log.i(TAG, "TripService.getTripState() : " + TripService.getTripState())

                    // Turning the trigger off completes a running trip only when a selected device
                    // is connected. With no selected device connected, the trip is left as it is.
                    if (isDeviceActive()) {
                        if (TripService.getTripState() != "state_completed") {
                            TripService.TripComplete(false)
                        }
                    }
                }
            }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "bluetooth.OnReceive action : ${intent.action}")

        Log.d(NotificationService.TEST_TAG, "Bluetooth onReceive CheckAppHealth")
        // The health check runs for every broadcast, before the homescreen opt-out is checked.
        App.app.CheckAppHealth(true)

        // Connected devices are tracked while the trigger is off too, so turning it on later acts
        // on the devices connected then; the add and remove steps leave the trip alone meanwhile.
        if(App.app.autoReplyOffByUserOnHomescreen) {
            // While this flag is set, connect and disconnect events are dropped. The stored set
            // then keeps whatever it held before and can miss devices that changed in the
            // meantime.
            Log.i(TAG, "user has selected to not respond from the homescreen")
            return
        }

        // Only the two ACL actions are handled; any other action does nothing past the health
        // check.
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> onBluetoothDeviceActionAclConnected(intent)
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> onBluetoothDeviceActionAclDisconnected(intent)
        }
    }

    private fun onBluetoothDeviceActionAclConnected(intent: Intent?) {
        if (intent == null){
            return
        }
        // A broadcast without a device extra leaves the stored set and the trip untouched.
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        device?.let {
            addActiveDeviceAddress(device.address)
        }
    }

    private fun onBluetoothDeviceActionAclDisconnected(intent: Intent?) {
        if (intent == null) {
            return;
        }
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        device?.let {
            removeInactiveDeviceAddress(device.address)
        }
    }

    /**
     * Rewrites the whole stored set. A duplicate address is not added twice, and an already-known
     * address writes the set back unchanged. Example: with "aa:bb" selected, a device "AA:BB"
     * connects, is stored as "aa:bb", isDeviceActive returns true, and TripStart(false) runs.
     */
    private fun addActiveDeviceAddress(address: String?) {
        if (address != null) {
            val sharedPreferences = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)

            // work on a copy, the set returned by SharedPreferences must not be modified
            var addresses = sharedPreferences.getStringSet("bluetooth_devices_active", null)?.let { HashSet(it) }

            val lowercaseAddress = address.lowercase(Locale.getDefault())
            Log.i(TAG, "AddActiveDeviceAddress : ${lowercaseAddress}")
            // The duplicate check reads the saved preferences, not the local copy. Both hold the
            // same data at this point.
            if (!isDeviceAddressActive(lowercaseAddress)) {

                if (addresses != null) {
                    addresses.add(lowercaseAddress)
                } else {
                    addresses = hashSetOf(lowercaseAddress)
                }
            }

            // also add it to the maybe active devices...
            val editor = sharedPreferences.edit()
            editor.putStringSet("bluetooth_devices_active", addresses)
            // commit is synchronous, so the isDeviceActive call below already sees the new
            // address.
            editor.commit()

            if (!autoStartTrigger)
                return

            // Unlike the autoStartTrigger setter, the current trip state is not checked first. An
            // unselected device connecting while no selected one is connected calls
            // TripComplete(false).
            if (isDeviceActive()) {
                TripService.TripStart(false)
            }else{
                TripService.TripComplete(false)
            }
        }
    }

    /**
     * Mirrors addActiveDeviceAddress for disconnects. The trip decision is made again from the set
     * that remains.
     */
    private fun removeInactiveDeviceAddress(address: String?) {
        if (address != null) {
            val sharedPreferences = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
            // work on a copy, the set returned by SharedPreferences must not be modified
            var addresses = sharedPreferences.getStringSet("bluetooth_devices_active", null)?.let { HashSet(it) }

            val lowercaseAddress = address.lowercase(Locale.getDefault())
            Log.i(TAG, "RemoveInactiveDeviceAddress : ${lowercaseAddress}")
            if (isDeviceAddressActive(lowercaseAddress) && addresses != null) {
                addresses.remove(lowercaseAddress)
                // An emptied set becomes null. Passing null to putStringSet removes the key, so
                // later reads get null rather than an empty set.
                if(addresses.size == 0)
                    addresses = null
            }

            // also removes it from the maybe active devices...
            val editor = sharedPreferences.edit()
            editor.putStringSet("bluetooth_devices_active", addresses)
            editor.commit()

            if (!autoStartTrigger) {
                return
            }
            // Example: with selected "aa:bb" and "cc:dd" both connected, disconnecting "aa:bb"
            // leaves "cc:dd", so TripStart(false) is called again instead of completing.
            if (isDeviceActive()) {
                TripService.TripStart(false)
            }else{
                TripService.TripComplete(false)
            }
        }
    }

    /**
     * Every call with the same id replaces the previous notification, so the debug view shows only
     * the latest list.
     */
    private fun showDebugNotification(title: String, message: String, icon: Int, id: Int = 1234){
        val notificationManager = App.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var builder = NotificationCompat.Builder(App.app)
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setGroup("intraffic_debug")
            .setWhen(0)
            .setShowWhen(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(icon)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setLocalOnly(true)

        // Creating a channel whose id already exists does not add a second channel, so repeating
        // this on each call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "itr_debug",
                "Debugging",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Debugging information"
            notificationManager.createNotificationChannel(channel)
            builder.setChannelId("itr_debug")
        }

        notificationManager.notify(id, builder.build())

    }

    /**
     * Builds one line per bonded device, such as "( • ) Headset" when connected or "(   ) Headset"
     * otherwise. Addresses are lowercased before they are matched against the stored set.
     */
    fun updateDebugNotification() {
        val sharedPreferences = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
        val bluetoothActiveDevices = sharedPreferences.getStringSet("bluetooth_devices_active", null)
        var message = StringBuilder()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices: Set<BluetoothDevice>? = adapter.bondedDevices

        // A null bonded set gives the text "no bonded devices". An empty set gives an empty
        // message.
        if(pairedDevices != null) {
            for (device in pairedDevices) {
                var isActive = false
                if (bluetoothActiveDevices != null) {
                    for (activeAddress in bluetoothActiveDevices) {
                        if (device?.address?.lowercase(Locale.getDefault()) == activeAddress) {
                            isActive = true
                            break
                        }
                    }
                }
                if(isActive){
                    message.append("( \u2022 ) ")
                }else{
                    if(device != null) {
                        message.append("(   ) ")
                    }
                }
                if(device != null) {
                    message.append(device.name).append("\n")
                }
            }
        }else {
            message = StringBuilder("no bonded devices")
        }

        showDebugNotification("Bluetooth Devices", message.toString(), android.R.drawable.stat_sys_data_bluetooth)

    }
}
