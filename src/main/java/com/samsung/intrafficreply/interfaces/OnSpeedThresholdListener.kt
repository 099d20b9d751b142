package com.samsung.intrafficreply.interfaces

/**
 * GpsService calls this once a speed check has a result to read.
 */
interface OnSpeedThresholdListener {
    /**
     * Called when the speed check against the set threshold has a result
     */
    fun onSpeedThreshold()
}
