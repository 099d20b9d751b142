/*
 * Drives a trip's start and end through the activity fences. Start registers the fences with the
 * fence client. A reported in_vehicle fence starts GpsService but leaves the trip state empty, and
 * a location fix fed to that service's speed util moves the trip to precheck. A later on_bicycle
 * fence starts GpsService again, its location client reports a failed connection, and the trip
 * completes. The fences map and the trip state carry over from step to step, so the steps must run
 * in this order.
 */
package com.samsung.intrafficreply.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceState;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.receivers.AwarenessFenceReceiver;
import com.samsung.intrafficreply.receivers.AwarenessFenceReceiverTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** In a class of its own: the location client's checks keep state for the whole test process. */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

    @Test
    public void inAVehicleAFixStartsTheTripCheckAndNoFixEndsIt() throws Exception {
        Phone.healthyApp();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AwarenessFenceReceiver.Companion.Start();
        // Awareness hands out one static FenceClient, so this map holds the fences that Start
        // registered a line earlier.
        Map<String, PendingIntent> fences = Awareness.getFenceClient(RuntimeEnvironment.getApplication()).fences;

        AwarenessFenceReceiverTest.report(fences, "in_vehicle", FenceState.TRUE);
        // The empty state shows that the vehicle fence alone starts no trip; it only asks for a
        // speed check.
        assertEquals("", TripService.getTripState());
        // Robolectric only records startService calls, so the queued intent is taken here and the
        // service is built by hand.
        Intent speedCheck = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GpsService.class.getName(), speedCheck.getComponent().getClassName());
        // The fix comes before the location client can report that it has no service here.
        Robolectric.buildService(GpsService.class, speedCheck).create().get().onStartCommand(speedCheck, 0, 1);
        // A bare fix with no speed set is enough to put the trip into precheck.
        GpsService.Companion.getGpsSpeedUtil().onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
        assertEquals(TripService.STATE_STARTED_PRECHECK, TripService.getTripState());

        AwarenessFenceReceiverTest.report(fences, "on_bicycle", FenceState.TRUE);
        speedCheck = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GpsService.class, speedCheck).create().startCommand(0, 1);
        // No location service answers here: the client reports the failed connection.
        for (int wait = 0; wait < 50 && TripService.getTripState().equals(TripService.STATE_STARTED_PRECHECK); wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());

        // The phone restarts the killed speed check with no intent.
        Robolectric.buildService(GpsService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
    }
}
