/*
 * Drives the onboarding activity through its six pages using the left and right buttons, checks
 * that the doze page picks its own background after a swipe, and checks that each page's
 * call-to-action button opens its settings screen or permission request. The helpers tap and text
 * act on views found by id, and tap pairs every click with Launcher.idle before the next assert
 * reads the pager. Onboarding.fragments is a static list read straight off the activity class, so
 * the tests check the page order and the swap of the last page through it.
 */
package com.samsung.intrafficreply.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.intrafficreply.Launcher;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.fragments.OnboardingDiscover;
import com.samsung.intrafficreply.fragments.OnboardingDozeMode;
import com.samsung.intrafficreply.fragments.OnboardingLocation;
import com.samsung.intrafficreply.fragments.OnboardingReady;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Clicks the view with the given id, then calls Launcher.idle on the activity; every step
     * below reads viewpager or fragments right after this pairing.
     */
    static void tap(Onboarding onboarding, int id) {
        onboarding.findViewById(id).performClick();
        Launcher.idle(onboarding);
    }

    /**
     * Reads a button's label; the left and right buttons change their labels by page (skip, back,
     * done), which the first test checks through this.
     */
    static String text(Onboarding onboarding, int id) {
        return ((Button) onboarding.findViewById(id)).getText().toString();
    }

    @Test
    public void nextBackSkipAndDoneLeadThroughThePagesToHome() {
        // setup() takes the activity through create, start and resume, so the pager and its pages
        // exist before the asserts.
        Onboarding onboarding = Robolectric.buildActivity(Onboarding.class).setup().get();
        // Six pages, with location at index 3 and doze mode at 4; the other tests reach page 4 by
        // moving right four times.
        assertEquals(6, Onboarding.fragments.size());
        assertEquals(OnboardingLocation.class, Onboarding.fragments.get(3).getClass());
        assertEquals(OnboardingDozeMode.class, Onboarding.fragments.get(4).getClass());
        // On page 0 the left button reads skip; from page 1 on it reads back.
        assertEquals(onboarding.getString(R.string.button_skip), text(onboarding, R.id.button_left));

        tap(onboarding, R.id.button_right);
        assertEquals(1, onboarding.viewpager.getCurrentItem());
        assertEquals(onboarding.getString(R.string.button_back), text(onboarding, R.id.button_left));
        tap(onboarding, R.id.button_left);
        assertEquals(0, onboarding.viewpager.getCurrentItem());

        // Left on page 0 is skip, so it jumps straight to the last page, index 5, whose right
        // button then reads done.
        tap(onboarding, R.id.button_left);
        assertEquals(5, onboarding.viewpager.getCurrentItem());
        assertEquals(onboarding.getString(R.string.button_done), text(onboarding, R.id.button_right));
        tap(onboarding, R.id.button_right);
        // Done on the last page starts Home, which the shadow records as the next started
        // activity.
        assertEquals(Home.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDozePageShowsItsOwnBackgroundWhenBatteryOptimisationIsAlreadyOff() {
        Application app = RuntimeEnvironment.getApplication();
        // The app is marked as already ignoring battery optimisations before the activity is
        // built, so the doze page meets that state from the start.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Onboarding onboarding = Robolectric.buildActivity(Onboarding.class).setup().get();
        // Three right taps land on page 3 (location); the swipe below moves on to page 4.
        for (int page = 0; page < 3; page++) tap(onboarding, R.id.button_right);
        onboarding.viewpager.beginFakeDrag(); // the user swipes on to the doze page
        // Dragging by -0.9 of the pager width moves the content most of a page to the left, so
        // endFakeDrag settles on the next page rather than snapping back.
        onboarding.viewpager.fakeDragBy(-0.9f * onboarding.viewpager.getWidth());
        onboarding.viewpager.endFakeDrag();
        Launcher.idle(onboarding);
        assertEquals(OnboardingDozeMode.class, Onboarding.fragments.get(onboarding.viewpager.getCurrentItem()).getClass());
        ViewGroup backgrounds = onboarding.findViewById(R.id.backgrounds);
        int front = backgrounds.getChildCount() - 1; // the next page's background waits on top, transparent
        while (backgrounds.getChildAt(front).getAlpha() == 0f) front--;
        assertEquals(R.id.background_doze_mode, backgrounds.getChildAt(front).getId());
    }

    @Test
    public void pageButtonsOpenTheirSettingsAndTheLastPageTurnsReadyOnceAllIsGranted() {
        ActivityController<Onboarding> controller = Robolectric.buildActivity(Onboarding.class).setup();
        Onboarding onboarding = controller.get();
        tap(onboarding, R.id.button_right);
        // Page 1's call to action opens the notification listener settings.
        tap(onboarding, R.id.button_cta_notifcations);
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(onboarding).getNextStartedActivity().getAction());
        tap(onboarding, R.id.button_right);
        tap(onboarding, R.id.button_cta_applications);
        assertEquals(Applications.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        tap(onboarding, R.id.button_right);
        tap(onboarding, R.id.button_cta_location);
        // The location page does not start a screen; it makes a runtime request for fine location.
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(onboarding).getLastRequestedPermission().requestedPermissions[0]);
        tap(onboarding, R.id.button_right);
        tap(onboarding, R.id.button_cta_doze);
        Intent doze = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, doze.getAction());
        // Before the app is healthy, slot 5 holds the discover page.
        assertEquals(OnboardingDiscover.class, Onboarding.fragments.get(5).getClass());

        Phone.healthyApp();
        // After Phone.healthyApp, a pause and resume is what this test uses to make the activity
        // rebuild slot 5, which then holds the ready page.
        controller.pause().resume();
        assertEquals(OnboardingReady.class, Onboarding.fragments.get(5).getClass());
    }
}
