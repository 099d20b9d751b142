/*
 * Checks that launching Main registers the activity fences and that fence reports turn into trip
 * states. report plays the part of activity recognition: it sends the fence's stored PendingIntent
 * with the key and state extras, then runs the main looper so the receiver has acted before the
 * asserts.
 */
package com.samsung.intrafficreply.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceState;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.activities.Main;
import com.samsung.intrafficreply.services.TripService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AwarenessFenceReceiverTest {

    /** The phone's activity recognition reports a fence's state to the fence's PendingIntent. */
    public static void report(Map<String, PendingIntent> fences, String key, int state) throws Exception {
        // A key with no registered fence makes get return null, and the send then throws.
        fences.get(key).send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(FenceState.EXTRA_FENCE_KEY, key).putExtra(FenceState.EXTRA_FENCE_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchRegistersFourFencesAndDrivingWithoutGpsStartsTheTripCheck() throws Exception {
        Phone.healthyApp();
        // GPS is turned off, so driving leads to the pre-check state instead of a started trip.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // create() alone is enough to register the fences.
        Robolectric.buildActivity(Main.class).create();

        Map<String, PendingIntent> fences = Awareness.getFenceClient(RuntimeEnvironment.getApplication()).fences;
        // List.copyOf keeps the map's iteration order, so the assert checks the order as well as
        // the four keys.
        assertEquals(List.of("in_vehicle", "on_bicycle", "on_foot", "still"), List.copyOf(fences.keySet()));

        report(fences, "in_vehicle", FenceState.TRUE);
        assertEquals(TripService.STATE_STARTED_PRECHECK, TripService.getTripState());
        // Being on foot afterwards completes the trip.
        report(fences, "on_foot", FenceState.TRUE);
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());
    }
}
