/*
 * Measures speed once per run through a GpsSpeedUtil, stores whether it reached the threshold,
 * notifies the shared listener, and stops itself two seconds later. Callers start it with
 * startSpeedCheck and stop it with stopSpeedCheck. The companion fields (gpsSpeedUtil, listener,
 * speedThresholdExceeded, mHandler, binder) are shared state that outlives each service instance.
 * The listener reads speedThresholdExceeded from there.
 */
package com.samsung.intrafficreply.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.R
import com.samsung.intrafficreply.constants.NotificationID
import com.samsung.intrafficreply.interfaces.OnSpeedChangedListener
import com.samsung.intrafficreply.interfaces.OnSpeedThresholdListener
import com.samsung.intrafficreply.utils.ErrorUtil
import com.samsung.intrafficreply.utils.GpsSpeedUtil
import com.samsung.intrafficreply.utils.LocaleUtil
import com.samsung.intrafficreply.utils.PermissionUtil

class GpsService : Service(), OnSpeedChangedListener {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started through startForegroundService must call startForeground soon after
        // starting, or the system stops it. IMPORTANCE_MIN keeps the ongoing notification
        // unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = LocaleUtil.context.getString(R.string.notification_channel_check_speed_name)
            val description = LocaleUtil.context.getString(R.string.notification_channel_check_speed_description)
            val channel = NotificationChannel("itr_speed_check", name, NotificationManager.IMPORTANCE_MIN)
            channel.description = description
            channel.setShowBadge(false)

            val notification = NotificationCompat.Builder(this, "itr_speed_check")
                .setContentTitle(LocaleUtil.context.getString(R.string.notification_check_speed_title))
                .setSmallIcon(R.drawable.ic_location)
                .setOngoing(true)
                .build()

            val notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
            // The channel must exist before startForeground posts a notification whose channel id,
            // "itr_speed_check", refers to it.
            notificationManager?.createNotificationChannel(channel)

            startForeground(NotificationID.LOCATION, notification)
        }

        startGpsCheck()

        // START_STICKY lets the system recreate the service with a null intent. The intent is
        // never read here, so that case runs the same way.
        return Service.START_STICKY
    }

    private fun startGpsCheck() {
        // Each start command replaces the shared GpsSpeedUtil. The previous one has its listener
        // cleared first.
        if (gpsSpeedUtil != null) {
            gpsSpeedUtil!!.listener = null
        }

        gpsSpeedUtil = GpsSpeedUtil(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "OnBind")
        // Each bind creates a new binder and overwrites the shared one.
        binder = GpsServiceBinder(this)
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.d(TAG, "OnUnbind")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.d(TAG, "OnDestroy")
        super.onDestroy()

        // This drops the pending delayed stop from onSpeedChanged, so it cannot fire after this
        // instance is gone.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onSpeedChanged() {
        if (gpsSpeedUtil != null) {
            // Speed must reach the threshold to count: a speed of 15 gives true and 14.9 gives
            // false.
            speedThresholdExceeded = gpsSpeedUtil!!.speed >= SPEED_THRESHOLD

            if (listener != null) {
                // The listener is called on every reading, whether or not the threshold was
                // reached. It must read speedThresholdExceeded to learn the result.
                listener!!.onSpeedThreshold()
            }
        }

        // stop speed reading
        mHandler.postDelayed({ stopSpeedCheck() }, 2000L) // 2 seconds
    }

    class GpsServiceBinder(private val service: GpsService) : Binder()

    companion object {
        private val TAG = GpsService::class.java.simpleName

        private const val RECEIVE_FILTER = "com.samsung.intrafficreply.services.GpsService"

        private const val SPEED_THRESHOLD = 15

        const val ACTION_START_SPEED_CHECK = "start_speed_check"
        const val ACTION_STOP_SPEED_CHECK = "stop_speed_check"
        const val EXTRA_ACTION = "extra_action"

        // true if the last measured speed reached the threshold
        var speedThresholdExceeded = false
        var binder: GpsServiceBinder? = null
        var gpsSpeedUtil: GpsSpeedUtil? = null
        var listener: OnSpeedThresholdListener? = null
        var mHandler = Handler()

        // returns if the gps has been enabled by the user
        val isGpsEnabled: Boolean
            get() {
                // Without location permission the result is false, and LocationManager is not
                // queried.
                if (!PermissionUtil.checkPermission(App.app, PermissionUtil.PERMISSION_LOCATION)) {
                    return false
                }
                val manager = App.app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
                return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }

        /**
         * Start checking the speed with the GPS
         */
        fun startSpeedCheck() {
            Log.i(TAG, "StartSpeedCheck()")

            // No service is started while a critical error is present, so no speed reading and no
            // listener call follow.
            if (ErrorUtil.hasCriticalError()) {
                Log.w(TAG, "App has errors, not checking speed")
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, background starts need startForegroundService. onStartCommand
                // pairs this with its startForeground call.
                App.app.startForegroundService(Intent(App.app, GpsService::class.java))
            } else {
                App.app.startService(Intent(App.app, GpsService::class.java))
            }
        }

        /**
         * Completely stop checking GPS speed
         */
        fun stopSpeedCheck() {
            Log.i(TAG, "StopSpeedCheck()")
            // Stopping the service triggers onDestroy, which clears the callbacks still pending on
            // the shared handler.
            App.app.stopService(Intent(App.app, GpsService::class.java))
        }
    }
}
