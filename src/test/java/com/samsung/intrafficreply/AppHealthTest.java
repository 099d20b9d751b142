/*
 * Robolectric tests of the app-health checks. The first test raises error notifications on a phone
 * lacking notification access and enabled applications. It then shows that an unforced check does
 * not clear a raised error, but a due check from the maintenance job does clear both. Finally, a
 * forced check raises the SMS permission error. The second test shows that a boot broadcast resets
 * the trip state and schedules the maintenance job, and that a package-replaced broadcast stores
 * the version.
 */
package com.samsung.intrafficreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.samsung.intrafficreply.activities.Main;
import com.samsung.intrafficreply.services.MaintenanceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHealthTest {

    /**
     * Notification ids asserted below.
     */
    static final int ERROR_PERMISSION_SMS = 911072 + 3;
    static final int ERROR_APPLICATIONS = 911072 + 4;
    static final int ERROR_NOTIFICATION_ACCESS = 911072 + 6;

    static NotificationManager notifications() {
        return (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void errorNotificationsFollowTheErrorsAtMostDailyUnlessForcedAndTheMaintenanceJobChecks() {
        // A phone with no notification listener enabled.
        android.provider.Settings.Secure.putString(App.app.getContentResolver(), "enabled_notification_listeners", "");
        // Onboarding is marked seen so that creating Main runs the health check, which raises the
        // errors asserted next.
        App.app.setOnboardingSeen(true);
        Robolectric.buildActivity(Main.class).create();
        assertNotNull(shadowOf(notifications()).getNotification(ERROR_APPLICATIONS));
        assertNotNull(shadowOf(notifications()).getNotification(ERROR_NOTIFICATION_ACCESS));

        Phone.healthyApp();
        // The phone is now healthy, but an unforced check made soon after the last one leaves the
        // applications error showing.
        App.app.CheckAppHealth(false);
        assertNotNull(shadowOf(notifications()).getNotification(ERROR_APPLICATIONS));

        // The maintenance job is expected under job id 5 with the interval asserted below.
        JobInfo maintenance = ((JobScheduler) App.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(5);
        assertEquals(MaintenanceService.class.getName(), maintenance.getService().getClassName());
        assertEquals(900600, maintenance.getIntervalMillis());
        // Moves the last-check time back by ERROR_CHECK_DELTA so the check run by the job is due.
        App.app.setLastErrorCheckTimestamp(App.app.getLastErrorCheckTimestamp() - App.ERROR_CHECK_DELTA);
        // Returning false tells JobScheduler the work finished within onStartJob.
        assertFalse(Robolectric.buildService(MaintenanceService.class).create().get().onStartJob(null)); // done, not left running
        assertNull(shadowOf(notifications()).getNotification(ERROR_APPLICATIONS));
        assertNull(shadowOf(notifications()).getNotification(ERROR_NOTIFICATION_ACCESS));

        // SMS replies turned on with SEND_SMS withdrawn.
        Phone.enableApplications(com.samsung.intrafficreply.constants.AppPackage.STOCK_SMS_PACKAGE_NAME);
        shadowOf(App.app).denyPermissions(android.Manifest.permission.SEND_SMS);
        // Passing true forces the check regardless of when the last one ran.
        App.app.CheckAppHealth(true);
        assertNotNull(shadowOf(notifications()).getNotification(ERROR_PERMISSION_SMS));
    }

    @Test
    public void bootStartsFromACleanStateAndAnUpdateRecordsTheVersion() {
        SharedPreferences global = App.app.getSharedPreferences("global", Context.MODE_PRIVATE);
        // A trip left started before the reboot must not survive it.
        global.edit().putString("trip_state", "state_started").commit();
        App.app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        // Broadcasts are delivered on the main looper, so it is idled before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", global.getString("trip_state", ""));
        assertNotNull(((JobScheduler) App.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(5));

        App.app.sendBroadcast(new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
        shadowOf(Looper.getMainLooper()).idle();
        // The version and version name are those of the test build.
        assertEquals(1, global.getInt("application_version", -1));
        assertEquals("1.0.0", global.getString("application_version_name", null));
    }
}
