package com.samsung.intrafficreply;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

/** The phone's part in tests: what the user grants in the system settings. */
public final class Phone {

    private Phone() {
    }

    /** Notification access, location, SMS and phone permissions, no battery optimisation. */
    public static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + app.getPackageName() + ".net.NotificationService");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** Turns on the given packages on the Applications screen. */
    public static void enableApplications(String... packages) {
        android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("active_applications", Context.MODE_PRIVATE).edit();
        for (String name : packages) editor.putBoolean(name, true);
        editor.commit();
    }
}
