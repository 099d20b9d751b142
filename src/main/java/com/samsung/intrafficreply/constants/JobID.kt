package com.samsung.intrafficreply.constants

/**
 * Defines JobId used for identification as service in JobScheduler.
 */
class JobID {
    /**
     * Each ID must be unique among the app's JobScheduler jobs, or scheduling one job replaces
     * another.
     */
    companion object {
        const val REPLY_SERVICE: Int = 1
        const val TRIP_SERVICE: Int = 2
        const val APP_NOTIFICATION_SERVICE: Int = 3
        const val PUBLIC_TRANSPORT_SERVICE: Int = 4
        const val MAINTENANCE_SERVICE: Int = 5
        const val GPS_SERVICE: Int = 6
    }
}
