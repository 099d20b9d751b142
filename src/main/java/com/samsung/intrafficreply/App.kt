/*
 * Holds the process-wide application object: onCreate stores the instance in App.app, records the
 * device language and builds the shared Retrofit client, and the companion's init later starts the
 * trip, receiver and notification components, enqueues the Wi-Fi worker, runs a health check and
 * schedules the maintenance job. Many members are typed accessors over three private
 * SharedPreferences files, "global", "settings" and "privacy", and every write is committed
 * synchronously. CheckAppHealth joins the pieces: once onboarding is seen it checks awareness
 * fences and trip state, then runs a throttled CheckForErrors that shows or hides one notification
 * per error type.
 */
package com.samsung.intrafficreply

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.samsung.intrafficreply.constants.FeedbackGoogleForms
import com.samsung.intrafficreply.constants.JobID
import com.samsung.intrafficreply.net.NotificationService
import com.samsung.intrafficreply.receivers.AwarenessFenceReceiver
import com.samsung.intrafficreply.receivers.BluetoothReceiver
import com.samsung.intrafficreply.receivers.PhonecallReceiver
import com.samsung.intrafficreply.receivers.SmsReceiver
import com.samsung.intrafficreply.services.AppNotificationService
import com.samsung.intrafficreply.services.MaintenanceService
import com.samsung.intrafficreply.services.ReplyService
import com.samsung.intrafficreply.services.TripService
import com.samsung.intrafficreply.utils.AudioUtil
import com.samsung.intrafficreply.utils.DateUtil
import com.samsung.intrafficreply.utils.ErrorUtil
import com.samsung.intrafficreply.workers.WifiWorker
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Serves as the Android Application and also as WorkManager's Configuration.Provider, so
 * WorkManager takes its configuration from this class.
 */
class App : Application(), Configuration.Provider {

