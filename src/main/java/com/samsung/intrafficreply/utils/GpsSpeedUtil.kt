/*
 * Runs a one-shot location check through Google Play services and reports the outcome to a
 * listener as a speed value. Constructing the object builds and connects the API client.
 * onConnected then requests high-accuracy updates and arms a timeout. The first location delivered
 * sets speed to 100, while the timeout, a failed connection or a suspension sets it to 0. In each
 * case the listener is notified, and clear() cancels the timeout and disconnects the client.
 */
package com.samsung.intrafficreply.utils

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.interfaces.OnSpeedChangedListener

class GpsSpeedUtil(var listener: OnSpeedChangedListener?) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private var googleApiClient: GoogleApiClient? = null
    private var locationRequest: LocationRequest? = null
    private val handler = Handler()

    /**
     * Stays -1 until an outcome arrives; listeners read it after onSpeedChanged.
     */
    var speed = -1

    companion object {
        private val TAG = GpsSpeedUtil::class.java.simpleName
        var SPEED_CHECK_COUNT_MAX = 2
        var METERS_MOVED = 25
        /**
         * INTERVAL, INTERVAL_MAX and TIMEOUT are seconds and are multiplied by 1000 where used;
         * METERS_MOVED is in meters.
         */
        var INTERVAL = 5
        var INTERVAL_MAX = 10
        var TIMEOUT = 60
        var MAX_SPEED = 300

        var speedDebugMessages: MutableList<String> = ArrayList()

        /**
         * True only if location permission is granted and the GPS provider is enabled; a missing
         * LocationManager yields false.
         */
        fun turnedOn(): Boolean {
            var turnedOn = false
            if(PermissionUtil.checkPermission(App.app, PermissionUtil.PERMISSION_LOCATION)) {
                turnedOn = (App.app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
            }

            return turnedOn
        }
    }

    init {
        Log.d(TAG, "Init")

        googleApiClient = GoogleApiClient.Builder(App.app)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()

        googleApiClient!!.connect()
    }

    override fun onConnected(bundle: Bundle?) {
        Log.d(TAG, "OnConnected")

        locationRequest = LocationRequest().apply {
            smallestDisplacement = METERS_MOVED.toFloat()
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = INTERVAL.toLong() * 1000
            maxWaitTime = INTERVAL_MAX.toLong() * 1000
            fastestInterval = INTERVAL.toLong() * 1000
        }

        // With TIMEOUT at 60, this fires after 60000 ms if no location has arrived and reports 0;
        // clear() removes it once any outcome occurs.
        handler.postDelayed({
            setSpeedToZero()
            clear()
        }, TIMEOUT * 1000L)

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient!!, locationRequest!!, this)
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d(TAG, "OnConnectionFailed")
        setSpeedToZero()
        clear()
    }

    override fun onConnectionSuspended(i: Int) {
        Log.d(TAG, "OnConnectionSuspended")
        setSpeedToZero()
        clear()
    }

    override fun onLocationChanged(location: Location) {
        // Any fix counts, whatever its contents; with no listener, speed is left unchanged but
        // teardown still happens.
        if(listener != null) {
            speed = 100
            listener?.onSpeedChanged()
        }

        clear()
    }

    private fun setSpeedToZero() {
        if(listener != null) {
            speed = 0;
            listener?.onSpeedChanged()
        }
    }

    private fun clear() {
        // Drops the pending timeout so it cannot report 0 after a fix.
        handler.removeCallbacksAndMessages(null)

        if(googleApiClient != null) {
            try {
                googleApiClient!!.disconnect()
                // Nulling the client makes repeated clear() calls skip the disconnect.
                googleApiClient = null
            } catch (ignored: Exception) {
            }
        }

        if(locationRequest != null) {
            try {
                locationRequest = null
            } catch (ignored: Exception) {
            }
        }
    }
}
