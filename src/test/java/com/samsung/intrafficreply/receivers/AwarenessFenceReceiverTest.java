package com.samsung.intrafficreply.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceState;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.activities.Main;
import com.samsung.intrafficreply.constants.AppPackage;
import com.samsung.intrafficreply.services.GpsService;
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
    static void report(Map<String, PendingIntent> fences, String key, int state) throws Exception {
        fences.get(key).send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(FenceState.EXTRA_FENCE_KEY, key).putExtra(FenceState.EXTRA_FENCE_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchRegistersFourFencesAndDrivingWithoutGpsStartsTheTripCheck() throws Exception {
        Phone.grantAll();
        Phone.enableApplications(AppPackage.WHATSAPP);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(Main.class).create();

        Map<String, PendingIntent> fences = Awareness.getFenceClient(RuntimeEnvironment.getApplication()).fences;
        assertEquals(List.of("in_vehicle", "on_bicycle", "on_foot", "still"), List.copyOf(fences.keySet()));

        report(fences, "in_vehicle", FenceState.TRUE);
        assertEquals(TripService.STATE_STARTED_PRECHECK, TripService.getTripState());
        report(fences, "on_foot", FenceState.TRUE);
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());
    }

    @Test
    public void inAVehicleAFixStartsTheTripCheckAndNoFixEndsIt() throws Exception {
        Phone.grantAll();
        Phone.enableApplications(AppPackage.WHATSAPP);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AwarenessFenceReceiver.Companion.Start();
        Map<String, PendingIntent> fences = Awareness.getFenceClient(RuntimeEnvironment.getApplication()).fences;

        report(fences, "in_vehicle", FenceState.TRUE);
        assertEquals("", TripService.getTripState());
        Intent speedCheck = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GpsService.class.getName(), speedCheck.getComponent().getClassName());
        Robolectric.buildService(GpsService.class, speedCheck).create().startCommand(0, 1);
        GpsService.Companion.getGpsSpeedUtil().onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
        assertEquals(TripService.STATE_STARTED_PRECHECK, TripService.getTripState());

        report(fences, "on_bicycle", FenceState.TRUE);
        speedCheck = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GpsService.class, speedCheck).create().startCommand(0, 1);
        // No location service answers here: the client reports the failed connection.
        for (int wait = 0; wait < 50 && TripService.getTripState().equals(TripService.STATE_STARTED_PRECHECK); wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());
    }
}
