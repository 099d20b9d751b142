/*
 * Robolectric tests of the Home screen. They cover the first start in a Belgian Dutch locale, the
 * turn-on, pause, resume and turn-off cycle, and a paused trip that waits and then resumes. They
 * also check that each drawer item and each error row opens its screen or dialog, and that "don't
 * show again" keeps the pause alert away. State is read back from TripService, the status
 * notification, the ringer mode and the latest dialog. pausedTrip builds the shared starting
 * point, and idle lets posted work run between steps.
 */
package com.samsung.intrafficreply.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.app.AlertDialog;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.services.TripService;
import com.samsung.intrafficreply.views.CheckableImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The status notification, read by the id Home is expected to post it under.
     */
    static Notification status() {
        NotificationManager manager = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(112072);
    }

    static void idle() {
        // Runs three seconds of main looper time, which lets the delayed work and animations
        // started by a tap finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * The text of the most recent AlertDialog.
     */
    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    @Config(qualifiers = "nl-rBE")
    public void newUserGrantsAccessTurnsOnPausesResumesFromTheNotificationAndTurnsOff() throws Exception {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        assertEquals("fun", App.app.getSharedPreferences("settings", 0).getString("reply_type", null));
        assertEquals("nl-BE", App.app.getSelectedLanguage());
        // Nothing is granted yet, so the error state shows.
        assertEquals(View.VISIBLE, home.findViewById(R.id.error_state).getVisibility());

        Phone.healthyApp();
        // Home checks the permissions again when it resumes, so the error state hides and the
        // error background fades to 0.
        controller.pause().resume();
        assertEquals(View.GONE, home.findViewById(R.id.error_state).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.normal_state).getVisibility());
        assertEquals(0f, home.findViewById(R.id.background_home_error).getAlpha(), 0f);

        // Settings: replies only when turned on here.
        App.app.getSharedPreferences("settings", 0).edit().putBoolean("autoreply", false).commit();
        CheckableImageButton stop = home.findViewById(R.id.button_stop_autoreply);
        CheckableImageButton pause = home.findViewById(R.id.button_pause_autoreply);
        assertTrue(stop.isChecked());

        // Turning on starts the trip, posts the active notification and silences the ringer.
        stop.performClick();
        idle();
        assertFalse(stop.isChecked());
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
        assertEquals(home.getString(R.string.notification_body_active), status().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) App.app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());

        // Pausing shows the paused alert, restores the normal ringer and puts a resume action
        // first on the notification.
        pause.performClick();
        idle();
        assertTrue(pause.isChecked());
        assertEquals(home.getString(R.string.alert_button_paused), dialogMessage());
        assertEquals(TripService.STATE_PAUSED, TripService.getTripState());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) App.app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        Notification.Action resume = status().actions[0];
        assertEquals(home.getString(R.string.notification_action_paused), resume.title.toString());

        // Firing the notification's action resumes the trip and updates Home's pause button to
        // match.
        resume.actionIntent.send();
        idle();
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
        assertFalse(pause.isChecked());
        assertEquals(home.getString(R.string.notification_body_active), status().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) App.app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());

        // Tapping the logo ends the trip: the stop button is checked again and the turned-off
        // alert shows.
        home.findViewById(R.id.logo_animation).performClick();
        idle();
        assertTrue(stop.isChecked());
        assertEquals(home.getString(R.string.alert_button_turned_off), dialogMessage());
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());
        assertEquals(home.getString(R.string.notification_body_stopped), status().extras.getString(Notification.EXTRA_TITLE));
    }

    /** Home over a trip that the user started, with its pause button tapped once. */
    static Home pausedTrip() {
        Phone.healthyApp();
        App.app.getSharedPreferences("settings", 0).edit().putBoolean("autoreply", false).commit();
        TripService.TripStart(true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.button_pause_autoreply).performClick();
        idle();
        return home;
    }

    @Test
    public void unpausingATripThatWaitsWhilePausedResumesIt() {
        CheckableImageButton pause = pausedTrip().findViewById(R.id.button_pause_autoreply);
        // A trip that waits while paused gets its own state, separate from plain waiting.
        TripService.Companion.TripWait(true); // the car stands still
        idle();
        assertEquals(TripService.STATE_WAITING_WHILE_PAUSED, TripService.getTripState());

        // Unpausing from that state goes straight back to started.
        pause.performClick();
        idle();
        assertFalse(pause.isChecked());
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
    }

    @Test
    public void drawerOpensEachScreen() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        com.google.android.material.navigation.NavigationView nav = home.findViewById(R.id.nav_layout);
        // The items and screens are paired by index.
        int[] items = {R.id.nav_settings, R.id.nav_applications, R.id.nav_replies, R.id.nav_about, R.id.nav_privacy, R.id.nav_feedback};
        Class<?>[] screens = {Settings.class, Applications.class, Replies.class, About.class, Privacy.class, SendFeedback.class};
        for (int i = 0; i < items.length; i++) {
            // Each item's action starts its screen, read back from the next started activity.
            nav.getMenu().performIdentifierAction(items[i], 0);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void eachErrorRowOpensItsDialogAndItsFix() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        int[] infos = {R.id.button_info_notification_access, R.id.button_info_applications, R.id.button_info_battery};
        int[] headers = {R.string.alert_notifications_access_header, R.string.alert_applications_header, R.string.onboarding_doze_header};
        // null means the fix is the Applications screen, not a settings action.
        String[] fixes = {"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", null,
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
        for (int i = 0; i < infos.length; i++) {
            home.findViewById(infos[i]).performClick();
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(home.getString(headers[i]), shadowOf(dialog).getTitle().toString());
            // The positive button starts the fix for that error.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent fix = shadowOf(home).getNextStartedActivity();
            if (fixes[i] == null) {
                assertEquals(Applications.class.getName(), fix.getComponent().getClassName());
            } else {
                assertEquals(fixes[i], fix.getAction());
            }
        }

        // The location error row asks for fine location directly instead of showing a dialog.
        home.findViewById(R.id.error_location).performClick();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void dontShowAgainKeepsThePauseAlertAway() {
        Home home = pausedTrip();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.dismiss();

        home.findViewById(R.id.button_pause_autoreply).performClick();
        // Two taps resume the trip and then pause it again; with the box ticked, no new dialog
        // appears.
        home.findViewById(R.id.button_pause_autoreply).performClick();
        idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
