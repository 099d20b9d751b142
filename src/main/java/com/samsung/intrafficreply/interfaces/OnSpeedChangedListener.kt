package com.samsung.intrafficreply.interfaces

/**
 * Implemented by whoever needs live speed updates.
 */
interface OnSpeedChangedListener {
    /**
     * Called when the gps speed has changed.
     */
    fun onSpeedChanged()
}
