/*
 * Answers setup-health questions for the app, and each check returns true when something the app
 * needs is missing. hasCriticalError combines three checks: notification listener access, at least
 * one enabled known app and location permission. hasErrors adds the battery optimisation check.
 * The remaining checks cover phone, SMS and Bluetooth needs, and they report an error only when
 * the related feature is turned on.
 */
package com.samsung.intrafficreply.utils

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.constants.AppPackage
import com.samsung.intrafficreply.receivers.BluetoothReceiver
import com.samsung.intrafficreply.receivers.PhonecallReceiver
import com.samsung.intrafficreply.receivers.SmsReceiver
import com.samsung.intrafficreply.services.TripService

object ErrorUtil {
    private val TAG: String = ErrorUtil::class.java.simpleName

    fun hasCriticalError(): Boolean {
        return this.notificationsError() || this.applicationsError() || this.locationError()
    }

    fun hasErrors(context: Context): Boolean {
        return hasCriticalError() || this.batteryError(context)
    }

    @JvmStatic
    fun notificationsError(): Boolean {
        val notificationsActivated = NotificationManagerCompat.getEnabledListenerPackages(App.app)
        // Looks for the app's own package name among the packages granted notification listener
        // access.
        return !notificationsActivated.contains("com.samsung.intrafficreply")
    }

    @JvmStatic
    fun applicationsError(): Boolean {
        val prefs = App.app.getSharedPreferences("active_applications", Context.MODE_PRIVATE)
        // Only a known app stored as turned on counts.
        return !prefs.all.any { AppPackage.ALL_APPS.contains(it.key) && it.value == true }
    }

    @JvmStatic
    fun locationError(): Boolean {
        return !PermissionUtil.checkPermission(App.app, PermissionUtil.PERMISSION_LOCATION)
    }

    @JvmStatic
    fun batteryError(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Below API 23 there is no battery optimisation to check, and a missing PowerManager is
        // also treated as no error.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                pm != null && !pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun phonePermissionError(): Boolean {
        return PhonecallReceiver.phoneApplicationActivated &&
                !PermissionUtil.checkPermission(App.app, PermissionUtil.PERMISSION_PHONE_READ_STATE)
    }

    fun phoneSmsPermissionError(): Boolean {
        return PhonecallReceiver.phoneApplicationActivated &&
                !PermissionUtil.checkPermission(App.app, PermissionUtil.PERMISSION_PHONE_SMS_SEND)
    }

    fun smsPermissionError(): Boolean {
        // SMS replies need the send, receive and phone-state permissions, and missing any one of
        // them is an error.
        if (!SmsReceiver.smsApplicationActivated) return false
        val hasPermissions = PermissionUtil.checkPermission(App.app, PermissionUtil.PERMISSION_SMS_SEND) &&
                PermissionUtil.checkPermission(App.app, PermissionUtil.PERMISSION_SMS_RECEIVE) &&
                PermissionUtil.checkPermission(App.app, PermissionUtil.PERMISSION_PHONE_READ_STATE)
        return !hasPermissions
    }

    fun bluetoothAdapterStateError(): Boolean {
        // Bluetooth being off matters only when Bluetooth is an auto-start trigger and auto-reply
        // is on. Any state other than STATE_OFF, including turning on or off, counts as no error.
        if (TripService.autoStartTrigger.contains(BluetoothReceiver::class.java) && App.app.autoReply) {
            // A phone without Bluetooth has no adapter to turn on.
            val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            if (adapter.state == BluetoothAdapter.STATE_OFF) {
                return true
            }
        }
        return false
    }
}