    companion object {
        /**
         * Assigned in onCreate; reading it earlier, for example by calling init before onCreate
         * has run, throws UninitializedPropertyAccessException.
         */
        lateinit var app: App
        /**
         * Built once in onCreate with okClient and a Gson converter, against
         * FeedbackGoogleForms.BASE_URL.
         */
        lateinit var retrofit: Retrofit

        /**
         * Minimum gap between unforced error checks, compared against the difference of two
         * DateUtil.epoch readings, so it is in the same unit that epoch returns.
         */
        const val ERROR_CHECK_DELTA = 86400
        const val TAG = "App"

        /**
         * Uses app, so it may run only after onCreate. The receivers and the trip service are
         * initialised before CheckAppHealth runs, and the maintenance job is scheduled last.
         */
        fun init(context: Context) {
            val version = app.packageManager.getPackageInfo("com.samsung.intrafficreply", 0).versionName
            Log.i(TAG, "--------------------------------------------")
            Log.i(TAG, "[ Build $version ]")
            Log.i(TAG, "--------------------------------------------")
            TripService.Init()
            BluetoothReceiver.Init()
            PhonecallReceiver.Init()
            SmsReceiver.Init()
            AwarenessFenceReceiver.Start()
            NotificationService.Init()
            initWifiWorkManager(context)

            app.CheckAppHealth()
            app.ScheduleMaintenance()
        }
        private fun initWifiWorkManager(context: Context) {
            // The work repeats every 15 minutes; the builder keeps only the last network type set,
            // so the constraint that applies is an unmetered connection.
            val wifiWorkRequest =
                    PeriodicWorkRequest.Builder(WifiWorker::class.java, 15, TimeUnit.MINUTES)
                            .setConstraints(
                                    Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .setRequiredNetworkType(NetworkType.UNMETERED)
                                            .build()
                            ).build()

            // Unique work with REPLACE means each init cancels any request already enqueued under
            // this name and enqueues a fresh one, so repeated calls leave a single periodic
            // worker.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "intraffic_wifi_work",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    wifiWorkRequest
            )

        }

    }


    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so that code reached from here or later through App.app
        // sees this instance.
        app = this
        // The phone's own language, kept before any screen changes Locale's default.
        getSharedPreferences("global", Context.MODE_PRIVATE).edit().putString("device_language", Locale.getDefault().toLanguageTag()).commit()

        // Every Retrofit service created from this instance shares okClient's 20-second timeouts
        // and parses responses with Gson.
        retrofit = Retrofit.Builder()
            .client(okClient())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(FeedbackGoogleForms.BASE_URL)
            .build()
    }

    // WorkManager initialises itself from this on first use, so initWifiWorkManager needs no
    // start-up provider.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /**
     * Registers MaintenanceService under JobID.MAINTENANCE_SERVICE, replacing any earlier
     * registration made with the same id.
     */
    fun ScheduleMaintenance() {
        val jobId = JobID.MAINTENANCE_SERVICE
        val jobServiceName = ComponentName(this, MaintenanceService::class.java)
        val jobInfo = JobInfo.Builder(jobId, jobServiceName)
        // Linear backoff from 60000 ms means a job that reports failure is retried after roughly 1
        // minute, then 2, then 3, growing by one minute per failure.
        jobInfo.setBackoffCriteria(1000 * 60, JobInfo.BACKOFF_POLICY_LINEAR)
        val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        // Cancelling first means each call leaves only one maintenance job, and that job carries
        // the parameters set here.
        jobScheduler.cancel(jobId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and up the interval is 900600 ms (about 15 minutes, just over the platform
            // minimum) with a flex window of 300600 ms, so the job may run in the last five
            // minutes of each period.
            jobInfo.setPeriodic(900600L, 300600L)
        } else {
            // Before API 24 the period is 300000 ms (five minutes) with no flex window.
            jobInfo.setPeriodic(5 * 60 * 1000L)
        }
        // A failed schedule is only logged; nothing retries it until ScheduleMaintenance is called
        // again.
        val result = jobScheduler.schedule(jobInfo.build())
        if (result != JobScheduler.RESULT_SUCCESS) {
            Log.w(TAG, "could not schedule job")
        } else {
            Log.i(TAG, "job scheduled")
        }
    }

    /**
     * Does nothing until onboardingSeen is true. The forced flag is passed to CheckForErrors,
     * where it skips the ERROR_CHECK_DELTA throttle.
     */
    fun CheckAppHealth(forced: Boolean = false) {
        if (!onboardingSeen) return

        checkAwarenessFences()
        checkTripState()
        CheckForErrors(forced)
    }

    /**
     * Logs the build number stored by the previous run, or -1 if none was ever stored. It then
     * runs FixPermissionsPolicy and stores the current build number and name, so the next call
     * logs these as the previous values.
     */
    fun VersionUpdated() {
        val prefs = getSharedPreferences("global", Context.MODE_PRIVATE)
        Log.i(TAG, "app version before update       : " + prefs.getInt("application_version", -1))
        Log.i(TAG, "app version build after update  : " + VersionBuildNumber())
        Log.i(TAG, "app version name after update   : " + VersionName())

        FixPermissionsPolicy()
        val editor = prefs.edit()
        editor.putInt("application_version", VersionBuildNumber())
        editor.putString("application_version_name", VersionName())
        editor.commit()
    }

    /**
     * Clears only the trip state, the trip start and the two check timestamps in "global", then
     * the reply recipients. Settings, privacy and onboarding are kept. With the error timestamp
     * gone, its getter returns 0, so the next unforced CheckForErrors runs as soon as
     * DateUtil.epoch is at least ERROR_CHECK_DELTA.
     */
    fun Reset() {
        val prefs = getSharedPreferences("global", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.remove("trip_state")
        editor.remove("trip_timestamp_start")
        editor.remove("last_error_check_timestamp")
        editor.remove("last_state_check_timestamp")
        editor.commit()
        ReplyService.ClearRecipients()
    }

    /**
     * Gates CheckAppHealth; it reads false until something sets it.
     */
    public var onboardingSeen: Boolean
        get() {
            val prefs = getSharedPreferences("global", Context.MODE_PRIVATE)
            return prefs.getBoolean("onboarding_seen", false)
        }
        set(newValue) {
            val prefs = getSharedPreferences("global", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("onboarding_seen", newValue)
            editor.commit()
        }

    /**
     * Defaults to true when never set.
     */
    public var showStatus: Boolean
        get() {
            val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            return prefs.getBoolean("show_status", true)
        }
        set(newValue) {
            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("show_status", newValue)
            editor.commit()
            // Reads back the value just committed. Turning status off hides every app
            // notification. Turning it on re-shows the trip-start notification only in
            // state_started or state_waiting; in any other trip state nothing is shown.
            if (!showStatus) {
                AppNotificationService.HideAll()
            } else {
                when (TripService.getTripState()) {
                    "state_started", "state_waiting" -> AppNotificationService.Show("type_trip_start")
                    else -> Unit
                }
            }
        }

    public var autoReply: Boolean
        get() {
            val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            return prefs.getBoolean("autoreply", true)
        }
        set(newValue) {
            val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("autoreply", newValue)
            editor.commit()
        }

    /**
     * Reads -1 when no trip start is stored, for example after Reset.
     */
    public var tripStartTimestamp: Long
        get() {
            val prefs = getSharedPreferences("global", Context.MODE_PRIVATE)
            return prefs.getLong("trip_timestamp_start", -1)
        }
        set(newValue) {
            val prefs = getSharedPreferences("global", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong("trip_timestamp_start", newValue)
            editor.commit()
        }

    fun checkAwarenessFences() {
        AwarenessFenceReceiver.CheckState()
    }

    fun checkTripState() {
        TripService.CheckTripState()
    }


    /**
     * Stored in "global" rather than "settings", so Reset leaves it unchanged. It defaults to
     * false.
     */
    public var autoReplyOffByUserOnHomescreen: Boolean
        get() {
            val prefs = app.getSharedPreferences("global", Context.MODE_PRIVATE)
            return prefs.getBoolean("user_autoreply_off", false)
        }
        set(newValue) {
            val prefs = app.getSharedPreferences("global", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("user_autoreply_off", newValue)
            editor.commit()
        }

    public var lastErrorCheckTimestamp: Long
        get() {
            val prefs = app.getSharedPreferences("global", Context.MODE_PRIVATE)
            return prefs.getLong("last_error_check_timestamp", 0)
        }
        set(newValue) {
            val prefs = app.getSharedPreferences("global", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong("last_error_check_timestamp", newValue)
            editor.commit()
        }

    /**
     * Example: with last = 1000 and now = 50000 the gap is 49000, below 86400, so an unforced call
     * returns at once; once now reaches 87400 or later, or when forced is true, every check runs.
     */
    public fun CheckForErrors(forced: Boolean = false) {
        val last = lastErrorCheckTimestamp
        val now = DateUtil.epoch
        Log.d(NotificationService.TEST_TAG, "CheckForErrors $forced, $last, $now, ${ErrorUtil.bluetoothAdapterStateError()}")
        if (!forced && now - last < ERROR_CHECK_DELTA) {
            Log.d(NotificationService.TEST_TAG, "CheckForErrors \"delta too low, skipping error check\"")
            return
        }
        // The timestamp is written before the checks, so a run that throws partway still counts
        // toward the next throttle window.
        lastErrorCheckTimestamp = now

        // Each error type is evaluated on every run and either shown or hidden, so a condition
        // that has cleared removes its notification. The seven checks are independent, and several
        // notifications can be shown at once.
        if (ErrorUtil.bluetoothAdapterStateError()) {
            AppNotificationService.Show("type_error_bluetooth_adapter")
        } else {
            AppNotificationService.Hide("type_error_bluetooth_adapter")
        }
        if (ErrorUtil.applicationsError()) {
            AppNotificationService.Show("type_error_applications")
        } else {
            AppNotificationService.Hide("type_error_applications")
        }
        if (ErrorUtil.locationError()) {
            AppNotificationService.Show("type_error_permission_location")
        } else {
            AppNotificationService.Hide("type_error_permission_location")
        }
        if (ErrorUtil.notificationsError()) {
            AppNotificationService.Show("type_error_permission_notification")
        } else {
            AppNotificationService.Hide("type_error_permission_notification")
        }
        if (ErrorUtil.smsPermissionError()) {
            AppNotificationService.Show("type_error_permission_sms")
        } else {
            AppNotificationService.Hide("type_error_permission_sms")
        }
        if (ErrorUtil.phonePermissionError()) {
            AppNotificationService.Show("type_error_permission_phone")
        } else {
            AppNotificationService.Hide("type_error_permission_phone")
        }
        if (ErrorUtil.phoneSmsPermissionError()) {
            AppNotificationService.Show("type_error_permission_phone_sms")
        } else {
            AppNotificationService.Hide("type_error_permission_phone_sms")
        }
    }


    /**
     * Written and read outside this class; here only Reset touches it, removing it so the getter
     * returns 0.
     */
    public var lastStateCheckTimestamp: Long
        get() {
            val prefs = getSharedPreferences("global", Context.MODE_PRIVATE)
            return prefs.getLong("last_state_check_timestamp", 0)
        }
        set(newValue) {
            val prefs = getSharedPreferences("global", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong("last_state_check_timestamp", newValue)
            editor.commit()
        }

    public var replyType: String
        get() {
            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            return prefs.getString("reply_type", "")!!
        }
        set(newValue) {
            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("reply_type", newValue)
            editor.commit()
        }


    /**
     * Kept in its own "privacy" file, which Reset does not clear; defaults to false.
     */
    public var doNotTrack: Boolean
        get() {
            val prefs = getSharedPreferences("privacy", Context.MODE_PRIVATE)
            return prefs.getBoolean("do_not_track", false)
        }
        set(newValue) {
            val prefs = getSharedPreferences("privacy", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("do_not_track", newValue)
            editor.commit()
        }

    public fun FirstInstalled(): String {
        // firstInstallTime is in epoch milliseconds; Date.toString formats it in the device's
        // default time zone.
        val time = packageManager.getPackageInfo("com.samsung.intrafficreply", 0).firstInstallTime
        return Date(time).toString()
    }

    public fun VersionName(): String {
        try {
            // A missing package or a null versionName, where !! throws, both end in the catch and
            // yield "0.0.0".
            return packageManager.getPackageInfo("com.samsung.intrafficreply", 0).versionName!!
        } catch (e: Exception) {
            return "0.0.0"
        }
    }

    fun VersionBuildNumber(): Int {
        try {
            // Returns -1 on any failure, the same value VersionUpdated logs when no earlier build
            // number was stored.
            return packageManager.getPackageInfo("com.samsung.intrafficreply", 0).versionCode
        } catch (e: Exception) {
            return -1
        }
    }

    public var selectedLanguage: String
        get() {
            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            // Falls back to "en-GB" until a language is stored.
            return prefs.getString("language", "en-GB")!!
        }
        set(newValue) {
            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("language", newValue)
            editor.commit()
        }


    public var muteAudio: Boolean
        get() {
            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            return prefs.getBoolean("mute_audio", true)
        }
        set(newValue) {
            // During the five trip states listed here, switching mute off unmutes audio before the
            // new value is stored, while switching it on mutes only after the value is committed.
            // In any other trip state the setting is only stored.
            when (TripService.getTripState()) {
                "state_started_precheck",
                "state_waiting",
                "state_paused",
                "state_waiting_while_paused",
                "state_started" -> if (!newValue) AudioUtil.unmuteAudio()
            }

            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("mute_audio", newValue)
            editor.commit()

            when (TripService.getTripState()) {
                "state_started_precheck",
                "state_waiting",
                "state_paused",
                "state_waiting_while_paused",
                "state_started" -> if (newValue) AudioUtil.muteAudio()
            }

        }

    public var playSounds: Boolean
        get() {
            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            return prefs.getBoolean("play_sounds", true)
        }
        set(newValue) {
            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("play_sounds", newValue)
            editor.commit()
        }

    /**
     * Connect and read each time out after 20 seconds; this client backs the shared Retrofit
     * instance.
     */
    private fun okClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }


    fun FixPermissionsPolicy() {
    }

}
